/*
 * Applies a rule's flat amount to the cart's non-flat-fee shipping adjustment. It caps the running
 * total through getApplicableDiscount and clamps it so that charge plus adjustment stays at or
 * above zero. The applied change is recorded as an adjustment entry. When the rule distributes
 * adjustments and a distribute action is set, that action spreads the change over lines.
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

public class CartShipFlatDiscountAction extends BasePricingAction {

	public CartShipFlatDiscountAction(YPM_Pricing_Rule_Action action) {
		super(action);
	}

	@Override
	public void execute(YPMRuleEngineState state) {
		RuleEngineDoubleProperty defaultValue = getRuleEngineDoubleProperty(state, "cart",
				"shippingAdjustment").getBaseCopy();
		RuleEngineDoubleProperty nonFlatFeeShippingAdjustment = getRuleEngineDoubleProperty(state,
				"cart", "nonFlatFeeShippingChargeAdjustment", defaultValue);
		RuleEngineDoubleProperty shippingCharge = getRuleEngineDoubleProperty(state, "cart",
				"ShippingCharge");
		
		double dOldVal = nonFlatFeeShippingAdjustment.doubleValue();
		double adjAmount = ruleAction.getAdjustment();

		// The cap applies to the cumulative total, which is then turned back into an increment.
		// For example, if getApplicableDiscount returned -12 for an old value of -4 and a rule
		// amount of -10, the increment would be -8.
		double applicbaleAdjAmount = getApplicableDiscount(adjAmount + dOldVal);
		adjAmount = applicbaleAdjAmount - dOldVal;
				
		nonFlatFeeShippingAdjustment.add(adjAmount);
		double dFinalValue = shippingCharge.doubleValue() + nonFlatFeeShippingAdjustment.doubleValue(); 
		if (YFCDoubleUtils.lessThan(dFinalValue, 0)) {
			nonFlatFeeShippingAdjustment.add(-1 * dFinalValue);
		}
		double adjustment = nonFlatFeeShippingAdjustment.doubleValue() - dOldVal;
		
		addAdjustmentEntry(state, Double.valueOf(defaultValue.add(ruleAction.getAdjustment()).doubleValue()),
				new AdjustedQuantity(getDoubleProperty(state).add(adjustment), 1), YPMConstants.YPM_DEFAULT_PRICE);
		if(ruleAction.getPricingRule().distributeAdjustment() && getDistributeAction() != null) {
			AggregatedMultiLineItemSingleUnitFlatDiscountAction distributeAction
					= (AggregatedMultiLineItemSingleUnitFlatDiscountAction)getDistributeAction();
			// Distributes the clamped change, the same amount recorded in the entry's adjusted
			// quantity.
			distributeAction.setAdjustment(nonFlatFeeShippingAdjustment.doubleValue() - dOldVal);
			boolean prevValue = distributeAction.considerForDBRuleTotalAdj();
			// considerForDBRuleTotalAdj is turned off only for this perform call and is restored
			// to its previous value afterwards.
			distributeAction.considerForDBRuleTotalAdj(false);
			distributeAction.perform(state);
			distributeAction.considerForDBRuleTotalAdj(prevValue);
		}
	}
}
