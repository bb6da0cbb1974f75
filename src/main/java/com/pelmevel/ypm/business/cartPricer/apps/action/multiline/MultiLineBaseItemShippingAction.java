/*
 * Abstract base for multi-line shipping actions. It adds two helpers that total the per-line
 * ShippingCharge over the lines registered for the default price type. One helper covers all
 * registered lines, the other only the lines set for distribution. Both give 0 when no line is
 * registered. For example, lines charged 5 and 7.5 give 12.5.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action.multiline;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.pricetype.ItemUOMPriceTypePriceStruct;

import java.util.Iterator;

public abstract class MultiLineBaseItemShippingAction extends MultiLineBasePricingAction {

	public MultiLineBaseItemShippingAction(YPM_Pricing_Rule_Action action) {
		super(action);
	}
	
	protected double getTotalShippingWeight(YPMRuleEngineState state) {
		// sums the shipping charges of the lines of the default price type
		double totalShippingWeight = 0;
		Iterator<ItemUOMPriceTypePriceStruct> iter 
			= getLineIndices(YPMConstants.YPM_DEFAULT_PRICE).iterator();
		
		while (iter.hasNext()) {
			ItemUOMPriceTypePriceStruct ptpStruct = iter.next();
			String productIndex = ptpStruct.getLineIndex();
			
			// Each line's charge is read from its "line[index]" path in the rule engine state.
			totalShippingWeight += getNumeric(state, 
					"line[" + productIndex + "]", "ShippingCharge").getProperty().doubleValue();
		}
		return totalShippingWeight;
	}
	
	/**
	 * Same summation as getTotalShippingWeight, but over getLineIndicesForDistribution, so the two
	 * totals can differ when not every line takes part in the distribution.
	 */
	protected double getTotalShippingWeightForDistribution(YPMRuleEngineState state) {
		// sums the shipping charges of the distribution lines of the default price type
		double totalShippingWeightForDist = 0;
		Iterator<ItemUOMPriceTypePriceStruct> iter 
			= getLineIndicesForDistribution(YPMConstants.YPM_DEFAULT_PRICE).iterator();
		while (iter.hasNext()) {
			ItemUOMPriceTypePriceStruct ptpStruct = iter.next();
			String productIndex = ptpStruct.getLineIndex();
			totalShippingWeightForDist += getNumeric(state, 
					"line[" + productIndex + "]", "ShippingCharge").getProperty().doubleValue();
		}
		return totalShippingWeightForDist;
	}

}
