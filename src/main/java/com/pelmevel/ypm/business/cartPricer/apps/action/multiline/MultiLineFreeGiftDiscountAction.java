/*
 * Applies a free-gift discount across several lines by running one FreeGiftDiscountAction per
 * default-price line, in list order. All child actions share this action's remainder struct and
 * qualifier-line info. After each line the remaining free-gift quantity is reduced by what that
 * line consumed, so later lines only get what is left: with 3 gifts left and a first line that
 * consumes 2, the next line can take 1. The children's adjustments are summed into this action's
 * adjustment.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action.multiline;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.ypm.business.cartPricer.apps.action.FreeGiftDiscountAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.pricetype.ItemUOMPriceTypePriceStruct;

import java.util.Iterator;

public class MultiLineFreeGiftDiscountAction 
	extends MultiLineBasePricingAction {

	public MultiLineFreeGiftDiscountAction(YPM_Pricing_Rule_Action action) {
		super(action);
	}
	
	public void execute(YPMRuleEngineState state) {
		double totalAdj = 0.0;
		Iterator<ItemUOMPriceTypePriceStruct> iter 
			= getLineIndices(YPMConstants.YPM_DEFAULT_PRICE).iterator();
		
		while (iter.hasNext()) {
			ItemUOMPriceTypePriceStruct ptpStruct = iter.next();
			String productIndex = ptpStruct.getLineIndex();
			FreeGiftDiscountAction discount 
				= new FreeGiftDiscountAction(Integer.valueOf(productIndex), 
						ruleAction, getQuantityAdjustmentFilter(),
						getDiscountAdjustmentFilter(), 
						getUnitPriceFilter(state, YPMConstants.YPM_DEFAULT_PRICE));
			// The child is registered before it is performed.
			addChildAction(discount);
			discount.setRemainderStruct(getRemainderStruct());
			discount.setIsPartOfMultiLineAction(true);
			discount.setQualiferLinesInfo(getQualiferLinesInfo());
			discount.perform(state);
			// The decrement happens right after each child runs, so the next child sees the
			// reduced remainder.
			getRemainderStruct().decrementRemainingFreeGiftQty(discount.getQuantityConsumed());
			totalAdj += discount.getAdjustmentToApply();
		}
		if (!YFCCommon.equals(totalAdj, 0.0)) {
			// if there is an adjustment then mark the rule as having
			// executed an action
			getRemainderStruct().setRuleHasExecutedAction(true);
		}
		// Becomes 0.0 when there are no lines or no child produced an adjustment.
		setAdjustmentToApply(totalAdj);
	}
}
