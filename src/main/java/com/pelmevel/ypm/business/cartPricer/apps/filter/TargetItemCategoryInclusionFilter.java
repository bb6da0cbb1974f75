package com.pelmevel.ypm.business.cartPricer.apps.filter;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Target_Category;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

/**
 * Adds the cart items in any of the rule's included target categories.
 */
public class TargetItemCategoryInclusionFilter extends CategoryFilter {

	public TargetItemCategoryInclusionFilter(YPM_Pricing_Rule dbRule, YPMRuleEngineState state) {
		super(dbRule, state, true);
		// Uses only the included target categories. The rest of the target category list feeds the
		// exclusion filter.
		for (Object o : dbRule.getIncludedTargetCategoryList())
			addCategory(((YPM_Pricing_Rule_Target_Category) o).getItemCategoryStruct());
	}
}
