// Stand-in for the server's generated base class of YFS_TRANSACTION_VIOLATION_REF: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Transaction_Violation_Reference;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Transaction_Violation_ReferenceBase extends YFCEntity {
	public static YFS_Transaction_Violation_Reference newInstance(YFCDBContext ctx) { return YFS_Transaction_Violation_ReferenceDBHome.getInstance().newEntity(ctx); }
	@Override public YFS_Transaction_Violation_ReferenceDBHome getDBHome() { return YFS_Transaction_Violation_ReferenceDBHome.getInstance(); }

	public void setReference_Name(String value) { set("ReferenceName", value); }
	public void setReference_Value(String value) { set("ReferenceValue", value); }
}
