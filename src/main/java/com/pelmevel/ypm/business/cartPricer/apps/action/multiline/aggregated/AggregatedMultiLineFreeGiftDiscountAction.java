package com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated;

import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.ypm.business.cartPricer.apps.action.FreeGiftDiscountAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.pricetype.ItemUOMPriceTypePriceStruct;

/**
 * The distribute action of an order-total free gift rule: created without a rule action (the tier
 * action hands over its own when it adopts this one), it gets the rule's eligible lines and then
 * gives the free gift discount line by line from the shared remainder struct, as
 * MultiLineFreeGiftDiscountAction does. It is a single unit flat discount action because the order
 * total actions (CartTotalBasePricingAction) take their distribute action as one.
 */
public class AggregatedMultiLineFreeGiftDiscountAction extends AggregatedMultiLineItemSingleUnitFlatDiscountAction {

	public AggregatedMultiLineFreeGiftDiscountAction() {
		super();
	}

	@Override
	public void execute(YPMRuleEngineState state) {
		double totalAdj = 0.0;
		// Only default price lines get the free gift.
		for (ItemUOMPriceTypePriceStruct ptpStruct : getLineIndices(YPMConstants.YPM_DEFAULT_PRICE)) {
			// Line indices must be numeric strings; Integer.valueOf throws otherwise.
			FreeGiftDiscountAction discount = new FreeGiftDiscountAction(Integer.valueOf(ptpStruct.getLineIndex()), ruleAction,
					getQuantityAdjustmentFilter(), getDiscountAdjustmentFilter(), getUnitPriceFilter(state, YPMConstants.YPM_DEFAULT_PRICE));
			addChildAction(discount);
			// All children share one remainder struct, so the gift quantity spans every line.
			discount.setRemainderStruct(getRemainderStruct());
			discount.setIsPartOfMultiLineAction(true);
			discount.setQualiferLinesInfo(getQualiferLinesInfo());
			discount.perform(state);
			// Lowered after each line so the next child sees what is left. An unlimited remainder
			// (-1) stays unlimited.
			getRemainderStruct().decrementRemainingFreeGiftQty(discount.getQuantityConsumed());
			totalAdj += discount.getAdjustmentToApply();
		}
		// The rule counts as executed only when some adjustment was actually given.
		if (!YFCCommon.equals(totalAdj, 0.0)) {
			getRemainderStruct().setRuleHasExecutedAction(true);
		}
		setAdjustmentToApply(totalAdj);
	}
}
