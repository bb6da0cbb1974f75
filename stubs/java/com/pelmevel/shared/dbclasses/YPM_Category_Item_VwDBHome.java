// Stand-in for the server's generated home of YPM_CATEGORY_ITEM_VW: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Category_Item_Vw;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YPM_Category_Item_VwDBHome extends YFCEntityDBHome<YPM_Category_Item_VwBase, YPM_Category_Item_Vw> {
	private static YPM_Category_Item_VwDBHome instance = new YPM_Category_Item_VwDBHome();
	public static YPM_Category_Item_VwDBHome getInstance() { return instance; }

	public YPM_Category_Item_VwDBHome() {
		super("YPM_CATEGORY_ITEM_VW", "YPMCategoryItemVw", "com.pelmevel.shared.dbi.YPM_Category_Item_Vw");
		key("Category_Item_Key", String.class);
		attr("Item_ID", String.class);
		attr("Unit_Of_Measure", String.class, "UOM");
		attr("Organization_Code", String.class);
		attr("Category_Domain", String.class);
		attr("Category_Path", String.class);
	}
}
