// Stand-in for the server's generated home of YPM_PROMOTION_USAGE: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Promotion_Usage;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YPM_Promotion_UsageDBHome extends YFCEntityDBHome<YPM_Promotion_UsageBase, YPM_Promotion_Usage> {
	private static YPM_Promotion_UsageDBHome instance = new YPM_Promotion_UsageDBHome();
	public static YPM_Promotion_UsageDBHome getInstance() { return instance; }

	public YPM_Promotion_UsageDBHome() {
		this("YPM_PROMOTION_USAGE", "PromotionUsage", "com.pelmevel.shared.dbi.YPM_Promotion_Usage");
	}

	protected YPM_Promotion_UsageDBHome(String tableName, String xmlName, String entityClassName) {
		super(tableName, xmlName, entityClassName);
		key("Promotion_Usage_Key", String.class);
		attr("Organization_Code", String.class);
		attr("Promotion_ID", String.class);
		attr("Promotion_Reference", String.class);
		attr("Order_Reference", String.class);
		attr("Customer_ID", String.class);
		attr("Customer_Contact_ID", String.class);
		housekeeping();
	}
}
