// Stand-in for the server's generated home of YPM_PRICING_RULE_ORDER_ATTR: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Order_Attr;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YPM_Pricing_Rule_Order_AttrDBHome extends YFCEntityDBHome<YPM_Pricing_Rule_Order_AttrBase, YPM_Pricing_Rule_Order_Attr> {
	private static YPM_Pricing_Rule_Order_AttrDBHome instance = new YPM_Pricing_Rule_Order_AttrDBHome();
	public static YPM_Pricing_Rule_Order_AttrDBHome getInstance() { return instance; }

	public YPM_Pricing_Rule_Order_AttrDBHome() {
		super("YPM_PRICING_RULE_ORDER_ATTR", "PricingRuleOrderAttr", "com.pelmevel.ypm.customdb.YPM_Pricing_Rule_Order_AttrImpl");
		key("Pricing_Rule_Order_Attr_Key", String.class);
		attr("Pricing_Rule_Key", String.class);
		attr("Group_Id", Long.class);
		attr("Attribute_Key", String.class);
		attr("Order_Attribute_Domain_ID", String.class);
		attr("Order_Attribute_Group_ID", String.class);
		attr("Order_Attribute_ID", String.class);
		attr("Order_Attribute_Text_Value", String.class);
		attr("Order_Attribute_Number_Value", Double.class);
		attr("Order_Attribute_Boolean_Value", String.class);
		attr("Order_Attribute_Min_Value", Double.class);
		attr("Order_Attribute_Max_Value", Double.class);
		housekeeping();
		parent("Pricing_Rule", YPM_Pricing_RuleDBHome::getInstance, "PricingRuleKey", "PricingRuleKey");
	}
}
