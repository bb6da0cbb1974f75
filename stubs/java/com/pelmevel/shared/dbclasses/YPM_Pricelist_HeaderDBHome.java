// Stand-in for the server's generated home of YPM_PRICELIST_HDR: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Pricelist_Header;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YPM_Pricelist_HeaderDBHome extends YFCEntityDBHome<YPM_Pricelist_HeaderBase, YPM_Pricelist_Header> {
	private static YPM_Pricelist_HeaderDBHome instance = new YPM_Pricelist_HeaderDBHome();
	public static YPM_Pricelist_HeaderDBHome getInstance() { return instance; }

	public YPM_Pricelist_HeaderDBHome() {
		super("YPM_PRICELIST_HDR", "PricelistHeader", "com.pelmevel.ypm.customdb.YPM_Pricelist_HeaderImpl");
		key("Pricelist_Header_Key", String.class, "PRICELIST_HDR_KEY");
		attr("Organization_Code", String.class);
		attr("Pricelist_Name", String.class);
		attr("Description", String.class);
		attr("Seller_Organization_Code", String.class);
		attr("Currency", String.class);
		attr("Pricing_Status", String.class);
		attr("Start_Date_Active", YTimestamp.class);
		attr("End_Date_Active", YTimestamp.class);
		attr("Inherit_From_Pricelist_Header_Key", String.class, "INHERIT_FROM_PRICELIST_HDR_KEY");
		attr("Absolute_Adjustment_Override", Double.class);
		attr("Percent_Adjustment_Override", Double.class);
		housekeeping();
		uniqueKey("OrganizationCode", "PricelistName", "SellerOrganizationCode");
		parent("Inherit_From_Pricelist_Header", YPM_Pricelist_HeaderDBHome::getInstance, "InheritFromPricelistHeaderKey", "PricelistHeaderKey");
		children("PricelistLineList", YPM_Pricelist_LineDBHome::getInstance, "PricelistHeaderKey", "PricelistHeaderKey");
		children("ChildPricelistHeaderList", YPM_Pricelist_HeaderDBHome::getInstance, "InheritFromPricelistHeaderKey", "PricelistHeaderKey");
		children("PricelistAssignmentList", YPM_Pricelist_AssignmentDBHome::getInstance, "PricelistHeaderKey", "PricelistHeaderKey");
		children("PricelistSellerAssignmentList", YPM_Pricelist_Seller_AssignmentDBHome::getInstance, "PricelistHeaderKey", "PricelistHeaderKey");
		children("PricelistOrderAttrList", YPM_Pricelist_Order_AttrDBHome::getInstance, "PricelistHeaderKey", "PricelistHeaderKey");
	}
}
