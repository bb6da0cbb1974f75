// Stand-in for the server's generated home of YPM_PRICING_RULE_ACTION: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YPM_Pricing_Rule_ActionDBHome extends YFCEntityDBHome<YPM_Pricing_Rule_ActionBase, YPM_Pricing_Rule_Action> {
	private static YPM_Pricing_Rule_ActionDBHome instance = new YPM_Pricing_Rule_ActionDBHome();
	public static YPM_Pricing_Rule_ActionDBHome getInstance() { return instance; }

	public YPM_Pricing_Rule_ActionDBHome() {
		super("YPM_PRICING_RULE_ACTION", "PricingRuleAction", "com.pelmevel.ypm.customdb.YPM_Pricing_Rule_ActionImpl");
		key("Pricing_Rule_Action_Key", String.class);
		attr("Pricing_Rule_Key", String.class);
		attr("Adjustment", Double.class);
		attr("Adjustment_Type", String.class);
		attr("Quantity", Double.class);
		attr("When_To_Apply", String.class);
		attr("Qualifier_Amount", Double.class);
		attr("Qualifier_Amount_Type", String.class);
		attr("Target_Item_Determination_Rule", String.class);
		attr("Target_Occurrence_Limit", Double.class);
		attr("Maximum_Manual_Adjustment", Double.class);
		attr("Max_Absolute_Adjustment", Double.class);
		attr("Apply_Adjustment_To_Remainder", String.class);
		housekeeping();
		parent("PricingRule", YPM_Pricing_RuleDBHome::getInstance, "PricingRuleKey", "PricingRuleKey");
	}
}
