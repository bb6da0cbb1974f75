/*
 * Inclusion filter that adds the cart items matching the rule's included trigger items.
 */
package com.pelmevel.ypm.business.cartPricer.apps.filter;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Item;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

/**
 * Adds the cart items that are among the rule's included trigger items.
 */
public class TriggerItemInclusionFilter extends ItemListFilter {

	public TriggerItemInclusionFilter(YPM_Pricing_Rule dbRule, YPMRuleEngineState state) {
		super(dbRule, state, true);
		// Each included row is registered as its item ID paired with its unit of measure.
		for (Object o : dbRule.getIncludedPricingRuleItemList()) {
			YPM_Pricing_Rule_Item ruleItem = (YPM_Pricing_Rule_Item) o;
			addRuleItem(ruleItem.getItem_ID(), ruleItem.getUnit_Of_Measure());
		}
	}
}
