/*
 * When executed, reads the non-global shipping discount, shipping surcharge and line shipping
 * discount totals from the state's exclusivity processor into local values.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action.cart.shipping;

import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

public class ApplyMaxShippingChargeAdjustmentAction extends BasePricingAction {
	@Override
	public void execute(YPMRuleEngineState state) {
		double totalNonGlobalShipDiscount = state.getExclusivityProcessor().getNonGlobalShippingDiscountTotal();
		double totalNonGlobalShipSurcharge = state.getExclusivityProcessor().getNonGlobalShippingSurchargeTotal();
		double totalNonGlobalLineShipDiscount = state.getExclusivityProcessor().getNonGlobalLineShippingDiscountTotal();
		
	}
}
