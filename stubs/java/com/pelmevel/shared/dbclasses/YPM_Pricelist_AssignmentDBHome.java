// Stand-in for the server's generated home of YPM_PRICELIST_ASSIGNMENT: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Pricelist_Assignment;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YPM_Pricelist_AssignmentDBHome extends YFCEntityDBHome<YPM_Pricelist_AssignmentBase, YPM_Pricelist_Assignment> {
	private static YPM_Pricelist_AssignmentDBHome instance = new YPM_Pricelist_AssignmentDBHome();
	public static YPM_Pricelist_AssignmentDBHome getInstance() { return instance; }

	public YPM_Pricelist_AssignmentDBHome() {
		super("YPM_PRICELIST_ASSIGNMENT", "PricelistAssignment", "com.pelmevel.ypm.customdb.YPM_Pricelist_AssignmentImpl");
		key("Pricelist_Assignment_Key", String.class);
		attr("Pricelist_Header_Key", String.class, "PRICELIST_HDR_KEY");
		attr("Enterprise_Code", String.class);
		attr("Customer_ID", String.class);
		attr("Shareable", String.class);
		attr("Customer_Type", String.class);
		attr("Region_Key", String.class);
		attr("Customer_Level", String.class);
		attr("Relationship_Type", String.class);
		attr("Vertical", String.class);
		housekeeping();
		parent("Pricelist_Header", YPM_Pricelist_HeaderDBHome::getInstance, "PricelistHeaderKey", "PricelistHeaderKey");
	}
}
