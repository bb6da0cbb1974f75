/*
 * Adds the cart's "linePriceTotal" into "orderSubTotal".
 */
package com.pelmevel.ypm.business.cartPricer.apps.action.cart;

import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

/**
 * Action to calculate the order sub-total
 */
public class CartSubTotalAction extends BasePricingAction {

	public CartSubTotalAction() {
	}

	@Override
	public void execute(final YPMRuleEngineState state) {
		final RuleEngineDoubleProperty orderSubTotal = getRuleEngineDoubleProperty(
				state, "cart",
				"orderSubTotal");
		final RuleEngineDoubleProperty linePriceTotal = getRuleEngineDoubleProperty(
				state, "cart",
				"linePriceTotal");
		
		// The returned value is discarded; only the call's side effects matter.
		state.getExclusivityProcessor().getNonGlobalOrderTotal();

		// This adds to the existing value rather than replacing it, so running the action twice
		// counts the line total twice.
		orderSubTotal.add(linePriceTotal.doubleValue());
	}
}
