/*
 * Applies a manually entered percentage discount to the cart, or records suggestions when no valid
 * entry exists. With a valid entry, the percentage comes from it or falls back to the rule. For
 * each target price type, executeAction turns that percentage into an amount via getBasePrice,
 * adds it to a base copy of "orderAdjustment", records it and may run the distribute action. In
 * the cumulative highest-or-lowest case, a child action is created for each price type. Without a
 * valid entry, each price type gets a suggestion of the available amount and the maximum manual
 * amount.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action.cart;

import java.util.Iterator;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.priced.YPMPricedManualRuleAdjustment;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated.AggregatedMultiLineItemSingleUnitFlatDiscountAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.AdjustedQuantity;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

public class CartPercentageManualRuleDiscountAction extends
		CartTotalBasePricingAction {
	private static final YFCLogCategory _cat = YFCLogCategory
			.instance(CartPercentageManualRuleDiscountAction.class);

	public CartPercentageManualRuleDiscountAction(
			final YPM_Pricing_Rule_Action action) {
		super(action);
	}

	// this method will do the actual percentage discount work
	private static void executeAction(final YPMRuleEngineState state,
			CartPercentageManualRuleDiscountAction action, String sPriceTypeName, Double adjustment) {
		// The percentage is passed in, and index 1 of the result is read as the amount for one
		// application.
		double qtyAndPrice[] = action.getBasePrice(state, action.getDistributeAction(), false, sPriceTypeName,
				adjustment.doubleValue());

		double perApplicationAdj = qtyAndPrice[1];
		RuleEngineDoubleProperty orderAdjustment = action
				.getRuleEngineDoubleProperty(state,
						"cart",
						"orderAdjustment").getBaseCopy();
		// The count stays 1.0 unless the target is the highest or lowest price.
		double timesToApply = 1.0d;
		if (action.isTargetHighestOrLowestPrice()) {
			timesToApply = action.getTimesToApplyForOrderTotalRule(state,
					action.getQuantityAdjustmentFilter(), sPriceTypeName);
		}
		// Unlike CartPercentageDiscountAction, no getApplicableDiscount step is applied; -6.0
		// applied 2 times adds -12.0.
		orderAdjustment.add(perApplicationAdj
				* timesToApply);

		double dAdjustmentApplied = orderAdjustment.doubleValue();
		// The acting action records the application count as its consumed quantity; execute later
		// sets this action's consumed quantity from getAdjustedQuantity, overwriting this value
		// when the acting action is this one.
		action.setConsumedQuantityForPriceType(sPriceTypeName, timesToApply);

		// this is the item level adjustment (just for reference)
		action.addAdjustmentEntry(state, new AdjustedQuantity(
				action.getDoubleProperty(state).add(dAdjustmentApplied),
				timesToApply), sPriceTypeName);
		if (action.getDistributeAction() != null) {
			((AggregatedMultiLineItemSingleUnitFlatDiscountAction) action.getDistributeAction())
					.setAdjustmentForPriceType(sPriceTypeName, dAdjustmentApplied);
		}
		// Runs after the amount for this price type has been handed over; the flag is off only
		// during perform.
		if (action.getRule().distributeAdjustment()) {
			if (action.getDistributeAction() != null) {
				boolean prevValue = action.getDistributeAction()
						.considerForDBRuleTotalAdj();
				action.getDistributeAction().considerForDBRuleTotalAdj(false);
				AggregatedMultiLineItemSingleUnitFlatDiscountAction distributeAction = (AggregatedMultiLineItemSingleUnitFlatDiscountAction) action.getDistributeAction();
				distributeAction.perform(state);
				action.getDistributeAction()
						.considerForDBRuleTotalAdj(prevValue);

			}

		}
	}

	@Override
	public void execute(final YPMRuleEngineState state) {
		// The manual entry is looked up only under YPM_DEFAULT_PRICE, but it applies to every
		// target price type.
		YPMPricedManualRuleAdjustment adjToApply = getManualRuleAdjustmentToApply(
				state, "cart", YPMConstants.YPM_DEFAULT_PRICE);

		if (adjToApply != null && this.validatePassedManualAdjustment(adjToApply)) {
            // A manual entry of 15.0 is used over the rule's 10.0; an entry with no amount falls
            // back to 10.0.
            Double adjustment = (adjToApply.getAdjustment() == null) ? ruleAction.getAdjustment() :
						             adjToApply.getAdjustment();
			setAdjustmentToUse(adjustment);
			CartPercentageManualRuleDiscountAction action = this;
			double totalAdj = 0.0D;
			// Clears children from earlier runs so that only this run's children remain.
			if (state.isCumulativePricingEnabled() && isTargetHighestOrLowestPrice()) {
				this.getChildActions().clear();
			}
			Iterator<String> it = getTargetPriceTypeNames(state).iterator();
			while (it.hasNext()) {
				String sPriceTypeName = it.next();
				if (state.isCumulativePricingEnabled() && isTargetHighestOrLowestPrice()) {
					// The child copies this action's per-price-type application count, filters,
					// distribute action and targeted items.
					action = new CartPercentageManualRuleDiscountAction(this.getRuleAction());
					action.setTimesToApply(this.getTimesToApply(sPriceTypeName));

					action.setQuantityAdjustmentFilter(this.getQuantityAdjustmentFilter());
					action.setDiscountAdjustmentFilter(this.getDiscountAdjustmentFilter());
					action.setReferenceLimitFilter(this.getReferenceLimitFilter());
					action.setDistributeAction(this.getDistributeAction());
					action.addActionTargetedItem(this.getActionTargetedItems(state));
					action.setAddToExistingAdjustmentEntry(this.addToExistingAdjustmentEntry());
					this.addChildAction(action);
				}
				executeAction(state, action, sPriceTypeName, adjustment);
				// The totals come from whichever action ran, child or this.
				this.setConsumedQuantityForPriceType(sPriceTypeName,
						action.getAdjustedQuantity());
				totalAdj += action.getAdjustmentToApply();
			}
			if (state.isCumulativePricingEnabled() && isTargetHighestOrLowestPrice()) {
				this.clearDistributeAction();
			}

			// get(0) needs at least one child action; in the non-cumulative path this method adds
			// none itself.
			this.addActionTargetedItem(this.getChildActions().get(0).getActionTargetedItems(state));
			setAdjustmentToApply(totalAdj);
		}

		else {
			// no valid manual adjustment passed; suggest the applicable one instead
			RuleEngineDoubleProperty adjValue = getRuleEngineDoubleProperty(
					state, "cart",
					"orderAdjustment").getBaseCopy();
			//	Get the target price types and iterate over and get the adjustments for each type.
			Iterator<String> it = getTargetPriceTypeNames(state).iterator();
			while (it.hasNext()) {
				String sPriceTypeName = it.next();
				// A null rule adjustment is passed as 0.0, so getBasePrice still gets a number.
				double qtyAndPrice[] = getBasePrice(state, getDistributeAction(), false,
						sPriceTypeName,
						(null == ruleAction.getAdjustment()) ? 0.0d : ruleAction.getAdjustment().doubleValue());
	
				double perApplicationAdj = qtyAndPrice[1];
				// Index 2 is read as the maximum manual amount for one application.
				double maxManPerApplicationAdj = qtyAndPrice[2];
				// Fixed at 1.0, so the multiplications below leave the amounts unchanged.
				double timesToApply = 1.0d;
				// A null rule adjustment gives a null amount, which the suggestion below turns
				// into 0.0.
				Double dAdjAvail = ruleAction.getAdjustment() == null ? null : adjValue
							.zero().add(perApplicationAdj * timesToApply).doubleValue();
	
				// A maximum manual adjustment is suggested only when the rule defines one;
				// otherwise it is passed as null.
				Double dMaxAdjAvail = ruleAction.getMaximum_Manual_Adjustment() == null ? null : adjValue
							.zero().add(maxManPerApplicationAdj * timesToApply)
							.doubleValue();
				// Each suggestion has a quantity of 1.0 and is recorded for its own price type.
				addApplicableManualRuleSuggestion(state, null, new AdjustedQuantity(
						getDoubleProperty(state).add(
								dAdjAvail == null ? 0.0d : dAdjAvail.doubleValue()), 1.0d), null,
						dMaxAdjAvail, sPriceTypeName);
			}
		}
	}
}
