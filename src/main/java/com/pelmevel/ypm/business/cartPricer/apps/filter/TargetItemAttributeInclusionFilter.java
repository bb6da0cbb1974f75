package com.pelmevel.ypm.business.cartPricer.apps.filter;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

import java.util.List;

/**
 * Adds the cart items whose attributes match any of the rule's included target attribute groups.
 */
public class TargetItemAttributeInclusionFilter extends AttributeFilter {

	public TargetItemAttributeInclusionFilter(YPM_Pricing_Rule dbRule, YPMRuleEngineState state) {
		// Each included group is added whole. An item must match a group, and matching any one
		// group is enough.
		super(dbRule, state, true, "prodFtrMap");
		for (List<?> group : dbRule.getIncludedTargetAttributeValueMap().values())
			addGroup(group);
	}
}
