// Stand-in for the server's generated home of YPM_PRICE_TYPE: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Price_Type;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YPM_Price_TypeDBHome extends YFCEntityDBHome<YPM_Price_TypeBase, YPM_Price_Type> {
	private static YPM_Price_TypeDBHome instance = new YPM_Price_TypeDBHome();
	public static YPM_Price_TypeDBHome getInstance() { return instance; }

	public YPM_Price_TypeDBHome() {
		super("YPM_PRICE_TYPE", "PriceType", "com.pelmevel.ypm.customdb.YPM_Price_TypeImpl");
		key("Price_Type_Key", String.class);
		attr("Organization_Code", String.class);
		attr("Price_Type_Name", String.class);
		attr("Description", String.class);
		attr("Recurring_Type", String.class);
		attr("Is_Price_Type_For_Information_Only", String.class);
		attr("Is_Active", String.class);
		housekeeping();
		uniqueKey("OrganizationCode", "PriceTypeName");
		children("PriceTypeAssociationList", YPM_Price_Type_AssociationDBHome::getInstance, "PriceTypeKey", "PriceTypeKey");
	}
}
