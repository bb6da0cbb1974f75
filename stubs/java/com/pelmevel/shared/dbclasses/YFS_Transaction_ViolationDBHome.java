// Stand-in for the server's generated home of YFS_TRANSACTION_VIOLATION: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Transaction_Violation;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Transaction_ViolationDBHome extends YFCEntityDBHome<YFS_Transaction_ViolationBase, YFS_Transaction_Violation> {
	private static YFS_Transaction_ViolationDBHome instance = new YFS_Transaction_ViolationDBHome();
	public static YFS_Transaction_ViolationDBHome getInstance() { return instance; }

	public YFS_Transaction_ViolationDBHome() {
		super("YFS_TRANSACTION_VIOLATION", "TransactionViolation", "com.pelmevel.shared.dbi.YFS_Transaction_Violation");
		key("Transaction_Violation_Key", String.class);
		attr("Validation_ID", String.class);
		attr("Status", String.class);
		housekeeping();
	}
}
