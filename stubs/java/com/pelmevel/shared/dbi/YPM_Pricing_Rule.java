// Stand-in for the server's generated entity class of YPM_PRICING_RULE: the business methods, implemented by YPM_Pricing_RuleImpl.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YPM_Pricing_RuleBase;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class YPM_Pricing_Rule extends YPM_Pricing_RuleBase {
	public abstract boolean isCouponRule();
	public abstract boolean isItemRule();
	public abstract boolean isManualRule();
	public abstract boolean isFreeGiftRule();
	public abstract boolean isCustomRule();
	public abstract boolean getIs_External_Coupon();
	public abstract boolean distributeAdjustment();
	public abstract boolean ignoreRuleOnPriceLock();
	public abstract boolean ignoreRuleOnManualAdjustment();
	public abstract boolean allowAdjustmentGreaterThanUnitPrice();
	public abstract boolean hasOnlySingleTargetItem();
	public abstract boolean isIncludedTriggerItemsDefined();
	public abstract boolean hasGlobalSellerAssignment(String enterpriseCode);
	public abstract boolean hasGlobalCustomerAssignment(String enterpriseCode);
	public abstract List<YPM_Pricing_Rule_Assignment> getPricingRuleAssignmentList(String enterpriseCode);
	public abstract List<YPM_Pricing_Rule_Seller_Assignment> getPricingRuleSellerAssignmentList(String enterpriseCode);
	public abstract List<YPM_Pricing_Rule_Assignment> getNonCustomerSpecificAssignmentList(String enterpriseCode);
	public abstract List<YPM_Pricing_Rule_Seller_Assignment> getNonSellerSpecificSellerAssignmentList(String enterpriseCode);
	public abstract List<YPM_Pricing_Rule_Item> getIncludedPricingRuleItemList();
	public abstract List<YPM_Pricing_Rule_Category> getIncludedPricingRuleCategoryList();
	public abstract List<YPM_Pricing_Rule_Target_Item> getIncludedTargetItemList();
	public abstract List<YPM_Pricing_Rule_Target_Category> getIncludedTargetCategoryList();
	public abstract List<YPM_Pricing_Rule_Target_Attribute_Value> getIncludedTargetAttributeValueList();
	public abstract Map<Long, List<YPM_Pricing_Rule_Attribute_Value>> getIncludedPricingRuleAttributeMap();
	public abstract Map<Long, List<YPM_Pricing_Rule_Target_Attribute_Value>> getIncludedTargetAttributeValueMap();
	public abstract Set<String> getTriggerPriceTypeNames();
	public abstract Set<String> getConfigurationTargetPriceTypeNames();
}
