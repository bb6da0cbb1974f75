// Stand-in for the server's generated home of YFS_ITEM: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_ItemDBHome extends YFCEntityDBHome<YFS_ItemBase, YFS_Item> {
	private static YFS_ItemDBHome instance = new YFS_ItemDBHome();
	public static YFS_ItemDBHome getInstance() { return instance; }

	public YFS_ItemDBHome() {
		super("YFS_ITEM", "Item", "com.pelmevel.shared.dbi.YFS_Item");
		key("Item_Key", String.class);
		attrX("ItemID", "Item_Id", String.class, "ITEM_ID");
		attr("Unit_Of_Measure", String.class, "UOM");
		attr("Organization_Code", String.class);
		attr("Short_Description", String.class);
		housekeeping();
	}
}
