/*
 * Inclusion filter that adds the cart items matching the rule's included target items.
 */
package com.pelmevel.ypm.business.cartPricer.apps.filter;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Target_Item;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

/**
 * Adds the cart items that are among the rule's included target items.
 */
public class TargetItemInclusionFilter extends ItemListFilter {

	public TargetItemInclusionFilter(YPM_Pricing_Rule dbRule, YPMRuleEngineState state) {
		super(dbRule, state, true);
		// Each included row is registered by its target item ID together with its target unit of
		// measure.
		for (Object o : dbRule.getIncludedTargetItemList()) {
			YPM_Pricing_Rule_Target_Item ruleItem = (YPM_Pricing_Rule_Target_Item) o;
			addRuleItem(ruleItem.getTarget_Item_ID(), ruleItem.getTarget_UOM());
		}
	}
}
