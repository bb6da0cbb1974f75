package com.pelmevel.ypm.business.cartPricer.apps.filter;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes the items having any of the rule's excluded trigger attribute values (the values not in its
 * included groups); each excluded value counts on its own.
 */
public class TriggerItemAttributeExclusionFilter extends AttributeFilter {

	public TriggerItemAttributeExclusionFilter(YPM_Pricing_Rule dbRule, YPMRuleEngineState state) {
		// Reads the trigger attribute map "prodTrigFtrMap" rather than the target map.
		super(dbRule, state, false, "prodTrigFtrMap");
		List<Object> included = new ArrayList<Object>();
		for (List<?> group : dbRule.getIncludedPricingRuleAttributeMap().values())
			included.addAll(group);
		// Each excluded value becomes its own group, so an item with any one of them matches.
		addEachAsGroup(excluded(dbRule.getPricing_Rule_Attribute_ValueList(), included));
	}
}
