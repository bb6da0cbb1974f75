package com.pelmevel.ypm.business.cartPricer.apps.action.multiline;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.ypm.business.cartPricer.apps.action.ItemFlatDiscountAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.pricetype.ItemUOMPriceTypePriceStruct;

import java.util.Iterator;

/**
 * Takes the action's amount off each unit of its lines, for each target price type, through one
 * child flat discount per line (an item rule's ABSOLUTE action). The lines are used in order and
 * share the action's times to apply, quantity and discount filters, so the limits span all the
 * lines.
 */
public class MultiLineItemFlatDiscountAction extends MultiLineBasePricingAction {

	public MultiLineItemFlatDiscountAction(YPM_Pricing_Rule_Action action) {
		super(action);
	}

	@Override
	public void execute(YPMRuleEngineState state) {
		double totalAdj = 0d;
		for (String sPriceTypeName : getTargetPriceTypeNames(state)) {
			double timesLeft = getTimesToApply(sPriceTypeName);
			for (Iterator<ItemUOMPriceTypePriceStruct> it = getLineIndexIterator(state, sPriceTypeName); it.hasNext()
					&& YFCDoubleUtils.greaterThan(timesLeft, 0d);) {
				String sLineIndex = it.next().getLineIndex();
				ItemFlatDiscountAction discount = new ItemFlatDiscountAction(Integer.parseInt(sLineIndex), timesLeft, ruleAction,
						getQuantityAdjustmentFilter(), getDiscountAdjustmentFilter(), getUnitPriceFilter(state, sPriceTypeName),
						sPriceTypeName);
				addChildAction(discount);
				discount.setQualiferLinesInfo(getQualiferLinesInfo());
				discount.setAddToExistingAdjustmentEntry(addToExistingAdjustmentEntry());
				discount.setIsPartOfMultiLineAction(true);
				discount.setQuantityRemainingMap(getQuantityRemainingMap());
				discount.perform(state);
				totalAdj += discount.getAdjustmentToApply();
				timesLeft -= discount.getAdjustedQuantity();
				if (YFCDoubleUtils.greaterThan(discount.getAdjustedQuantity(), 0d))
					setLinePriceTypeConsumedQuantityForThisAction(state, sLineIndex, sPriceTypeName, discount.getAdjustedQuantity());
			}
		}
		setAdjustedQuantity(getTotalConsumedQtyForThisAction());
		setAdjustmentToApply(totalAdj);
	}
}
