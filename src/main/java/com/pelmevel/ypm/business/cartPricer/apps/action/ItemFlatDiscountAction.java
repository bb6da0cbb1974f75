package com.pelmevel.ypm.business.cartPricer.apps.action;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.ypm.business.cartPricer.api.IDiscountAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.api.IQuantityAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.api.IUnitPriceFilter;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.apps.action.priceType.BasePriceTypePricingAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.AdjustedQuantity;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.pricetype.YPMPriceTypeUtils;
import com.pelmevel.ysc.util.YSCDoubleUtils;

/**
 * This class implements the functionality required for a price type to be
 * applied against the line item.
 */
public class ItemFlatDiscountAction extends BasePriceTypePricingAction {

	private final IUnitPriceFilter	oUnitPriceFilter;
	
	/**
	 * Limits how many units the discount may cover; Double.MAX_VALUE means no limit beyond the
	 * line quantity.
	 */
	private final double dTimesToApply;
	
	public ItemFlatDiscountAction(int nIndex,
			YPM_Pricing_Rule_Action ruleAction,
			IQuantityAdjustmentFilter oQuantityFilter,
			IDiscountAdjustmentFilter oDiscountFilter, IUnitPriceFilter oUnitPriceFilter,  String sPriceTypeName) {

		super(nIndex, ruleAction, oQuantityFilter, oDiscountFilter,sPriceTypeName);
		dTimesToApply = Double.MAX_VALUE;
		this.oUnitPriceFilter = oUnitPriceFilter;
	}
	
	public ItemFlatDiscountAction(int nIndex,double timesToApply,
			YPM_Pricing_Rule_Action ruleAction,
			IQuantityAdjustmentFilter oQuantityFilter,
			IDiscountAdjustmentFilter oDiscountFilter, IUnitPriceFilter oUnitPriceFilter,  String sPriceTypeName) {

		super(nIndex, ruleAction, oQuantityFilter, oDiscountFilter,sPriceTypeName);
		dTimesToApply =timesToApply ;
		this.oUnitPriceFilter = oUnitPriceFilter;
	}

	@Override
	public void execute(YPMRuleEngineState state) {  
		
		//get the unit price from the price type filter
		RuleEngineDoubleProperty unitWeight = YPMPriceTypeUtils.getUnitWeight(state, m_itemName, Integer.toString(lineId), priceTypeName,null);
		AdjustedQuantity adjAmount = getAdjustment(state, unitWeight);

		if(this.isActionAdjustmentApplicable(state,adjAmount.getAdjustment())) {
				
			RuleEngineDoubleProperty dPerUnitAdjustment = this.getDoubleProperty(state);
			// The per-unit entry uses the same amount capped at the unit price as the total.
			dPerUnitAdjustment.add(this.calculateAdustment(state, unitWeight, 1));
			this.addPerUnitAdjustmentEntry(state, dPerUnitAdjustment.doubleValue(), adjAmount, this.priceTypeName);

		}
	}

	/**
	 * This method would now ensure that the quantity is been consumed
	 * correctly. <br>
	 * For this it needs the list of all quantity that applies. If there is an
	 * adjustment by limiting the filter quantity then this method would set the
	 * quantity.
	 *
	 * @param state
	 * @param unitPrice
	 * @return AdjustedQuantity
	 */
	private AdjustedQuantity getAdjustment(YPMRuleEngineState state,
			RuleEngineDoubleProperty unitPrice) {
		AdjustedQuantity adjAmount = new AdjustedQuantity();
		if (this.oUnitPriceFilter == null
				|| this.oUnitPriceFilter.canApply(unitPrice.doubleValue())) {

			RuleEngineDoubleProperty quantity = this.getRuleEngineDoubleProperty(
					state, "quantity");
			
			// For example, a line of 5 units with a limit of 2 times to apply gives 2.
			double qty = YSCDoubleUtils.min(quantity.doubleValue(), this.dTimesToApply);
			
			double applicableQty = this.getApplicableQuantity(state, qty,
					priceTypeName); 
			
			double adj = this.calculateAdustment(state, unitPrice, applicableQty);
			double maxAdj = this.getApplicableDiscount(adj);
			applicableQty = this.reAdjustQuantity(state, adj, maxAdj, unitPrice.doubleValue(), applicableQty);
			
			adjAmount.setAdjustedQuantity(applicableQty);
			adjAmount.setAdjustment(this.getDoubleProperty(state)
					.add(maxAdj));
			
			ItemUOMStruct oItemStruct = this.getItemUomStruct(state);
	    	updateCouponQuantityCountForItem(state,oItemStruct,adjAmount.getAdjustedQuantity());
	    	// Records how many units were actually discounted, after the quantity was readjusted.
	    	this.m_TimesApplied=applicableQty;
		}
		return adjAmount;
	}

	/**
	 * This method would calculate the adjustment amount for this rule. <br>
	 * <b>flat adjustment * total applicable quantity</b><br>
	 * Unless the rule allows it, the per unit adjustment is limited to the
	 * unit price.
	 *
	 * @param state
	 * @param unitPrice
	 * @param applicableQuantity
	 * @return
	 */
	private double calculateAdustment(YPMRuleEngineState state,
			RuleEngineDoubleProperty unitPrice, double applicableQuantity) {
		double adjustment = this.ruleAction.getAdjustment();

		// Unless the rule allows it, the per-unit discount is limited to the unit price. For
		// example, a 30 adjustment on a 20 unit price becomes -20 per unit.
		if (!this.ruleAction.getPricingRule()
				.allowAdjustmentGreaterThanUnitPrice()
				&& YSCDoubleUtils.greaterThan(Math.abs(adjustment), unitPrice
						.doubleValue())) {
			// Subtract a single item price from the price
			adjustment = (-1.0 * unitPrice.doubleValue());
		}
		// For example, -20 per unit times 3 units gives -60.
		return (adjustment * applicableQuantity);
	}
	
	/**
	 * This method is used to readjust the quantity in case the applicable
	 * discount differs from the calculated adjustment.
	 * @param state
	 * @param adj
	 * @param maxAdj
	 * @param unitPrice
	 * @param qty
	 * @return
	 */
	private double reAdjustQuantity(YPMRuleEngineState state, double adj, double maxAdj, double unitPrice, double qty){
		if(!YFCDoubleUtils.equals(adj, maxAdj))
		{	
			double ruleAdjustment = this.ruleAction.getAdjustment();
			// Uses the same per-unit limit as calculateAdustment, so the readjusted quantity is
			// consistent with the capped amount.
			if (!this.ruleAction.getPricingRule()
					.allowAdjustmentGreaterThanUnitPrice()
					&& YSCDoubleUtils.greaterThan(Math.abs(ruleAdjustment), unitPrice)) {
				// Subtract a single item price from the price
				ruleAdjustment = (-1.0 * unitPrice);
			}
			// Rounds up to whole units. For example, a cap of -50 at -20 per unit gives 3.
			qty = Math.abs(Math.ceil(maxAdj/ruleAdjustment));	
		}
		
		return qty;
	}
}
