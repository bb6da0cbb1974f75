// Stand-in for the server's generated home of YPM_PRICING_RULE_PRICE_TYPE_TARGET: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Price_Type_Target;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YPM_Pricing_Rule_Price_Type_TargetDBHome extends YFCEntityDBHome<YPM_Pricing_Rule_Price_Type_TargetBase, YPM_Pricing_Rule_Price_Type_Target> {
	private static YPM_Pricing_Rule_Price_Type_TargetDBHome instance = new YPM_Pricing_Rule_Price_Type_TargetDBHome();
	public static YPM_Pricing_Rule_Price_Type_TargetDBHome getInstance() { return instance; }

	public YPM_Pricing_Rule_Price_Type_TargetDBHome() {
		super("YPM_PRICING_RULE_PRICE_TYPE_TARGET", "PricingRulePriceTypeTarget", "com.pelmevel.shared.dbi.YPM_Pricing_Rule_Price_Type_Target");
		key("Pricing_Rule_Price_Type_Target_Key", String.class);
		attr("Pricing_Rule_Key", String.class);
		attr("Price_Type_Name", String.class);
		housekeeping();
	}
}
