package com.pelmevel.ypm.business.cartPricer.apps.action.multiline;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.ypm.business.cartPricer.apps.action.ItemPercentageDiscountAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

/**
 * Applies the action's percentage to each of its lines, for each target price type, through one
 * child percentage discount per line; see executePerLine.
 */
public class MultiLineItemPercentageDiscountAction extends MultiLineBasePricingAction {

	public MultiLineItemPercentageDiscountAction(YPM_Pricing_Rule_Action action) {
		super(action);
	}

	@Override
	public void execute(YPMRuleEngineState state) {
		executePerLine(state, (lineIndex, timesLeft, sPriceTypeName) -> {
			ItemPercentageDiscountAction discount = new ItemPercentageDiscountAction(lineIndex, ruleAction, timesLeft,
					getQuantityAdjustmentFilter(), getDiscountAdjustmentFilter(), getUnitPriceFilter(state, sPriceTypeName),
					sPriceTypeName);
			// Every child gets the action's nth-item settings, worked out per price type, so each
			// line follows the same nth-item rule.
			discount.setNthItemStruct(getNthItemStruct());
			discount.useNthItem(useNthItem(state, sPriceTypeName));
			return discount;
		});
	}
}
