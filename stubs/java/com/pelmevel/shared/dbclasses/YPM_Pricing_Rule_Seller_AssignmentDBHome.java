// Stand-in for the server's generated home of YPM_PRICING_RULE_SLR_ASSIGNMENT: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Seller_Assignment;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YPM_Pricing_Rule_Seller_AssignmentDBHome extends YFCEntityDBHome<YPM_Pricing_Rule_Seller_AssignmentBase, YPM_Pricing_Rule_Seller_Assignment> {
	private static YPM_Pricing_Rule_Seller_AssignmentDBHome instance = new YPM_Pricing_Rule_Seller_AssignmentDBHome();
	public static YPM_Pricing_Rule_Seller_AssignmentDBHome getInstance() { return instance; }

	public YPM_Pricing_Rule_Seller_AssignmentDBHome() {
		super("YPM_PRICING_RULE_SLR_ASSIGNMENT", "PricingRuleSellerAssignment", "com.pelmevel.ypm.customdb.YPM_Pricing_Rule_Seller_AssignmentImpl");
		key("Pricing_Rule_Seller_Assignment_Key", String.class);
		attr("Pricing_Rule_Key", String.class);
		attr("Assignment_ID", String.class);
		attr("Enterprise_Code", String.class);
		attr("Seller_Organization_Code", String.class);
		attr("Region_Key", String.class);
		housekeeping();
		parent("Pricing_Rule", YPM_Pricing_RuleDBHome::getInstance, "PricingRuleKey", "PricingRuleKey");
		parent("Coupon", YPM_CouponDBHome::getInstance, "PricingRuleKey", "PricingRuleKey");
	}
}
