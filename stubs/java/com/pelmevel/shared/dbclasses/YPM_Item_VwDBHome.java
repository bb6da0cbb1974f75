// Stand-in for the server's generated home of YPM_ITEM_VW: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Item_Vw;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YPM_Item_VwDBHome extends YFCEntityDBHome<YPM_Item_VwBase, YPM_Item_Vw> {
	private static YPM_Item_VwDBHome instance = new YPM_Item_VwDBHome();
	public static YPM_Item_VwDBHome getInstance() { return instance; }

	public YPM_Item_VwDBHome() {
		super("YPM_ITEM_VW", "YPMItemVw", "com.pelmevel.shared.dbi.YPM_Item_Vw");
		key("Item_Key", String.class);
		attr("Item_ID", String.class);
		attr("Unit_Of_Measure", String.class, "UOM");
		attr("Organization_Code", String.class);
		attr("Short_Description", String.class);
		children("YPMCategoryItemVwList", YPM_Category_Item_VwDBHome::getInstance, "ItemID,UnitOfMeasure,OrganizationCode", "ItemID,UnitOfMeasure,OrganizationCode");
	}
}
