// Stand-in for the server's generated entity class of YFS_CUSTOMER: its home instantiates this class (there is no hand-written Impl).
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_CustomerBase;

public class YFS_Customer extends YFS_CustomerBase {
}
