// Stand-in for the server's generated home of YFS_TRANSACTION_VIOLATION_REF: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Transaction_Violation_Reference;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Transaction_Violation_ReferenceDBHome extends YFCEntityDBHome<YFS_Transaction_Violation_ReferenceBase, YFS_Transaction_Violation_Reference> {
	private static YFS_Transaction_Violation_ReferenceDBHome instance = new YFS_Transaction_Violation_ReferenceDBHome();
	public static YFS_Transaction_Violation_ReferenceDBHome getInstance() { return instance; }

	public YFS_Transaction_Violation_ReferenceDBHome() {
		super("YFS_TRANSACTION_VIOLATION_REF", "TransactionViolationReference", "com.pelmevel.shared.dbi.YFS_Transaction_Violation_Reference");
		key("Transaction_Violation_Reference_Key", String.class, "TRANSACTION_VIOLATION_REF_KEY");
		attr("Transaction_Violation_Key", String.class);
		attr("Reference_Name", String.class);
		attr("Reference_Value", String.class);
		housekeeping();
	}
}
