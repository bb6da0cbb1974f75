// Stand-in for the server's generated entity class of YFS_TRANSACTION_VIOLATION_REF: its home instantiates this class (there is no hand-written Impl).
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Transaction_Violation_ReferenceBase;

public class YFS_Transaction_Violation_Reference extends YFS_Transaction_Violation_ReferenceBase {
}
