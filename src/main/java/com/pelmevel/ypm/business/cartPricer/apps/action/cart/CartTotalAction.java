package com.pelmevel.ypm.business.cartPricer.apps.action.cart;

import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

/**
 * Action to calculate order total
 */
public class CartTotalAction extends BasePricingAction {
    
	public CartTotalAction() {
	}

	@Override
	public void execute(final YPMRuleEngineState state) {
	    
	    // get the current sub-total
		final RuleEngineDoubleProperty orderSubtotal = getRuleEngineDoubleProperty(
				state, "cart",
				"orderSubTotal");

		// get the order total
		final RuleEngineDoubleProperty orderTotal = getRuleEngineDoubleProperty(
				state, "cart",
				"orderTotal");
		
		// if suppress shipping is no, then add shipping
		final String suppressShipping 
		    = (String)getString(state, 
		                             "cart", 
		                             "suppressShipping")
		                             .getProperty().getValue();
		// Shipping is added only when the flag equals exactly "N"; null or any other value leaves
		// it out.
		if (YFCObject.equals(suppressShipping, "N")) {
	        // get the shipping
	        orderTotal.add(getRuleEngineDoubleProperty(
		                state, "cart",
		                "adjustedShippingTotal"));

		}
		
		// perform the addition of order sub-total
		orderTotal.add(orderSubtotal);
	}
}
