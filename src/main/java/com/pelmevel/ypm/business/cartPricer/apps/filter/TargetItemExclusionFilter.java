package com.pelmevel.ypm.business.cartPricer.apps.filter;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Target_Item;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

/**
 * Removes the items that are among the rule's excluded target items (the target items not in its included list).
 */
public class TargetItemExclusionFilter extends ItemListFilter {

	public TargetItemExclusionFilter(YPM_Pricing_Rule dbRule, YPMRuleEngineState state) {
		super(dbRule, state, false);
		// Excluded items are the target items not in the included list. Each is keyed by item ID
		// together with its target UOM.
		for (Object o : excluded(dbRule.getPricing_Rule_Target_ItemList(), dbRule.getIncludedTargetItemList())) {
			YPM_Pricing_Rule_Target_Item ruleItem = (YPM_Pricing_Rule_Target_Item) o;
			addRuleItem(ruleItem.getTarget_Item_ID(), ruleItem.getTarget_UOM());
		}
	}
}
