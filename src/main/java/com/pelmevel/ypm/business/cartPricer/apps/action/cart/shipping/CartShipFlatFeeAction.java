/*
 * Applies a flat shipping fee to the cart by turning the cart's ShippingCharge into a fixed
 * amount. The rule is skipped when the current charge is already below the fee. Otherwise the
 * adjustment needed to reach the fee is worked out from the last stored flat-fee adjustment. That
 * value is stored back in the cart state and recorded as a default-price adjustment entry. When
 * the rule distributes its adjustment, the same amount is also spread over the lines through the
 * distribute action.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action.cart.shipping;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated.AggregatedMultiLineItemSingleUnitFlatDiscountAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.AdjustedQuantity;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

public class CartShipFlatFeeAction extends BasePricingAction {

	private final static YFCLogCategory _cat = YFCLogCategory.instance(CartShipFlatFeeAction.class);
	
	public CartShipFlatFeeAction(YPM_Pricing_Rule_Action action) {
		super(action);
	}

	public void execute(YPMRuleEngineState state) {
		RuleEngineDoubleProperty shippingCharge 
			= getRuleEngineDoubleProperty(state, "cart", "ShippingCharge");
		if (YFCDoubleUtils.lessThan(shippingCharge.doubleValue(), ruleAction.getAdjustment())) {
			// the shipping charge is less that the flat fee adjustment amount
			if (_cat.isVerboseEnabled()) {
				_cat.verbose("Shipping Charge is less than the flat fee adjustment, sc: "
						+ shippingCharge.doubleValue() + " ff: " + ruleAction.getAdjustment());
			}
			// Marks the rule as not applied and returns before any adjustment entry is added or
			// the flat-fee property is touched.
			setActionExecutionStatus("YPM_RULE_NOT_APPLIED", null, true);
			return;
		}
		
		// Fallback value for flatFeeShippingChargeAdjustment, used by the lookup below: the base
		// of orderAdjustment with Double.MAX_VALUE added.
		RuleEngineDoubleProperty defaultValue 
			= getRuleEngineDoubleProperty(state, "cart", "orderAdjustment").getBaseCopy();
		defaultValue.add(Double.valueOf(Double.MAX_VALUE));
		
		RuleEngineDoubleProperty flatFeeShippingAdjustment 
			= getRuleEngineDoubleProperty(state, "cart", "flatFeeShippingChargeAdjustment",
					defaultValue);
		if (_cat.isVerboseEnabled()) {
			_cat.verbose("Last applied flat fee shipping adjustment value is : "
					+ flatFeeShippingAdjustment.doubleValue());
		}
		
		if (_cat.isVerboseEnabled()) {
			_cat.verbose("New flat fee shipping adjustment value is : " + ruleAction.getAdjustment());
		}
		// The new adjustment is fee − (previous flat-fee adjustment + shipping charge). For
		// example, with a previous value of −12, a charge of 20 and a fee of 5, it is 5 − 8 = −3.
		double dAdjustment = flatFeeShippingAdjustment.getBaseCopy()
					.add(shippingCharge)
					.multiply(Double.valueOf(-1))
					.add(ruleAction.getAdjustment())
					.doubleValue();
		
		// Replaces the stored value instead of adding to it, so the property always holds the
		// latest flat-fee adjustment.
		flatFeeShippingAdjustment.zero()
			.add(Double.valueOf(dAdjustment));
		
		addAdjustmentEntry(state, 
				Double.valueOf(dAdjustment),
				new AdjustedQuantity(
					getDoubleProperty(state).add(Double.valueOf(dAdjustment)),
					1.0),
				YPMConstants.YPM_DEFAULT_PRICE);
		
		if (ruleAction.getPricingRule().distributeAdjustment()
				&& (getDistributeAction() != null)) {
			AggregatedMultiLineItemSingleUnitFlatDiscountAction distributeAction
				= (AggregatedMultiLineItemSingleUnitFlatDiscountAction)getDistributeAction();
			// The distribute action's flag is switched off only while it runs and is then
			// restored, so later uses of that action see the flag as it was.
			distributeAction.setAdjustment(dAdjustment);
			boolean prevValue = distributeAction.considerForDBRuleTotalAdj();
			distributeAction.considerForDBRuleTotalAdj(false);
			distributeAction.perform(state);
			distributeAction.considerForDBRuleTotalAdj(prevValue);
		}
	}
}
