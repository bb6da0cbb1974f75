// Stand-in for the server's generated entity class of YFS_COMMON_CODE: its home instantiates this class (there is no hand-written Impl).
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Common_CodeBase;

public class YFS_Common_Code extends YFS_Common_CodeBase {
}
