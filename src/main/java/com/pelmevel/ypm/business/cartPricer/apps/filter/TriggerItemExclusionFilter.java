package com.pelmevel.ypm.business.cartPricer.apps.filter;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Item;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

/**
 * Removes the items that are among the rule's excluded trigger items (the trigger items not in its included list).
 */
public class TriggerItemExclusionFilter extends ItemListFilter {

	public TriggerItemExclusionFilter(YPM_Pricing_Rule dbRule, YPMRuleEngineState state) {
		super(dbRule, state, false);
		// Excluded items are the trigger items not in the included list. Each is keyed by item ID
		// together with its unit of measure.
		for (Object o : excluded(dbRule.getPricing_Rule_ItemList(), dbRule.getIncludedPricingRuleItemList())) {
			YPM_Pricing_Rule_Item ruleItem = (YPM_Pricing_Rule_Item) o;
			addRuleItem(ruleItem.getItem_ID(), ruleItem.getUnit_Of_Measure());
		}
	}
}
