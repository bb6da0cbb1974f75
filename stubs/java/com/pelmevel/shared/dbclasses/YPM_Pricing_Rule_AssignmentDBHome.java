// Stand-in for the server's generated home of YPM_PRICING_RULE_ASSIGNMENT: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Assignment;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YPM_Pricing_Rule_AssignmentDBHome extends YFCEntityDBHome<YPM_Pricing_Rule_AssignmentBase, YPM_Pricing_Rule_Assignment> {
	private static YPM_Pricing_Rule_AssignmentDBHome instance = new YPM_Pricing_Rule_AssignmentDBHome();
	public static YPM_Pricing_Rule_AssignmentDBHome getInstance() { return instance; }

	public YPM_Pricing_Rule_AssignmentDBHome() {
		super("YPM_PRICING_RULE_ASSIGNMENT", "PricingRuleAssignment", "com.pelmevel.ypm.customdb.YPM_Pricing_Rule_AssignmentImpl");
		key("Pricing_Rule_Assignment_Key", String.class);
		attr("Pricing_Rule_Key", String.class);
		attr("Assignment_ID", String.class);
		attr("Enterprise_Code", String.class);
		attr("Customer_ID", String.class);
		attr("Shareable", String.class);
		attr("Customer_Type", String.class);
		attr("Customer_Level", String.class);
		attr("Relationship_Type", String.class);
		attr("Vertical", String.class);
		attr("Region_Key", String.class);
		housekeeping();
		parent("Pricing_Rule", YPM_Pricing_RuleDBHome::getInstance, "PricingRuleKey", "PricingRuleKey");
		parent("Coupon", YPM_CouponDBHome::getInstance, "PricingRuleKey", "PricingRuleKey");
	}
}
