package com.pelmevel.ypm.business.cartPricer.apps.action.multiline;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.ypm.business.cartPricer.apps.action.ItemFlatDiscountAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

/**
 * Takes the action's amount off each unit of its lines, for each target price type, through one
 * child flat discount per line (an item rule's ABSOLUTE action); see executePerLine.
 */
public class MultiLineItemFlatDiscountAction extends MultiLineBasePricingAction {

	public MultiLineItemFlatDiscountAction(YPM_Pricing_Rule_Action action) {
		super(action);
	}

	@Override
	public void execute(YPMRuleEngineState state) {
		// Each line's child starts with whatever times the earlier lines left. The quantity and
		// discount filters are shared across lines; the unit price filter is made per price type.
		executePerLine(state, (lineIndex, timesLeft, sPriceTypeName) -> new ItemFlatDiscountAction(lineIndex, timesLeft,
				ruleAction, getQuantityAdjustmentFilter(), getDiscountAdjustmentFilter(),
				getUnitPriceFilter(state, sPriceTypeName), sPriceTypeName));
	}
}
