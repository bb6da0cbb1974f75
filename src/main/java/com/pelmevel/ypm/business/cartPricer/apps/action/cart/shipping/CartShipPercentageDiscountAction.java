/*
 * Applies a percentage discount to the cart's ShippingCharge and keeps the running total in the
 * cart's nonFlatFeeShippingChargeAdjustment. Each run adds only the change against the previous
 * total. That change is capped through getApplicableDiscount and clamped so that charge plus
 * adjustment never drops below zero. It records an adjustment entry and can pass the net change to
 * the distribute action.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action.cart.shipping;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated.AggregatedMultiLineItemSingleUnitFlatDiscountAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.AdjustedQuantity;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

public class CartShipPercentageDiscountAction extends BasePricingAction {

	public CartShipPercentageDiscountAction(YPM_Pricing_Rule_Action action) {
		super(action);
	}
	
	public void execute(YPMRuleEngineState state) {
		RuleEngineDoubleProperty defaultValue 
			= getRuleEngineDoubleProperty(state, "cart", "orderAdjustment").getBaseCopy();
		RuleEngineDoubleProperty nonFlatFeeShippingAdjustment 
			= getRuleEngineDoubleProperty(state, "cart", "nonFlatFeeShippingChargeAdjustment",
					defaultValue);
		RuleEngineDoubleProperty shippingCharge 
			= getRuleEngineDoubleProperty(state, "cart", "ShippingCharge");
		
		double dOldVal = nonFlatFeeShippingAdjustment.doubleValue();
		// Percentage of the charge. With a charge of 30 and an adjustment of −10 this is −3.
		double adjAmount = shippingCharge.doubleValue() * ruleAction.getAdjustment() * 0.01;
		// The cap is checked on the running total (new amount plus what was already applied), and
		// only the difference from dOldVal is added. With −3 and an old value of −1, the capped
		// total −4 gives back −3.
		double applicbaleAdjAmount = getApplicableDiscount(adjAmount + dOldVal);
		adjAmount = applicbaleAdjAmount - dOldVal;
		
		
		nonFlatFeeShippingAdjustment.add(
				Double.valueOf(adjAmount));
		
		double dFinalValue = shippingCharge.doubleValue() 
			+ nonFlatFeeShippingAdjustment.doubleValue();
		// Clamp: with a charge of 30 and a total of −35, dFinalValue is −5, so 5 is added back and
		// the total becomes −30, which is exactly the charge.
		if (YFCDoubleUtils.lessThan(dFinalValue, 0.0)) {
			nonFlatFeeShippingAdjustment.add(
					Double.valueOf(-1 * dFinalValue));
		}
		
		
        double adjustment = nonFlatFeeShippingAdjustment.doubleValue() - dOldVal;
        
		// The entry amount is the uncapped percentage added onto the orderAdjustment base copy,
		// while the adjusted quantity uses the capped and clamped change.
		addAdjustmentEntry(state, 
				Double.valueOf(defaultValue.add(
					Double.valueOf(shippingCharge.doubleValue() 
							* ruleAction.getAdjustment().doubleValue() 
							* 0.01)).doubleValue()),
				new AdjustedQuantity(
						getDoubleProperty(state).add(Double.valueOf(adjustment)), 1.0),
				YPMConstants.YPM_DEFAULT_PRICE);
		
		if (ruleAction.getPricingRule().distributeAdjustment()
				&& (getDistributeAction() != null)) {
			AggregatedMultiLineItemSingleUnitFlatDiscountAction distributeAction
				= (AggregatedMultiLineItemSingleUnitFlatDiscountAction)getDistributeAction();
			distributeAction.setAdjustment(nonFlatFeeShippingAdjustment.doubleValue() - dOldVal);
			
			boolean prevValue = distributeAction.considerForDBRuleTotalAdj();
			distributeAction.considerForDBRuleTotalAdj(false);
			distributeAction.perform(state);
			distributeAction.considerForDBRuleTotalAdj(prevValue);
		}
	}

}
