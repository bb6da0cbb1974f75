/*
 * Applies a discount that is a percentage of the item's unit weight for one price type. An
 * optional unit-price filter, a times-to-apply limit and the discount filter's cap all bound it.
 * getAdjustment totals the discount over the applicable quantity and lets getApplicableDiscount
 * cap it; when capped, it recomputes how many units the cap covers. It also updates the coupon
 * quantity count and m_TimesApplied. execute then checks isActionAdjustmentApplicable and records
 * a per-unit entry of unit weight × percentage / 100.
 */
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

public class ItemPercentageDiscountAction extends BasePriceTypePricingAction {

    /**
     * Optional; when null every unit price qualifies.
     */
    private final IUnitPriceFilter oUnitPriceFilter;
    /**
     * Upper bound on units discounted; the first constructor sets Double.MAX_VALUE, so the line
     * quantity alone decides.
     */
    private final double dTimesToApply;

    public ItemPercentageDiscountAction(int nIndex,
                                        YPM_Pricing_Rule_Action action,
                                        IQuantityAdjustmentFilter oQuantityFilter,
                                        IDiscountAdjustmentFilter oDiscountFilter,
                                        IUnitPriceFilter oUnitPriceFilter,
                                        String sPriceTypeName)
    {
        super(nIndex, action, oQuantityFilter, oDiscountFilter, sPriceTypeName);
        this.dTimesToApply = Double.MAX_VALUE;
        this.oUnitPriceFilter = oUnitPriceFilter;
    }

    public ItemPercentageDiscountAction(int nIndex,
    									YPM_Pricing_Rule_Action action, 
    									double timesToApply,
                                        IQuantityAdjustmentFilter oQuantityFilter,
                                        IDiscountAdjustmentFilter oDiscountFilter,
                                        IUnitPriceFilter oUnitPriceFilter,
                                        String sPriceTypeName)
    {
    	super(nIndex, action, oQuantityFilter, oDiscountFilter,  sPriceTypeName);
        this.dTimesToApply = timesToApply;
        this.oUnitPriceFilter = oUnitPriceFilter;
    }

    @Override
	public void execute(YPMRuleEngineState state)
    {
			RuleEngineDoubleProperty unitWeight = YPMPriceTypeUtils.getUnitWeight(state, m_itemName, Integer.toString(this.lineId), priceTypeName,null);
    	// When the unit-price filter rejects the price, this is an empty AdjustedQuantity and
    	// isActionAdjustmentApplicable decides what follows.
    	AdjustedQuantity adjAmount = getAdjustment(state, unitWeight);
    	
        if (isActionAdjustmentApplicable(state, adjAmount.getAdjustment())) 
        {
        	RuleEngineDoubleProperty perUnitAdjustment = getDoubleProperty(state);
        	
        	// The rule adjustment is a percentage of unit weight: unit weight 20 and adjustment 15
        	// give 20 × 15 × 0.01 = 3 per unit.
        	perUnitAdjustment.add(unitWeight.doubleValue() * ruleAction.getAdjustment() * 0.01);
        	
        	addPerUnitAdjustmentEntry(state, perUnitAdjustment.doubleValue(), adjAmount, priceTypeName);
        }
    }   
    
    /* 
     * Computes the percentage adjustment for the applicable quantity; if the discount filter
     * caps the adjustment, the applied quantity is recalculated from the capped amount.
     */
	private AdjustedQuantity getAdjustment(YPMRuleEngineState state, RuleEngineDoubleProperty unitPrice)
    {
        AdjustedQuantity adjAmount = new AdjustedQuantity();

        if (oUnitPriceFilter == null || oUnitPriceFilter.canApply(unitPrice.doubleValue()))
        {
            RuleEngineDoubleProperty quantity = getRuleEngineDoubleProperty(state, "quantity");

            // Units considered are the smaller of the limit and the line quantity, e.g. limit 2
            // and quantity 5 give 2.
            double qty = YFCDoubleUtils.min(dTimesToApply, quantity.doubleValue());
            Double applicableQty = getApplicableQuantity(state, qty, priceTypeName);
            double adj = calculateAdustment(state, unitPrice, applicableQty);
            double maxAdj = getApplicableDiscount(adj);
            // When the cap changed the amount, the quantity becomes the units the capped amount
            // covers, rounded up: 10% of 20 is 2 per unit, cap 5 gives ceil(2.5) = 3 units.
            if (!YFCDoubleUtils.equals(maxAdj, adj)) 
            {
                RuleEngineDoubleProperty perUnit = getDoubleProperty(state);

                perUnit.add(unitPrice.doubleValue()).multiply(ruleAction.getAdjustment()).multiply(0.01);
                applicableQty = Math.abs(Math.ceil(maxAdj / perUnit.doubleValue()));
            }
            adjAmount.setAdjustment(getDoubleProperty(state).add(maxAdj));
            adjAmount.setAdjustedQuantity(applicableQty);
            
            ItemUOMStruct oItemStruct = getItemUomStruct(state);
            
            updateCouponQuantityCountForItem( state, oItemStruct, applicableQty );
            // Records the quantity actually covered, which is the recomputed one when the cap
            // applied.
            m_TimesApplied = applicableQty;
        }
        
        return adjAmount;
    }

    /**
     * When the state asks to round before quantity, the per-unit percentage is first held in a
     * property from getDoubleProperty and then multiplied by quantity; otherwise the plain double
     * product is used.
     */
    private double calculateAdustment( YPMRuleEngineState state, RuleEngineDoubleProperty unitPrice, double applicableQuantity )
    {
    	
    	return (state.roundAdjustmentBeforeQuantityConsideration() ?
                getDoubleProperty(state).add(unitPrice.doubleValue() * ruleAction.getAdjustment() * 0.01).doubleValue() * applicableQuantity :
                (unitPrice.doubleValue() * ruleAction.getAdjustment() * 0.01 * applicableQuantity));
    
    }
}
