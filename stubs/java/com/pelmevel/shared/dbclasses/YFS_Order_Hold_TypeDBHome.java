// Stand-in for the server's generated home of YFS_ORDER_HOLD_TYPE: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Order_Hold_Type;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Order_Hold_TypeDBHome extends YFCEntityDBHome<YFS_Order_Hold_TypeBase, YFS_Order_Hold_Type> {
	private static YFS_Order_Hold_TypeDBHome instance = new YFS_Order_Hold_TypeDBHome();
	public static YFS_Order_Hold_TypeDBHome getInstance() { return instance; }

	public YFS_Order_Hold_TypeDBHome() {
		super("YFS_ORDER_HOLD_TYPE", "OrderHoldType", "com.pelmevel.shared.dbi.YFS_Order_Hold_Type");
		key("Order_Hold_Type_Key", String.class);
		attr("Hold_Type", String.class);
		attr("Document_Type", String.class);
		attr("Organization_Code", String.class);
		housekeeping();
	}
}
