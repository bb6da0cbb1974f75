// Stand-in for the server's generated home of YPM_PRICING_RULE_ITEM: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Item;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YPM_Pricing_Rule_ItemDBHome extends YFCEntityDBHome<YPM_Pricing_Rule_ItemBase, YPM_Pricing_Rule_Item> {
	private static YPM_Pricing_Rule_ItemDBHome instance = new YPM_Pricing_Rule_ItemDBHome();
	public static YPM_Pricing_Rule_ItemDBHome getInstance() { return instance; }

	public YPM_Pricing_Rule_ItemDBHome() {
		super("YPM_PRICING_RULE_ITEM", "PricingRuleItem", "com.pelmevel.shared.dbi.YPM_Pricing_Rule_Item");
		key("Pricing_Rule_Item_Key", String.class);
		attr("Pricing_Rule_Key", String.class);
		attr("Item_ID", String.class);
		attr("Unit_Of_Measure", String.class, "UOM");
		attr("Quantity", Double.class);
		attr("Is_Excluded", String.class);
		housekeeping();
	}
}
