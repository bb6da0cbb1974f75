/*
 * Applies a percentage cart discount for each target price type through the static executeAction.
 * That method turns the rule percentage into an amount via getBasePrice, scales it, limits it,
 * records it and may run the distribute action. When cumulative pricing is on and the target is
 * the highest or lowest price, each price type gets its own child action copied from this one.
 * This action then sums the children's amounts and clears its distribute action.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action.cart;

import java.util.Iterator;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated.AggregatedMultiLineItemSingleUnitFlatDiscountAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.AdjustedQuantity;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

public class CartPercentageDiscountAction extends
		CartTotalBasePricingAction {
	private static final YFCLogCategory _cat = YFCLogCategory
			.instance(CartPercentageDiscountAction.class);

	public CartPercentageDiscountAction(final YPM_Pricing_Rule_Action action) {
		super(action);
	}

	// this method will do the actual percentage discount work
	private static void executeAction(final YPMRuleEngineState state,
			CartPercentageDiscountAction action, String sPriceTypeName) {
		// Index 1 of the returned array is read as the amount for a single application of the
		// percentage.
		double qtyAndPrice[] = action.getBasePrice(state, action.getDistributeAction(), false,
				sPriceTypeName,
				action.getRuleAction().getAdjustment().doubleValue());

		double perApplicationAdj = qtyAndPrice[1];
		double timesToApply = 1.0d;
		if (action.isTargetHighestOrLowestPrice()) {
			timesToApply = action.getTimesToApplyForOrderTotalRule(state,
					action.getQuantityAdjustmentFilter(), sPriceTypeName);
		}
		// Example: -12.5 per application applied 2 times gives -25.0 before getApplicableDiscount.
		double adj = perApplicationAdj * timesToApply;

		double dAdjustmentApplied = action.getApplicableDiscount(adj);

		// this is the item level adjustment (just for reference)
		action.addAdjustmentEntry(state, new AdjustedQuantity(action
				.getDoubleProperty(state).add(dAdjustmentApplied), timesToApply),
				sPriceTypeName);
		if (action.getDistributeAction() != null) {
			((AggregatedMultiLineItemSingleUnitFlatDiscountAction) action.getDistributeAction())
					.setAdjustmentForPriceType(sPriceTypeName, dAdjustmentApplied);
		}
		if (action.getRule().distributeAdjustment()) {
			if (action.getDistributeAction() != null) {
				boolean prevValue = action.getDistributeAction()
						.considerForDBRuleTotalAdj();
				action.getDistributeAction().considerForDBRuleTotalAdj(false);
				action.getDistributeAction().perform(state);
				action.getDistributeAction()
						.considerForDBRuleTotalAdj(prevValue);
			}

		}
	}

	@Override
	public void execute(final YPMRuleEngineState state) {
		// This starts as this action itself and is replaced per price type only in the cumulative
		// highest-or-lowest case.
		CartPercentageDiscountAction action = this;
		double totalAdj = 0.0D;

		if (state.isCumulativePricingEnabled() && isTargetHighestOrLowestPrice()) {
			// Clearing first keeps children from an earlier execute from piling up alongside the
			// new ones.
			this.getChildActions().clear();
		}
		Iterator<String> it = getTargetPriceTypeNames(state).iterator();
		while (it.hasNext()) {
			String sPriceTypeName = it.next();

			if (state.isCumulativePricingEnabled() && isTargetHighestOrLowestPrice()) {
				// The child gets this action's application count for the price type, its filters,
				// its distribute action and its targeted items, so executeAction sees the same
				// setup.
				action = new CartPercentageDiscountAction(this.getRuleAction());
				action.setTimesToApply(this.getTimesToApply(sPriceTypeName));

				action.setQuantityAdjustmentFilter(this.getQuantityAdjustmentFilter());
				action.setDiscountAdjustmentFilter(this.getDiscountAdjustmentFilter());
				action.setReferenceLimitFilter(this.getReferenceLimitFilter());
				action.setDistributeAction(this.getDistributeAction());
				action.addActionTargetedItem(this.getActionTargetedItems(state));
				action.setAddToExistingAdjustmentEntry(this.addToExistingAdjustmentEntry());
				this.addChildAction(action);
			}
			executeAction(state, action, sPriceTypeName);
			// The consumed quantity and the running total come from whichever action just ran,
			// child or this.
			setConsumedQuantityForPriceType(sPriceTypeName,
					action.getAdjustedQuantity());
			totalAdj += action.getAdjustmentToApply();
		}
		if (state.isCumulativePricingEnabled() && isTargetHighestOrLowestPrice()) {
			// Once the children have used the shared distribute action, this action drops its own.
			this.clearDistributeAction();
		}

		// get(0) needs at least one child action; in the non-cumulative path this method adds none
		// itself.
		this.addActionTargetedItem(this.getChildActions().get(0).getActionTargetedItems(state));
		setAdjustmentToApply(totalAdj);
		
	}

}
