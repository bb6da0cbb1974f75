// Stand-in for the server's generated home of YPM_PRICING_RULE_ATTR_VALUE: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Attribute_Value;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YPM_Pricing_Rule_Attribute_ValueDBHome extends YFCEntityDBHome<YPM_Pricing_Rule_Attribute_ValueBase, YPM_Pricing_Rule_Attribute_Value> {
	private static YPM_Pricing_Rule_Attribute_ValueDBHome instance = new YPM_Pricing_Rule_Attribute_ValueDBHome();
	public static YPM_Pricing_Rule_Attribute_ValueDBHome getInstance() { return instance; }

	public YPM_Pricing_Rule_Attribute_ValueDBHome() {
		super("YPM_PRICING_RULE_ATTR_VALUE", "PricingRuleAttributeValue", "com.pelmevel.ypm.customdb.YPM_Pricing_Rule_Attribute_ValueImpl");
		key("Pricing_Rule_Attribute_Value_Key", String.class);
		attr("Pricing_Rule_Key", String.class);
		attr("Trigger_Attribute_Domain_ID", String.class);
		attr("Trigger_Attribute_Group_ID", String.class);
		attr("Trigger_Attribute_ID", String.class);
		attr("Trigger_Attribute_Value", String.class);
		attr("Trigger_Attribute_Double_Value", Double.class);
		attr("Trigger_Attribute_Integer_Value", Integer.class);
		attr("Quantity", Double.class);
		attr("Group_Id", Long.class);
		attr("Is_Excluded", String.class);
		housekeeping();
		parent("PricingRule", YPM_Pricing_RuleDBHome::getInstance, "PricingRuleKey", "PricingRuleKey");
	}
}
