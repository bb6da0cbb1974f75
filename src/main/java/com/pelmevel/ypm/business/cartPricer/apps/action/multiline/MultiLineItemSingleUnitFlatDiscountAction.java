/*
 * For each target price type, getHighestOrLowestLineUnitPrice picks one line, and a child single
 * unit flat action runs on it with this action's shared quantity and discount filters; its
 * adjustment and consumed quantity are then summed into this action.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action.multiline;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.ypm.business.cartPricer.apps.action.ItemSingleUnitFlatDiscountAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

/**
 * Takes the action's flat adjustment off one unit, for each target price type, on the first of
 * its lines (in the order lines are used) that still has quantity.
 */
public class MultiLineItemSingleUnitFlatDiscountAction extends MultiLineBasePricingAction {

	public MultiLineItemSingleUnitFlatDiscountAction(YPM_Pricing_Rule_Action action) {
		super(action);
	}

	@Override
	public void execute(YPMRuleEngineState state) {
		double totalAdj = 0d;
		for (String sPriceTypeName : getTargetPriceTypeNames(state)) {
			Integer index = getHighestOrLowestLineUnitPrice(state, sPriceTypeName);
			// A price type whose lines have no quantity left is skipped and adds nothing.
			if (index == null)
				continue;
			ItemSingleUnitFlatDiscountAction discount = new ItemSingleUnitFlatDiscountAction(index.intValue(),
					ruleAction.getAdjustment().doubleValue(), ruleAction, getQuantityAdjustmentFilter(),
					getDiscountAdjustmentFilter(), getUnitPriceFilter(state, sPriceTypeName), sPriceTypeName);
			addChildAction(discount);
			discount.setQualiferLinesInfo(getQualiferLinesInfo());
			discount.setIsPartOfMultiLineAction(true);
			discount.setQuantityRemainingMap(getQuantityRemainingMap());
			discount.perform(state);
			totalAdj += discount.getAdjustmentToApply();
			setLinePriceTypeConsumedQuantityForThisAction(state, index.toString(), sPriceTypeName, discount.getAdjustedQuantity());
		}
		setAdjustedQuantity(getTotalConsumedQtyForThisAction());
		setAdjustmentToApply(totalAdj);
	}
}
