/*
 * Applies a rule's fixed amount to the cart's non-flat-fee shipping adjustment and records it as
 * an adjustment entry. Nothing happens when the shipping charge is zero. The adjustment is clamped
 * so that charge plus adjustment never falls below zero.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action.cart.shipping;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.pricing.YPMPricingCouponLine;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.AdjustedQuantity;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

public class CartShipExternalCouponAction extends BasePricingAction {
	private static final YFCLogCategory _cat = YFCLogCategory.instance(CartShipExternalCouponAction.class);

	YPMPricingCouponLine oCoupon = null;

	public CartShipExternalCouponAction(YPM_Pricing_Rule_Action oDBAction) {
		super(oDBAction);
	}

	@Override
	public void execute(YPMRuleEngineState state) {
		// A base copy of shippingAdjustment serves as the default when the non-flat-fee property
		// is fetched, and later as the basis of the entry amount.
		RuleEngineDoubleProperty defaultValue = getRuleEngineDoubleProperty(state, "cart",
				"shippingAdjustment").getBaseCopy();
		RuleEngineDoubleProperty nonFlatFeeShippingAdjustment = getRuleEngineDoubleProperty(state,
				"cart", "nonFlatFeeShippingChargeAdjustment", defaultValue);
		RuleEngineDoubleProperty shippingCharge = getRuleEngineDoubleProperty(state, "cart",
				"ShippingCharge");
		if (YFCCommon.equals(shippingCharge.doubleValue(), 0.0)) {
			return;
		}
		
		double dOldVal = nonFlatFeeShippingAdjustment.doubleValue();
		nonFlatFeeShippingAdjustment.add(ruleAction.getAdjustment());
		double dFinalValue = shippingCharge.doubleValue() + nonFlatFeeShippingAdjustment.doubleValue(); 
		if (YFCDoubleUtils.lessThan(dFinalValue, 0)) {
			// Example: a charge of 8, a prior adjustment of -3 and a rule amount of -10 give -13
			// and a final value of -5. So 5 is added back, leaving -8 and an applied change of -5.
			nonFlatFeeShippingAdjustment.add(-1 * dFinalValue);
		}
		double adjustment = nonFlatFeeShippingAdjustment.doubleValue() - dOldVal;
		
		// The entry amount is the default plus the unclamped rule amount, while the adjusted
		// quantity carries the clamped change.
		addAdjustmentEntry(state, Double.valueOf(defaultValue.add(ruleAction.getAdjustment()).doubleValue()),
				new AdjustedQuantity(getDoubleProperty(state).add(adjustment), 1), YPMConstants.YPM_DEFAULT_PRICE);
	}
}
