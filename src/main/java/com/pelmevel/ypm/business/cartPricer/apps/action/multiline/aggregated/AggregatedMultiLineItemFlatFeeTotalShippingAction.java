/*
 * Spreads a flat shipping fee over the shipping charges of several order lines. When the lines'
 * combined distribution shipping weight exceeds the fee, the difference becomes a negative
 * adjustment, split across the lines in proportion to each line's shipping charge. The total and
 * remaining adjustment live in a distribution struct that is filled only while it is
 * uninitialized, so later calls reuse it. Each child ItemSingleUnitAbsShippingAction reports what
 * it applied, which lets the struct track what is left for the last line.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.ItemSingleUnitAbsShippingAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.MultiLineBaseItemShippingAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.pricetype.ItemUOMPriceTypePriceStruct;

import java.util.Iterator;

public class AggregatedMultiLineItemFlatFeeTotalShippingAction extends MultiLineBaseItemShippingAction {

	public AggregatedMultiLineItemFlatFeeTotalShippingAction(YPM_Pricing_Rule_Action action) {
		super(action);
	}

	/**
	 * Note the adjustment filter limit is the sum total of all the
	 * ItemSingleUnitAbsShippingAction since each line will check the limit prior
	 * to applying any of the adjustment.
	 */
	@Override
	public void execute(YPMRuleEngineState state) {		
		double dTotalWeightShippingForDistribution = getTotalShippingWeightForDistribution(state);	
		
		// Nothing is applied when the weight is zero or already at or below the flat fee, so
		// neither the adjusted quantity nor the adjustment is set in that case.
		if (dTotalWeightShippingForDistribution != 0 && dTotalWeightShippingForDistribution > ruleAction.getAdjustment()) {
			if (!getItemQtyShipDistStruct().isInitialized()) {
				double dTotalAdj = 0;	
				// The fee minus the total weight is negative: a fee of 10 against 40 of shipping
				// gives -30, before getApplicableDiscount and the property from getDoubleProperty
				// act on it.
				dTotalAdj = getDoubleProperty(state)
				.add(getApplicableDiscount(ruleAction.getAdjustment() - dTotalWeightShippingForDistribution)).doubleValue();
								
				if(YFCDoubleUtils.greaterThanEqualTo(dTotalAdj, 0)){//the adjustment may only reduce shipping
					dTotalAdj = 0;
				}
				
				// The total and the remaining adjustment start at the same value, sized by the
				// count of distribution lines.
				getItemQtyShipDistStruct().initialize(getLineIndicesForDistribution(YPMConstants.YPM_DEFAULT_PRICE).size(), dTotalAdj, dTotalAdj);
			}						
			// The flat fee counts once for the whole group, so the adjusted quantity and the
			// coupon count are both 1.
			setAdjustedQuantity(1);
			updateCouponQuantityCountForItem(state,getActionTargetedItems(state).iterator().next(),1);			
			
			double adjToApply = 0;
			Iterator<ItemUOMPriceTypePriceStruct> iter = getLineIndices(YPMConstants.YPM_DEFAULT_PRICE).iterator();
			while (iter.hasNext()) {
				ItemUOMPriceTypePriceStruct ptpStruct = iter.next();
				String index = ptpStruct.getLineIndex();
				
				BasePricingAction discount = null;
				// The struct, not the iterator, decides which line is last.
				if (!getItemQtyShipDistStruct().isLastLine()) {
					double dLineWeightShipping = this.getNumeric(state, "line[" + index + "]", "ShippingCharge").getProperty().doubleValue();
					
					if(areAllLinesZero())
						dLineWeightShipping = 1;
					
					// With the -30 total, lines charging 30 and 10 out of a weight of 40 give the
					// first line -22.5; if all lines are zero, each line weighs 1.
					double dLineAdjustment = getItemQtyShipDistStruct().getTotalAdj() * dLineWeightShipping / dTotalWeightShippingForDistribution;
					discount = new ItemSingleUnitAbsShippingAction(
							Integer.valueOf(index).intValue(),
							dLineAdjustment, ruleAction, null, null);
				} else {
					// the last line receives whatever is left of the total adjustment
					discount = new ItemSingleUnitAbsShippingAction(
							Integer.valueOf(index).intValue(), getItemQtyShipDistStruct().getRemAdj(), ruleAction, null, null);
				}
				addChildAction(discount);
				discount.setQualiferLinesInfo(this.getQualiferLinesInfo());
				discount.setIsPartOfMultiLineAction(true);
				discount.perform(state);
				// Feeding back what the child actually applied keeps the remainder that is later
				// handed to the last line.
				getItemQtyShipDistStruct().distribute(discount.getAdjustmentToApply());
				adjToApply += discount.getAdjustmentToApply();
			}		
			setAdjustmentToApply(adjToApply);
		}
	}
}
