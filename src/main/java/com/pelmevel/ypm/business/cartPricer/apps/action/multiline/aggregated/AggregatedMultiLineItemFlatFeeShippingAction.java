package com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.ItemSingleUnitAbsShippingAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.MultiLineBaseItemShippingAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.pricetype.ItemUOMPriceTypePriceStruct;

import java.util.Iterator;

/**
 * AggregatedMultiLineItemFlatFeeShippingAction<br>
 * 
 * Allows for creating ItemSingleUnitAbsShippingAction at the line level of the
 * aggregated multi line condition. Since the ItemSingleUnitAbsShippingAction
 * checks the adjustment filters the AggregatedMultiLineItemFlatFeeShippingAction
 * list should have no filters as this will be transfered to its children.
 */
public class AggregatedMultiLineItemFlatFeeShippingAction extends MultiLineBaseItemShippingAction {

	public AggregatedMultiLineItemFlatFeeShippingAction(YPM_Pricing_Rule_Action action) {
		super(action);
	}

	/**
	 * Note the adjustment filter limit is the sum total of all the
	 * ItemSingleUnitAbsShippingAction since each line will check the limit prior
	 * to applying any of the adjustment.
	 */
	@Override
	public void execute(YPMRuleEngineState state) {		
		// With distribution, one aggregate adjustment is computed over all lines and then split
		// across them; without it, each line gets its own child action and the totals are summed.
		if (isDistributionEnabled(state)) {			
			double dTotalWeightShipping = getTotalShippingWeight(state);
			if (dTotalWeightShipping != 0) {
				RuleEngineDoubleProperty totalAdj = getDoubleProperty(state);
				
				double applicableQty = getApplicableQuantity(state,getTotalQuantity(),YPMConstants.YPM_DEFAULT_PRICE);				
				//the idea is to make sure we don't have a greater remaining than the shipping for the whole itemUOM because
				//we can't add all the adjustments back up to total shipping. must offset the adjustment by the adjusted quantity
				//there can never be more shipping subtracted than applied to that itemUOM..   				
				double dAdjAmount = ruleAction.getAdjustment() * applicableQty - dTotalWeightShipping * (applicableQty/getTotalQuantity());
				// A zero or positive result would raise shipping, so it is clamped to no
				// adjustment.
				if(YFCDoubleUtils.greaterThanEqualTo(dAdjAmount, 0))//the adjustment may only reduce shipping
					dAdjAmount = 0;
				
				dAdjAmount = getApplicableDiscount(dAdjAmount);
				totalAdj.add(dAdjAmount);
				setAdjustmentToApply(dAdjAmount);
				setAdjustedQuantity(applicableQty);
				// The coupon count is charged once, against the first targeted item, for the whole
				// aggregate quantity.
				updateCouponQuantityCountForItem(state,getActionTargetedItems(state).iterator().next(),applicableQty);		
				
				//make copy since we substract below
				double dRemaining = totalAdj.doubleValue();
				Iterator<ItemUOMPriceTypePriceStruct> iter = getLineIndices(YPMConstants.YPM_DEFAULT_PRICE).iterator();
				while (iter.hasNext()) {
					ItemUOMPriceTypePriceStruct ptpStruct = iter.next();
					String index = ptpStruct.getLineIndex();
					BasePricingAction discount = null;
					// Every line but the last gets a share weighted by its shipping charge; the
					// last gets the remainder so the parts add up to the total.
					if (iter.hasNext()) {
						double dLineWeightShipping = this.getNumeric(state, "line[" + index + "]", "ShippingCharge").getProperty().doubleValue();
						
						// When all lines are zero the weights fall back to 1 per line; this relies
						// on the total weight then being the line count.
						if(areAllLinesZero())
							dLineWeightShipping = 1;
						
						double dLineAdjustment = totalAdj.doubleValue() * dLineWeightShipping / dTotalWeightShipping;
						discount = new ItemSingleUnitAbsShippingAction(
								Integer.valueOf(index).intValue(),
								dLineAdjustment, ruleAction, null, null);
					} else {
						discount = new ItemSingleUnitAbsShippingAction(
								Integer.valueOf(index).intValue(), dRemaining,
								ruleAction, null, null);
					}
					addChildAction(discount);
					discount.setQualiferLinesInfo(this.getQualiferLinesInfo());
					discount.setIsPartOfMultiLineAction(true);
					// The child may apply less than it was given (filters or limits), so the
					// remainder is reduced by the applied amount, not the requested one.
					discount.perform(state);
					dRemaining = dRemaining - discount.getAdjustmentToApply();
				}	
	
			}			
		} else {
			double adjTotal = 0, adjQty = 0, lineQuantity, lineShippingCharge;
			for (ItemUOMPriceTypePriceStruct ptpStruct : getLineIndices(YPMConstants.YPM_DEFAULT_PRICE)) {
				String index = ptpStruct.getLineIndex();
				lineQuantity = getNumeric(state, "line[" + index + "]", "quantity").getProperty().doubleValue();
				lineShippingCharge = getRuleEngineDoubleProperty(state, "line[" + index + "]", "ShippingCharge").doubleValue();		
								
				double applicableQty = getApplicableQuantity(state,lineQuantity,YPMConstants.YPM_DEFAULT_PRICE);				
				//the idea is to make sure we don't have a greater remaining than the shipping for the whole itemUOM because
				//we can't add all the adjustments back up to total shipping. must offset the adjustment by the adjusted quantity
				//there can never be more shipping subtracted than applied to that itemUOM..   				
				double dLineAdjust = ruleAction.getAdjustment() * applicableQty - lineShippingCharge * (applicableQty/lineQuantity);
				if(YFCDoubleUtils.greaterThanEqualTo(dLineAdjust, 0))
					dLineAdjust = 0;
				
				RuleEngineDoubleProperty lineAdjust = getDoubleProperty(state).add(dLineAdjust);

				// In this branch each child receives the discount filter itself, unlike the
				// distribution branch, which passes null.
				BasePricingAction discount = new ItemSingleUnitAbsShippingAction(Integer.valueOf(index).intValue(), lineAdjust.doubleValue(), ruleAction, null, getDiscountAdjustmentFilter());
				this.addChildAction(discount);
				discount.setQualiferLinesInfo(this.getQualiferLinesInfo());
				discount.setIsPartOfMultiLineAction(true);
				discount.perform(state);
				adjTotal += discount.getAdjustmentToApply();
				adjQty += discount.getAdjustedQuantity();
			}
			setAdjustmentToApply(adjTotal);
			setAdjustedQuantity(adjQty);
			updateCouponQuantityCountForItem(state,getActionTargetedItems(state).iterator().next(),adjQty);			
		}
	}
}
