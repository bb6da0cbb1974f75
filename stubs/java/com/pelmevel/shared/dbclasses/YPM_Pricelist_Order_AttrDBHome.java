// Stand-in for the server's generated home of YPM_PRICELIST_ORDER_ATTR: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Pricelist_Order_Attr;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YPM_Pricelist_Order_AttrDBHome extends YFCEntityDBHome<YPM_Pricelist_Order_AttrBase, YPM_Pricelist_Order_Attr> {
	private static YPM_Pricelist_Order_AttrDBHome instance = new YPM_Pricelist_Order_AttrDBHome();
	public static YPM_Pricelist_Order_AttrDBHome getInstance() { return instance; }

	public YPM_Pricelist_Order_AttrDBHome() {
		super("YPM_PRICELIST_ORDER_ATTR", "PricelistOrderAttr", "com.pelmevel.ypm.customdb.YPM_Pricelist_Order_AttrImpl");
		key("Pricelist_Order_Attr_Key", String.class);
		attr("Pricelist_Header_Key", String.class, "PRICELIST_HDR_KEY");
		attr("Group_Id", Long.class);
		attr("Attribute_Key", String.class);
		attr("Order_Attribute_Domain_ID", String.class);
		attr("Order_Attribute_Group_ID", String.class);
		attr("Order_Attribute_ID", String.class);
		attr("Order_Attribute_Text_Value", String.class);
		attr("Order_Attribute_Number_Value", Double.class);
		attr("Order_Attribute_Boolean_Value", String.class);
		attr("Order_Attribute_Min_Value", Double.class);
		attr("Order_Attribute_Max_Value", Double.class);
		housekeeping();
		parent("Pricelist_Header", YPM_Pricelist_HeaderDBHome::getInstance, "PricelistHeaderKey", "PricelistHeaderKey");
	}
}
