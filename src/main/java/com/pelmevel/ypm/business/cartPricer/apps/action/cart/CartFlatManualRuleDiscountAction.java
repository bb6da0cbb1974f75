/*
 * Applies a manually entered flat cart discount, or records suggestions when none is entered. A
 * manual adjustment is looked up for the cart under the default price type. If one exists and
 * passes validation, each target price type gets that amount times its application count, recorded
 * and handed to the distribute action as in the flat discount. Otherwise, each price type gets a
 * manual rule suggestion built from the rule's own adjustment and maximum manual adjustment.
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

public class CartFlatManualRuleDiscountAction extends
		BasePricingAction {
	private static final YFCLogCategory _cat = YFCLogCategory
			.instance(CartFlatManualRuleDiscountAction.class);

	public CartFlatManualRuleDiscountAction(YPM_Pricing_Rule_Action action) {
		super(action);
	}

	@Override
	public void execute(YPMRuleEngineState state) {
		// The manual entry is looked up only for YPM_DEFAULT_PRICE, even though both branches loop
		// over every target price type.
		YPMPricedManualRuleAdjustment adjToApply = getManualRuleAdjustmentToApply(
				state, "cart", YPMConstants.YPM_DEFAULT_PRICE);

		if (adjToApply != null
				&& validatePassedManualAdjustment(adjToApply)) {
			Iterator<String> it = getTargetPriceTypeNames(state).iterator();
			while (it.hasNext()) {
				String sPriceTypeName = it.next();
				// A null quantity filter is passed here, where CartFlatDiscountAction passes its
				// quantity adjustment filter.
				double timesToApply = getTimesToApplyForOrderTotalRule(state,
						null, sPriceTypeName);
				// A manual entry with no amount falls back to the rule action's adjustment; a
				// manual -7.0 overrides a rule value of -5.0.
				Double adjustment = adjToApply.getAdjustment() == null ? ruleAction.getAdjustment() :
									adjToApply.getAdjustment();
				setAdjustmentToUse(adjustment);
				RuleEngineDoubleProperty orderAdjEntry = getRuleEngineDoubleProperty(
						state, "cart",
						"orderAdjustment").getBaseCopy();

				// No getApplicableDiscount step is applied: -7.0 applied 2 times adds -14.0 to the
				// base copy.
				orderAdjEntry.add(adjustment * timesToApply);

				double dAdjustmentApplied = orderAdjEntry.doubleValue();
				// this is the item level adjustment (just for reference)
				addAdjustmentEntry(
						state,
						new AdjustedQuantity(getDoubleProperty(state).add(
								dAdjustmentApplied), timesToApply),
						sPriceTypeName);
				if (getDistributeAction() != null) {
					((AggregatedMultiLineItemSingleUnitFlatDiscountAction) getDistributeAction())
							.setAdjustmentForPriceType(sPriceTypeName, dAdjustmentApplied);
				}
			}
			// Runs once after all price types have set their amounts; the
			// considerForDBRuleTotalAdj flag is off only during perform.
			if (ruleAction.getPricingRule().distributeAdjustment()) {
				if (getDistributeAction() != null) {
					AggregatedMultiLineItemSingleUnitFlatDiscountAction distributeAction = (AggregatedMultiLineItemSingleUnitFlatDiscountAction) getDistributeAction();
					boolean prevValue = distributeAction
							.considerForDBRuleTotalAdj();
					distributeAction.considerForDBRuleTotalAdj(false);
					distributeAction.perform(state);
					distributeAction.considerForDBRuleTotalAdj(prevValue);
				}

			}
		}

		else {
			// This base copy serves only as a template; zero() gives a starting point for each
			// value added below.
			RuleEngineDoubleProperty adjValue = getRuleEngineDoubleProperty(
					state, "cart",
					"orderAdjustment").getBaseCopy();
			Iterator<String> it = getTargetPriceTypeNames(state).iterator();
			while (it.hasNext()) {
			    String sPriceTypeName = it.next();
			    double timesToApply = getTimesToApplyForOrderTotalRule(state, null, sPriceTypeName);
	
			    // Example: rule adjustment -4.0 applied 2 times gives a suggestion of -8.0; a null
			    // rule adjustment suggests 0.0. The suggestion's quantity is still 1.0.
			    double adjustment = ruleAction.getAdjustment() == null ?
									 0.0d :
									 adjValue.zero().
									 add(ruleAction.getAdjustment().doubleValue() * timesToApply).doubleValue();
			    addApplicableManualRuleSuggestion(state,
					null, new AdjustedQuantity(getDoubleProperty(state).add(adjustment), 1.0d),
					null, 
					ruleAction.getMaximum_Manual_Adjustment() == null ?
					  null :
					  adjValue.zero().add(ruleAction.getMaximum_Manual_Adjustment()).doubleValue(),
					  sPriceTypeName);
			}
		}
	}
}
