// Stand-in for the server's generated base class of YFS_TRANSACTION_VIOLATION: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Transaction_ViolationBase extends YFCEntity {
	@Override public YFS_Transaction_ViolationDBHome getDBHome() { return YFS_Transaction_ViolationDBHome.getInstance(); }

	public String getTransaction_Violation_Key() { return (String) get("TransactionViolationKey"); }
	public String getValidation_ID() { return (String) get("ValidationID"); }
	public String getStatus() { return (String) get("Status"); }
}
