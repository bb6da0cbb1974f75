package com.pelmevel.ypm.business.cartPricer.apps.filter;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

import java.util.List;

/**
 * Adds the cart items whose trigger attributes match any of the rule's included trigger attribute groups.
 */
public class TriggerItemAttributeInclusionFilter extends AttributeFilter {

	public TriggerItemAttributeInclusionFilter(YPM_Pricing_Rule dbRule, YPMRuleEngineState state) {
		// Each included group is added whole. Matching any one group is enough.
		super(dbRule, state, true, "prodTrigFtrMap");
		for (List<?> group : dbRule.getIncludedPricingRuleAttributeMap().values())
			addGroup(group);
	}
}
