// Stand-in for the server's generated home of YPM_PRICELIST_LINE: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Pricelist_Line;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YPM_Pricelist_LineDBHome extends YFCEntityDBHome<YPM_Pricelist_LineBase, YPM_Pricelist_Line> {
	private static YPM_Pricelist_LineDBHome instance = new YPM_Pricelist_LineDBHome();
	public static YPM_Pricelist_LineDBHome getInstance() { return instance; }
	public static void setInstance(YPM_Pricelist_LineDBHome home) { instance = home; }

	public YPM_Pricelist_LineDBHome() {
		super("YPM_PRICELIST_LINE", "PricelistLine", "com.pelmevel.ypm.customdb.YPM_Pricelist_LineImpl");
		key("Pricelist_Line_Key", String.class);
		attr("Pricelist_Header_Key", String.class, "PRICELIST_HDR_KEY");
		attr("Item_ID", String.class);
		attr("Unit_Of_Measure", String.class, "UOM");
		attr("Start_Date_Active", YTimestamp.class);
		attr("End_Date_Active", YTimestamp.class);
		attr("From_Quantity", Double.class);
		attr("To_Quantity", Double.class);
		attr("List_Price", Double.class);
		attr("Percent_Adjustment", Double.class);
		attr("Absolute_Adjustment", Double.class);
		attr("Price_Type_Name", String.class);
		attr("Seller_Organization_Code", String.class);
		attr("Pricing_Status", String.class);
		attr("Mass_Audit_ID", String.class);
		attr("Has_Item_Attributes", String.class);
		housekeeping();
		uniqueKey("PricelistHeaderKey", "ItemID", "UnitOfMeasure", "StartDateActive", "EndDateActive", "FromQuantity", "PriceTypeName", "SellerOrganizationCode");
		parent("Pricelist_Header", YPM_Pricelist_HeaderDBHome::getInstance, "PricelistHeaderKey", "PricelistHeaderKey");
		children("PricelistLineAttrList", YPM_Pricelist_Line_AttrDBHome::getInstance, "PricelistLineKey", "PricelistLineKey");
	}
}
