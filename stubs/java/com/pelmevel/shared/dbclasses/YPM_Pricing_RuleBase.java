// Stand-in for the server's generated base class of YPM_PRICING_RULE: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Coupon;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Attribute_Value;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Category;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Item;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Price_Type_Target;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Target_Attribute_Value;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Target_Category;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Target_Item;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.YFCEntity;
import java.util.List;

public class YPM_Pricing_RuleBase extends YFCEntity {
	public static YPM_Pricing_Rule newInstance() { return YPM_Pricing_RuleDBHome.getInstance().newEntity(null); }
	@Override public YPM_Pricing_RuleDBHome getDBHome() { return YPM_Pricing_RuleDBHome.getInstance(); }

	public String getPricing_Rule_Key() { return (String) get("PricingRuleKey"); }
	public void setPricing_Rule_Key(String value) { set("PricingRuleKey", value); }
	public String getOrganization_Code() { return (String) get("OrganizationCode"); }
	public void setOrganization_Code(String value) { set("OrganizationCode", value); }
	public String getPricing_Rule_Name() { return (String) get("PricingRuleName"); }
	public void setPricing_Rule_Name(String value) { set("PricingRuleName", value); }
	public String getSeller_Organization_Code() { return (String) get("SellerOrganizationCode"); }
	public String getRule_Type() { return (String) get("RuleType"); }
	public String getRule_Category() { return (String) get("RuleCategory"); }
	public void setRule_Category(String value) { set("RuleCategory", value); }
	public String getPricing_Status() { return (String) get("PricingStatus"); }
	public String getCurrency() { return (String) get("Currency"); }
	public YTimestamp getStart_Date_Active() { return (YTimestamp) get("StartDateActive"); }
	public YTimestamp getEnd_Date_Active() { return (YTimestamp) get("EndDateActive"); }
	public YTime getStart_Time() { return (YTime) get("StartTime"); }
	public YTime getEnd_Time() { return (YTime) get("EndTime"); }
	public long getPriority() { return getLongValue("Priority"); }
	public String getIs_Item_Rule() { return (String) get("IsItemRule"); }
	public void setIs_Item_Rule(String value) { set("IsItemRule", value); }
	public String getIs_Manual_Rule() { return (String) get("IsManualRule"); }
	public String getIs_Coupon_Rule() { return (String) get("IsCouponRule"); }
	public String getIs_Free_Gift_Rule() { return (String) get("IsFreeGiftRule"); }
	public String getIs_Active_On_Sunday() { return (String) get("IsActiveOnSunday"); }
	public String getIs_Active_On_Monday() { return (String) get("IsActiveOnMonday"); }
	public String getIs_Active_On_Tuesday() { return (String) get("IsActiveOnTuesday"); }
	public String getIs_Active_On_Wednesday() { return (String) get("IsActiveOnWednesday"); }
	public String getIs_Active_On_Thursday() { return (String) get("IsActiveOnThursday"); }
	public String getIs_Active_On_Friday() { return (String) get("IsActiveOnFriday"); }
	public String getIs_Active_On_Saturday() { return (String) get("IsActiveOnSaturday"); }
	public String getCarrier_Service_Code() { return (String) get("CarrierServiceCode"); }
	public String getPayment_Type() { return (String) get("PaymentType"); }
	public String getMinimize_Number_Of_Shipments() { return (String) get("MinimizeNumberOfShipments"); }
	public String getItem_Operator_Code() { return (String) get("ItemOperatorCode"); }
	public String getEnable_Mix_N_Match_Items() { return (String) get("EnableMixNMatchItems"); }
	public String getDiscount_All_Combination_Items() { return (String) get("DiscountAllCombinationItems"); }
	public String getDistribute_Adjustment_Across_Combo() { return (String) get("DistributeAdjustmentAcrossCombo"); }
	public String getApply_Prorated_Adjustment() { return (String) get("ApplyProratedAdjustment"); }
	public String getCopy_Trigger_Inclusions_To_Target_Inclusions() { return (String) get("CopyTriggerInclusionsToTargetInclusions"); }
	public String getAssociate_Inclusion_Category_Attribute_For_Trigger() { return (String) get("AssociateInclusionCategoryAttributeForTrigger"); }
	public String getAssociate_Exclusion_Category_Attribute_For_Trigger() { return (String) get("AssociateExclusionCategoryAttributeForTrigger"); }
	public String getAssociate_Inclusion_Category_Attribute_For_Target() { return (String) get("AssociateInclusionCategoryAttributeForTarget"); }
	public String getAssociate_Exclusion_Category_Attribute_For_Target() { return (String) get("AssociateExclusionCategoryAttributeForTarget"); }
	public String getExclusivity_Id() { return (String) get("ExclusivityId"); }
	public String getExclusivity_Type() { return (String) get("ExclusivityType"); }
	public Long getCustomer_Redemtpion_Limit() { return (Long) get("CustomerRedemtpionLimit"); }
	public Long getOverall_Redemption_Limit() { return (Long) get("OverallRedemptionLimit"); }
	public YPM_Coupon getCoupon() { return getRelated("Coupon"); }
	public List<YPM_Pricing_Rule_Action> getPricing_Rule_ActionList() { return getRelatedList("Pricing_Rule_ActionList"); }
	public List<YPM_Pricing_Rule_Attribute_Value> getPricing_Rule_Attribute_ValueList() { return getRelatedList("Pricing_Rule_Attribute_ValueList"); }
	public List<YPM_Pricing_Rule_Category> getPricing_Rule_CategoryList() { return getRelatedList("Pricing_Rule_CategoryList"); }
	public List<YPM_Pricing_Rule_Item> getPricing_Rule_ItemList() { return getRelatedList("Pricing_Rule_ItemList"); }
	public List<YPM_Pricing_Rule_Price_Type_Target> getPricing_Rule_Price_Type_TargetList() { return getRelatedList("Pricing_Rule_Price_Type_TargetList"); }
	public List<YPM_Pricing_Rule_Target_Attribute_Value> getPricing_Rule_Target_Attribute_ValueList() { return getRelatedList("Pricing_Rule_Target_Attribute_ValueList"); }
	public List<YPM_Pricing_Rule_Target_Category> getPricing_Rule_Target_CategoryList() { return getRelatedList("Pricing_Rule_Target_CategoryList"); }
	public List<YPM_Pricing_Rule_Target_Item> getPricing_Rule_Target_ItemList() { return getRelatedList("Pricing_Rule_Target_ItemList"); }
}
