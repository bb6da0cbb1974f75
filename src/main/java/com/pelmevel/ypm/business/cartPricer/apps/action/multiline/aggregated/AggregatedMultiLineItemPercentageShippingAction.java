/*
 * Applies a percentage discount to shipping charges across several order lines, in one of two
 * modes chosen by isDistributionEnabled. With distribution, the percentage is taken of the lines'
 * total shipping weight and capped by getApplicableDiscount. That single amount is split across
 * the lines in proportion to each line's shipping charge, and the last line takes what is left.
 * Without distribution, each line gets its own ItemPercentageShippingAction, limited by the
 * action's remaining times to apply, and the children's adjustments and quantities are summed.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.ItemPercentageShippingAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.ItemSingleUnitAbsShippingAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.MultiLineBaseItemShippingAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.pricetype.ItemUOMPriceTypePriceStruct;

import java.util.Iterator;

/**
 * This action targets an aggregate list of ItemsUoms. It allows for the
 * application of an adjustment to be taken from the head of the list apply the
 * full adjustment if applicable then proceed to the next item in the list until
 * quantity limits are exceeded or there are no items to process.
 * 
 */
public class AggregatedMultiLineItemPercentageShippingAction extends MultiLineBaseItemShippingAction {

	public AggregatedMultiLineItemPercentageShippingAction(YPM_Pricing_Rule_Action action) {
		super(action);
	}

	@Override
	public void execute(YPMRuleEngineState state) {
		
		if(isDistributionEnabled(state)) {
			// This line index is used only to pick the item whose coupon quantity count is
			// updated.
			Integer index = getHighestOrLowestLineUnitPrice(state, YPMConstants.YPM_DEFAULT_PRICE);
			RuleEngineDoubleProperty totalAdj = getDoubleProperty(state);
			double dTotalWeightShipping = getTotalShippingWeight(state);
			
			// The adjusted quantity is set to the total quantity even when the shipping weight
			// turns out to be zero.
			setAdjustedQuantity(getTotalQuantity());
			if (dTotalWeightShipping != 0) {
				// The rule adjustment is a percent, so 20 on a shipping weight of 50 gives 10
				// before the cap.
				double adjAmount = getApplicableDiscount(ruleAction.getAdjustment() * dTotalWeightShipping * .01);
				ItemUOMStruct oItemStruct = getItemUomStruct(state,index.toString());
				updateCouponQuantityCountForItem(state,oItemStruct,1);
				totalAdj.add(adjAmount);		

				//make copy since we substract below
				double dRemaining = totalAdj.doubleValue();
				// The full aggregate is recorded as this action's adjustment before the children
				// run, rather than summed from them.
				setAdjustmentToApply(dRemaining);
				Iterator<ItemUOMPriceTypePriceStruct> iter = getLineIndices(YPMConstants.YPM_DEFAULT_PRICE).iterator();
				while (iter.hasNext()) {
					ItemUOMPriceTypePriceStruct ptpStruct = iter.next();
					String productIndex = ptpStruct.getLineIndex();
					BasePricingAction discount = null;
					RuleEngineDoubleProperty shippingChargeAdjustment = getRuleEngineDoubleProperty(state, "line[" + productIndex + "]", "shippingChargeAdjustment");
					double dOldVal = shippingChargeAdjustment.doubleValue();
					if (iter.hasNext()) {
						// For lines charging 30 and 20 out of a weight of 50 with a total of 10,
						// the first line gets 6; if all lines are zero, each line weighs 1.
						double dLineWeightShipping = this.getNumeric(state, "line[" + productIndex + "]", "ShippingCharge").getProperty().doubleValue();						
						if(areAllLinesZero())
							dLineWeightShipping = 1;
						
						double dPerLineAdjusment = totalAdj.doubleValue() * dLineWeightShipping / dTotalWeightShipping;	
						discount = new ItemSingleUnitAbsShippingAction(
								new Integer(productIndex).intValue(),
								dPerLineAdjusment,
								ruleAction, null, null);
					} else {
						// The last line takes whatever the earlier lines did not use, so the line
						// amounts add up to the aggregate.
						discount = new ItemSingleUnitAbsShippingAction(
								new Integer(productIndex).intValue(), dRemaining,
								ruleAction, null, null);
					}
					addChildAction(discount);
					discount.setQualiferLinesInfo(this.getQualiferLinesInfo());
					discount.setIsPartOfMultiLineAction(true);
					discount.perform(state);
					// The amount a line used is read as the change in its shippingChargeAdjustment
					// property across perform, rather than from the child's own adjustment.
					dRemaining = dRemaining - (shippingChargeAdjustment.doubleValue() - dOldVal);
				}
			}
			
		} else {

			double totalAdj = 0;

			double adjQty = 0;

			Iterator<ItemUOMPriceTypePriceStruct> iter = getLineIndexIterator(state,YPMConstants.YPM_DEFAULT_PRICE);
			// getTimesToApply is reread on every pass, so the loop ends once it is no longer
			// positive or the lines run out.
			while (iter.hasNext() && YFCDoubleUtils.greaterThan(getTimesToApply(YPMConstants.YPM_DEFAULT_PRICE), 0)) {
				ItemUOMPriceTypePriceStruct ptpStruct = iter.next();
				String productIndex = ptpStruct.getLineIndex();
				Double v = (Double)getString(state, "line[" + productIndex + "]", "quantity").getProperty().getValue();
				// If the number of times to apply this action for this product
				// exceeds the times to apply for this action, reset the times to apply for this action to the current amount
				double dTimesToApply = getTimesToApply(YPMConstants.YPM_DEFAULT_PRICE);
				BasePricingAction discount = null;
				// Times to apply is capped at the line quantity: with 5 left and a line of 3, the
				// child gets 3; with 2 left, it gets 2.
				if (YFCDoubleUtils.greaterThanEqualTo(dTimesToApply,v)) {
					dTimesToApply = v;
				}

				discount = new ItemPercentageShippingAction(Integer
						.valueOf(productIndex).intValue(), ruleAction,
						dTimesToApply, getQuantityAdjustmentFilter(),
						getDiscountAdjustmentFilter(), null);
				addChildAction(discount);
				discount.setQualiferLinesInfo(this.getQualiferLinesInfo());
				discount.setIsPartOfMultiLineAction(true);
				// The child is run through execute here, while the distribution branch calls
				// perform.
				discount.execute(state);
				totalAdj += discount.getAdjustmentToApply();

				adjQty += discount.getAdjustedQuantity();

			}

			// Both totals here come only from what the children reported.
			setAdjustedQuantity(adjQty);
			setAdjustmentToApply(totalAdj);
		}
	}
}
