// Stand-in for the server's generated entity class of YFS_TRANSACTION_VIOLATION: its home instantiates this class (there is no hand-written Impl).
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Transaction_ViolationBase;

public class YFS_Transaction_Violation extends YFS_Transaction_ViolationBase {
}
