/*
 * Prices a free-gift cart rule by having an AggregatedMultiLineFreeGiftDiscountAction work out the
 * discount. The distribute action runs with this action's discount filter, and the amount it ends
 * up with is added to the cart's "orderAdjustment". That amount is then recorded once, as an
 * adjustment entry under the default price type.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action.cart;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated.AggregatedMultiLineFreeGiftDiscountAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.AdjustedQuantity;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

public class CartFreeGiftDiscountAction extends CartTotalBasePricingAction {
	private static final YFCLogCategory _cat = YFCLogCategory
			.instance(CartFreeGiftDiscountAction.class);

	public CartFreeGiftDiscountAction(final YPM_Pricing_Rule_Action action) {
		super(action);

	}

	@Override
	public void execute(final YPMRuleEngineState state) {
		// The returned value is discarded, so only the side effects of this call matter here.
		getBasePrice(state, getDistributeAction(), true,
				YPMConstants.YPM_DEFAULT_PRICE, 0.0d);

		// The quantity is 1.0 unless the target is the highest or lowest price.
		double timesToApply = 1.0d;

		if (isTargetHighestOrLowestPrice()) {
			timesToApply = getTimesToApplyForOrderTotalRule(state,
					getQuantityAdjustmentFilter(), YPMConstants.YPM_DEFAULT_PRICE);

		}
		// The distribute action must be set and of this type, or the cast or the next call fails.
		AggregatedMultiLineFreeGiftDiscountAction distributeAction = (AggregatedMultiLineFreeGiftDiscountAction) getDistributeAction();
		distributeAction.setDiscountAdjustmentFilter(getDiscountAdjustmentFilter());
		
		// The flag is switched off only while the distribute action performs, then restored to its
		// earlier value.
		boolean prevValue = distributeAction.considerForDBRuleTotalAdj();
		distributeAction.considerForDBRuleTotalAdj(false);
		distributeAction.perform(state);
		distributeAction.considerForDBRuleTotalAdj(prevValue);
		

		double adjustmentDistributed = distributeAction
				.getAdjustmentToApply();

		RuleEngineDoubleProperty orderAdjustment = getRuleEngineDoubleProperty(
				state, "cart",
				"orderAdjustment");
		// The property is updated directly, not through a base copy, so this amount joins the
		// cart's running order adjustment.
		orderAdjustment.add(adjustmentDistributed);

		addAdjustmentEntry(state, new AdjustedQuantity(
				getDoubleProperty(state).add(adjustmentDistributed),
				timesToApply), YPMConstants.YPM_DEFAULT_PRICE, false);
	}

	/**
	 * Does nothing for this action.
	 */
	public void executeRemainder(final YPMRuleEngineState state) {

	}
}
