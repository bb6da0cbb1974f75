/*
 * Exclusion filter over the rule's trigger categories that its included trigger category list does
 * not hold.
 */
package com.pelmevel.ypm.business.cartPricer.apps.filter;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Category;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

/**
 * Removes the items in any of the rule's excluded trigger categories.
 */
public class TriggerItemCategoryExclusionFilter extends CategoryFilter {

	public TriggerItemCategoryExclusionFilter(YPM_Pricing_Rule dbRule, YPMRuleEngineState state) {
		super(dbRule, state, false);
		// A copy of the full list minus the included rows is registered; a null included list
		// leaves every row excluded.
		for (Object o : excluded(dbRule.getPricing_Rule_CategoryList(), dbRule.getIncludedPricingRuleCategoryList()))
			addCategory(((YPM_Pricing_Rule_Category) o).getItemCategoryStruct());
	}
}
