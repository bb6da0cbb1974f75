// Stand-in for the server's generated home of YPM_PRCLST_SLR_ASSNMNT: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Pricelist_Seller_Assignment;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YPM_Pricelist_Seller_AssignmentDBHome extends YFCEntityDBHome<YPM_Pricelist_Seller_AssignmentBase, YPM_Pricelist_Seller_Assignment> {
	private static YPM_Pricelist_Seller_AssignmentDBHome instance = new YPM_Pricelist_Seller_AssignmentDBHome();
	public static YPM_Pricelist_Seller_AssignmentDBHome getInstance() { return instance; }

	public YPM_Pricelist_Seller_AssignmentDBHome() {
		super("YPM_PRCLST_SLR_ASSNMNT", "PricelistSellerAssignment", "com.pelmevel.ypm.customdb.YPM_Pricelist_Seller_AssignmentImpl");
		key("Pricelist_Seller_Assignment_Key", String.class);
		attr("Pricelist_Header_Key", String.class, "PRICELIST_HDR_KEY");
		attr("Enterprise_Code", String.class);
		attr("Seller_Organization_Code", String.class);
		attr("Region_Key", String.class);
		housekeeping();
		parent("Pricelist_Header", YPM_Pricelist_HeaderDBHome::getInstance, "PricelistHeaderKey", "PricelistHeaderKey");
	}
}
