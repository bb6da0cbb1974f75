// Stand-in for the server's generated home of YPM_PRICING_RULE: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YPM_Pricing_RuleDBHome extends YFCEntityDBHome<YPM_Pricing_RuleBase, YPM_Pricing_Rule> {
	private static YPM_Pricing_RuleDBHome instance = new YPM_Pricing_RuleDBHome();
	public static YPM_Pricing_RuleDBHome getInstance() { return instance; }

	public YPM_Pricing_RuleDBHome() {
		super("YPM_PRICING_RULE", "PricingRule", "com.pelmevel.ypm.customdb.YPM_Pricing_RuleImpl");
		key("Pricing_Rule_Key", String.class);
		attr("Organization_Code", String.class);
		attr("Pricing_Rule_Name", String.class);
		attr("Description", String.class);
		attr("Seller_Organization_Code", String.class);
		attr("Rule_Type", String.class);
		attr("Rule_Category", String.class);
		attr("Pricing_Status", String.class);
		attr("Currency", String.class);
		attr("Start_Date_Active", YTimestamp.class);
		attr("End_Date_Active", YTimestamp.class);
		attr("Start_Time", YTime.class);
		attr("End_Time", YTime.class);
		attr("Priority", Long.class);
		attr("Is_Item_Rule", String.class);
		attr("Is_Manual_Rule", String.class);
		attr("Is_Coupon_Rule", String.class);
		attr("Is_Free_Gift_Rule", String.class);
		attr("Is_Custom_Rule", String.class);
		attr("Is_Active_On_Sunday", String.class);
		attr("Is_Active_On_Monday", String.class);
		attr("Is_Active_On_Tuesday", String.class);
		attr("Is_Active_On_Wednesday", String.class);
		attr("Is_Active_On_Thursday", String.class);
		attr("Is_Active_On_Friday", String.class);
		attr("Is_Active_On_Saturday", String.class);
		attr("Carrier_Service_Code", String.class);
		attr("Payment_Type", String.class);
		attr("Minimize_Number_Of_Shipments", String.class);
		attr("Item_Operator_Code", String.class);
		attr("Enable_Mix_N_Match_Items", String.class);
		attr("Discount_All_Combination_Items", String.class);
		attr("Distribute_Adjustment_Across_Combo", String.class);
		attr("Apply_Prorated_Adjustment", String.class);
		attr("Copy_Trigger_Inclusions_To_Target_Inclusions", String.class);
		attr("Associate_Inclusion_Category_Attribute_For_Trigger", String.class);
		attr("Associate_Exclusion_Category_Attribute_For_Trigger", String.class);
		attr("Associate_Inclusion_Category_Attribute_For_Target", String.class);
		attr("Associate_Exclusion_Category_Attribute_For_Target", String.class);
		attr("Exclusivity_Id", String.class);
		attr("Exclusivity_Type", String.class);
		attr("Customer_Redemtpion_Limit", Long.class);
		attr("Overall_Redemption_Limit", Long.class);
		attr("Distribute_Adjustment", String.class);
		attr("Ignore_Rule_On_Price_Lock", String.class);
		attr("Ignore_Rule_On_Manual_Adjustment", String.class);
		attr("Allow_Adjustment_Greater_Than_Unit_Price", String.class);
		housekeeping();
		uniqueKey("OrganizationCode", "PricingRuleName");
		parent("Coupon", YPM_CouponDBHome::getInstance, "PricingRuleKey", "PricingRuleKey");
		children("Pricing_Rule_ActionList", YPM_Pricing_Rule_ActionDBHome::getInstance, "PricingRuleKey", "PricingRuleKey");
		children("Pricing_Rule_Attribute_ValueList", YPM_Pricing_Rule_Attribute_ValueDBHome::getInstance, "PricingRuleKey", "PricingRuleKey");
		children("Pricing_Rule_CategoryList", YPM_Pricing_Rule_CategoryDBHome::getInstance, "PricingRuleKey", "PricingRuleKey");
		children("Pricing_Rule_ItemList", YPM_Pricing_Rule_ItemDBHome::getInstance, "PricingRuleKey", "PricingRuleKey");
		children("Pricing_Rule_Price_Type_TargetList", YPM_Pricing_Rule_Price_Type_TargetDBHome::getInstance, "PricingRuleKey", "PricingRuleKey");
		children("Pricing_Rule_Target_Attribute_ValueList", YPM_Pricing_Rule_Target_Attribute_ValueDBHome::getInstance, "PricingRuleKey", "PricingRuleKey");
		children("Pricing_Rule_Target_CategoryList", YPM_Pricing_Rule_Target_CategoryDBHome::getInstance, "PricingRuleKey", "PricingRuleKey");
		children("Pricing_Rule_Target_ItemList", YPM_Pricing_Rule_Target_ItemDBHome::getInstance, "PricingRuleKey", "PricingRuleKey");
		children("PricingRuleAssignmentList", YPM_Pricing_Rule_AssignmentDBHome::getInstance, "PricingRuleKey", "PricingRuleKey");
		children("PricingRuleSellerAssignmentList", YPM_Pricing_Rule_Seller_AssignmentDBHome::getInstance, "PricingRuleKey", "PricingRuleKey");
		children("PricingRuleOrderAttrList", YPM_Pricing_Rule_Order_AttrDBHome::getInstance, "PricingRuleKey", "PricingRuleKey");
	}
}
