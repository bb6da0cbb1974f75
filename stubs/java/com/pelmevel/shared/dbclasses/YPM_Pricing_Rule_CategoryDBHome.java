// Stand-in for the server's generated home of YPM_PRICING_RULE_CATEGORY: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Category;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YPM_Pricing_Rule_CategoryDBHome extends YFCEntityDBHome<YPM_Pricing_Rule_CategoryBase, YPM_Pricing_Rule_Category> {
	private static YPM_Pricing_Rule_CategoryDBHome instance = new YPM_Pricing_Rule_CategoryDBHome();
	public static YPM_Pricing_Rule_CategoryDBHome getInstance() { return instance; }

	public YPM_Pricing_Rule_CategoryDBHome() {
		super("YPM_PRICING_RULE_CATEGORY", "PricingRuleCategory", "com.pelmevel.ypm.customdb.YPM_Pricing_Rule_CategoryImpl");
		key("Pricing_Rule_Category_Key", String.class);
		attr("Pricing_Rule_Key", String.class);
		attr("Category_Domain", String.class);
		attr("Category_Path", String.class);
		attr("Quantity", Double.class);
		attr("Is_Excluded", String.class);
		housekeeping();
	}
}
