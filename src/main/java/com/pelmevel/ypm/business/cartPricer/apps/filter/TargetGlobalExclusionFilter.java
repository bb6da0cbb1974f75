/*
 * Exclusion filter that removes target candidates found in the cart-level set GloballyExcludedTar.
 */
package com.pelmevel.ypm.business.cartPricer.apps.filter;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

import java.util.Set;

/**
 * Removes the items that global exclusion rules have excluded as targets (the cart set "GloballyExcludedTar").
 */
public class TargetGlobalExclusionFilter extends RuleItemFilter {

	public TargetGlobalExclusionFilter(YPM_Pricing_Rule dbRule, YPMRuleEngineState state) {
		super(dbRule, state, false);
	}

	/**
	 * Looked up afresh in the cart state on each call.
	 */
	private Set<?> getExcludedItems() {
		return (Set<?>) getCartValue("GloballyExcludedTar");
	}

	/**
	 * A missing or empty set means no criteria, so filter returns early and matches never sees
	 * null.
	 */
	boolean hasCriteria() {
		return getExcludedItems() != null && !getExcludedItems().isEmpty();
	}

	boolean matches(ItemUOMStruct item) {
		return getExcludedItems().contains(item);
	}
}
