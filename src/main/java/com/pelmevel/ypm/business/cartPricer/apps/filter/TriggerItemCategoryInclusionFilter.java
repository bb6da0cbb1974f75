package com.pelmevel.ypm.business.cartPricer.apps.filter;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Category;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

/**
 * Adds the cart items in any of the rule's included trigger categories.
 */
public class TriggerItemCategoryInclusionFilter extends CategoryFilter {

	public TriggerItemCategoryInclusionFilter(YPM_Pricing_Rule dbRule, YPMRuleEngineState state) {
		super(dbRule, state, true);
		// Uses only the included trigger categories. The rest of the category list feeds the
		// exclusion filter.
		for (Object o : dbRule.getIncludedPricingRuleCategoryList())
			addCategory(((YPM_Pricing_Rule_Category) o).getItemCategoryStruct());
	}
}
