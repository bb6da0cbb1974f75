// Stand-in for the server's generated home of YPM_PRICING_RULE_TARGET_ITEM: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Target_Item;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YPM_Pricing_Rule_Target_ItemDBHome extends YFCEntityDBHome<YPM_Pricing_Rule_Target_ItemBase, YPM_Pricing_Rule_Target_Item> {
	private static YPM_Pricing_Rule_Target_ItemDBHome instance = new YPM_Pricing_Rule_Target_ItemDBHome();
	public static YPM_Pricing_Rule_Target_ItemDBHome getInstance() { return instance; }

	public YPM_Pricing_Rule_Target_ItemDBHome() {
		super("YPM_PRICING_RULE_TARGET_ITEM", "PricingRuleTargetItem", "com.pelmevel.ypm.customdb.YPM_Pricing_Rule_Target_ItemImpl");
		key("Pricing_Rule_Target_Item_Key", String.class);
		attr("Pricing_Rule_Key", String.class);
		attr("Target_Item_ID", String.class);
		attr("Target_UOM", String.class);
		attr("Quantity", Double.class);
		attr("Is_Excluded", String.class);
		housekeeping();
	}
}
