/*
 * Computes a flat cart discount for each target price type: the rule adjustment times the number
 * of applications of the order-total rule, passed through getApplicableDiscount. The result is
 * recorded as an item-level adjustment entry. When a distribute action is set, it is told each
 * price type's amount, and if the pricing rule distributes adjustments it is performed once after
 * the loop.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action.cart;

import java.util.Iterator;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated.AggregatedMultiLineItemSingleUnitFlatDiscountAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.AdjustedQuantity;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

public class CartFlatDiscountAction extends BasePricingAction {
	private static final YFCLogCategory _cat = YFCLogCategory.instance(CartFlatDiscountAction.class);

	public CartFlatDiscountAction(final YPM_Pricing_Rule_Action action) {
		super(action);
	}

	@Override
	public void execute(final YPMRuleEngineState state) {

		Iterator<String> it = getTargetPriceTypeNames(state).iterator();
		while (it.hasNext()) {
			String sPriceTypeName = it.next();
			// A fresh base copy is taken for each price type, so amounts do not pile up across
			// price types and the value after one add is that type's applied amount.
			RuleEngineDoubleProperty orderAdjEntry = getRuleEngineDoubleProperty(state,
					"cart", "orderAdjustment").getBaseCopy();
			double timesToApply = getTimesToApplyForOrderTotalRule(state, getQuantityAdjustmentFilter(),
					sPriceTypeName);

			// Example: adjustment -10.0 applied 3 times gives -30.0, which getApplicableDiscount
			// may then change.
			double desiredAdj = ruleAction.getAdjustment() * timesToApply;
			double applicableAdjustment = getApplicableDiscount(desiredAdj);

			orderAdjEntry.add(applicableAdjustment);
			double dAdjustmentApplied = orderAdjEntry.doubleValue();
			// this is the item level adjustment (just for reference)
			addAdjustmentEntry(state,
					new AdjustedQuantity(getDoubleProperty(state).add(dAdjustmentApplied), timesToApply),
					sPriceTypeName);
			if (getDistributeAction() != null) {
				((AggregatedMultiLineItemSingleUnitFlatDiscountAction) getDistributeAction())
						.setAdjustmentForPriceType(sPriceTypeName, dAdjustmentApplied);
			}
		}
		// This comes after the loop so that every price type's amount is set before perform;
		// considerForDBRuleTotalAdj is switched off only for this call and then restored.
		if (ruleAction.getPricingRule().distributeAdjustment()) {
			if (getDistributeAction() != null) {
				AggregatedMultiLineItemSingleUnitFlatDiscountAction distributeAction = (AggregatedMultiLineItemSingleUnitFlatDiscountAction) getDistributeAction();
				boolean prevValue = distributeAction.considerForDBRuleTotalAdj();
				distributeAction.considerForDBRuleTotalAdj(false);
				distributeAction.perform(state);
				distributeAction.considerForDBRuleTotalAdj(prevValue);
			}

		}
	}
}
