/*
 * Exclusion filter over the rule's target categories that are left out of its included list.
 */
package com.pelmevel.ypm.business.cartPricer.apps.filter;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Target_Category;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

/**
 * Removes the items in any of the rule's excluded target categories.
 */
public class TargetItemCategoryExclusionFilter extends CategoryFilter {

	public TargetItemCategoryExclusionFilter(YPM_Pricing_Rule dbRule, YPMRuleEngineState state) {
		super(dbRule, state, false);
		// Excluded means listed but not included: with targets A, B and C and only A included, B
		// and C are registered; a null list registers none.
		for (Object o : excluded(dbRule.getPricing_Rule_Target_CategoryList(), dbRule.getIncludedTargetCategoryList()))
			addCategory(((YPM_Pricing_Rule_Target_Category) o).getItemCategoryStruct());
	}
}
