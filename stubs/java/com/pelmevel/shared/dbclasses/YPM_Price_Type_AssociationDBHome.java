// Stand-in for the server's generated home of YPM_PRICE_TYPE_ASSOCIATION: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Price_Type_Association;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YPM_Price_Type_AssociationDBHome extends YFCEntityDBHome<YPM_Price_Type_AssociationBase, YPM_Price_Type_Association> {
	private static YPM_Price_Type_AssociationDBHome instance = new YPM_Price_Type_AssociationDBHome();
	public static YPM_Price_Type_AssociationDBHome getInstance() { return instance; }

	public YPM_Price_Type_AssociationDBHome() {
		super("YPM_PRICE_TYPE_ASSOCIATION", "PriceTypeAssociation", "com.pelmevel.ypm.customdb.YPM_Price_Type_AssociationImpl");
		key("Price_Type_Association_Key", String.class);
		attr("Price_Type_Key", String.class);
		attr("Associated_Price_Type", String.class);
		attr("Is_Active", String.class);
		housekeeping();
	}
}
