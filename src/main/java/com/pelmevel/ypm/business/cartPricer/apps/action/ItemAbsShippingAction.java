package com.pelmevel.ypm.business.cartPricer.apps.action;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.ypm.business.cartPricer.api.IDiscountAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.api.IQuantityAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.api.IUnitPriceFilter;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.AdjustedQuantity;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

/**
 * This would be an action that operates against the line and caluculates the
 * applicable discount. After that it checks if the discount can be applied.
 */

public class ItemAbsShippingAction extends BasePricingAction {
	/**
	 * When this filter is null, the shipping charge check is skipped.
	 */
	IUnitPriceFilter						oUnitPriceFilter	= null;
	public ItemAbsShippingAction(int nIndex,
			YPM_Pricing_Rule_Action ruleAction,
			IQuantityAdjustmentFilter oQuantityFilter,
			IDiscountAdjustmentFilter oDiscountFilter, IUnitPriceFilter oUnitPriceFilter) {

		super(nIndex, ruleAction, oQuantityFilter, oDiscountFilter);		
		this.oUnitPriceFilter = oUnitPriceFilter;
	}

	@Override
	public void execute(YPMRuleEngineState state) {
		// This copy of the extended price is only used as the default when the shipping adjustment
		// property does not exist yet.
		RuleEngineDoubleProperty defaultValue = this.getRuleEngineDoubleProperty(state,"extendedPrice").getBaseCopy();
		RuleEngineDoubleProperty quantity = this.getRuleEngineDoubleProperty(state, "quantity");
		RuleEngineDoubleProperty lineShippingCharge = this.getRuleEngineDoubleProperty(state, "line[" + lineId + "]" , "ShippingCharge");  
		AdjustedQuantity adjAmount = getAdjustment(state, quantity, lineShippingCharge);
		
		if(this.isActionAdjustmentApplicable(state,adjAmount.getAdjustment())) {
				RuleEngineDoubleProperty lineShippingChargeAdj = this.getRuleEngineDoubleProperty(state,  "line[" + this.lineId + "]" , "shippingChargeAdjustment",defaultValue);
				lineShippingChargeAdj.add(adjAmount.getAdjustment());

			RuleEngineDoubleProperty dPerUnitAdjustment = lineShippingChargeAdj.getBaseCopy();
			// Divides by the line quantity, so a zero quantity gives an infinite or NaN per-unit
			// value.
			dPerUnitAdjustment.add(adjAmount.getAdjustment() / quantity.doubleValue());
			this.addPerUnitAdjustmentEntry(state, dPerUnitAdjustment.doubleValue(), adjAmount, YPMConstants.YPM_DEFAULT_PRICE);

		}
	}

	/**
	 * This method would now ensure that the quantity is been consumed correctly. <br>
	 * For this it needs the list of all quantity that applies. If there is an adjustment by 
	 * limiting the filter quantity then this method would set the quantity.
	 * 
	 * @param state
	 * @param quantity
	 * @param lineShippingCharge
	 */
	private AdjustedQuantity getAdjustment(YPMRuleEngineState state,RuleEngineDoubleProperty quantity, RuleEngineDoubleProperty lineShippingCharge) {
		// If the filter rejects the shipping charge, this returns an AdjustedQuantity built with
		// the default constructor.
		AdjustedQuantity adjAmount = new AdjustedQuantity();
		if(this.oUnitPriceFilter == null || this.oUnitPriceFilter.canApply(lineShippingCharge
				.doubleValue())){
		Double applicableQty = getApplicableQuantity(state, quantity.doubleValue(),YPMConstants.YPM_DEFAULT_PRICE);
		
		double adj = calculateAdustment(state,applicableQty);
		double maxAdj = getApplicableDiscount(adj);
		// When the discount was capped, the quantity is recomputed from the flat amount, rounding
		// up. For example, a cap of 25 at 10 per unit gives 3.
		if(!YFCDoubleUtils.equals(adj, maxAdj))
			applicableQty = Math.abs(Math.ceil(maxAdj/this.ruleAction.getAdjustment()));	
		
		adjAmount.setAdjustment(this.getDoubleProperty(state).add(maxAdj));
		adjAmount.setAdjustedQuantity(applicableQty);
		
		ItemUOMStruct oItemStruct = this.getItemUomStruct(state);
    	updateCouponQuantityCountForItem(state,oItemStruct,applicableQty);
		}
		return adjAmount;
	}
	
   	private double calculateAdustment(YPMRuleEngineState state, double applicableQuantity) {
		
		// The flat per-unit amount times the quantity, with no cap at the shipping charge.
		return this.ruleAction.getAdjustment()*applicableQuantity;
	}	
}
