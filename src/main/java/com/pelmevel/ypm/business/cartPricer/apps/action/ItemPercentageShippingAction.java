/*
 * Applies a percentage of a line's shipping charge as a shipping adjustment. execute reads the
 * line's "ShippingCharge" and "quantity" properties and passes them to getAdjustment.
 * getAdjustment computes charge × percentage / 100 × applicable units / line quantity and caps
 * that through getApplicableDiscount. When capped, it recomputes the units covered, then updates
 * the coupon quantity count. If the amount is applicable, execute adds it to the line's
 * "shippingChargeAdjustment" and records a per-unit entry under the default price type.
 */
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

public class ItemPercentageShippingAction extends BasePricingAction {

    /**
     * Optional; when null any shipping charge qualifies.
     */
    IUnitPriceFilter oUnitPriceFilter = null;
    /**
     * A negative value, the default of the first constructor, means the line quantity is used
     * instead.
     */
    double dTimesToApply = -1;

    public ItemPercentageShippingAction(int nIndex,
                                        YPM_Pricing_Rule_Action action,
                                        IQuantityAdjustmentFilter oQuantityFilter,
                                        IDiscountAdjustmentFilter oDiscountFilter,
                                        IUnitPriceFilter oUnitPriceFilter)
    {
        super(nIndex, action, oQuantityFilter, oDiscountFilter);
        this.oUnitPriceFilter = oUnitPriceFilter;
    }

    public ItemPercentageShippingAction(int nIndex,
    									YPM_Pricing_Rule_Action action,
    									double timesToApply,
                                        IQuantityAdjustmentFilter oQuantityFilter,
                                        IDiscountAdjustmentFilter oDiscountFilter,
                                        IUnitPriceFilter oUnitPriceFilter)
    {
        super(nIndex, action, oQuantityFilter, oDiscountFilter);
        this.dTimesToApply = timesToApply;
        this.oUnitPriceFilter = oUnitPriceFilter;
    }

    public void execute(YPMRuleEngineState state)
    {
        RuleEngineDoubleProperty lineShippingCharge = getRuleEngineDoubleProperty(state, "line["+lineId+"]", "ShippingCharge");
        RuleEngineDoubleProperty lineQuantity = getRuleEngineDoubleProperty(state, "line["+lineId+"]", "quantity");
        
        AdjustedQuantity adjAmount = getAdjustment(state, lineShippingCharge, lineQuantity.doubleValue());

        if (isActionAdjustmentApplicable(state, adjAmount.getAdjustment())) {
        	RuleEngineDoubleProperty lineShippingChargeAdj = getRuleEngineDoubleProperty(state, "line["+lineId+"]", "shippingChargeAdjustment");
        	// The shipping adjustment is raised by the adjustment amount of the result.
        	lineShippingChargeAdj.add(adjAmount.getAdjustment());

            RuleEngineDoubleProperty perUnitAdjustment = lineShippingChargeAdj.getBaseCopy();
            // The total is spread evenly over the line, e.g. an adjustment of 6 on 3 units gives 2
            // per unit.
            perUnitAdjustment.add( adjAmount.getAdjustment() /lineQuantity.doubleValue());
            addPerUnitAdjustmentEntry(state, perUnitAdjustment.doubleValue(), adjAmount, YPMConstants.YPM_DEFAULT_PRICE);
        }
    }

    /* 
     * Computes the percentage adjustment of the line shipping charge for the applicable quantity;
     * if the discount filter caps the adjustment, the applied quantity is recalculated.
     */
    private AdjustedQuantity getAdjustment(YPMRuleEngineState state, RuleEngineDoubleProperty lineShippingCharge, double lineQuantity)
    {
        AdjustedQuantity adjAmount = new AdjustedQuantity();
        if (oUnitPriceFilter == null || oUnitPriceFilter.canApply(lineShippingCharge.doubleValue())) {
        	// Any non-negative limit, including zero, replaces the line quantity.
        	double applyTo = dTimesToApply >= 0 ? dTimesToApply : lineQuantity;
            Double applicableQty = getApplicableQuantity(state, applyTo, YPMConstants.YPM_DEFAULT_PRICE);
            // Example: charge 30, percentage 10, 2 of 3 units applicable gives 30 × 0.1 × 2 / 3 =
            // 2.
            double adj = calculateAdustment(lineShippingCharge, applicableQty, lineQuantity);
            double maxAdj = getApplicableDiscount(adj);
            if (!YFCDoubleUtils.equals(maxAdj, adj)) {
                RuleEngineDoubleProperty perUnit = getDoubleProperty(state);

                perUnit.add(lineShippingCharge.doubleValue()).multiply(ruleAction.getAdjustment()).multiply(0.01);
                
                applicableQty = Math.abs(Math.ceil(maxAdj / perUnit.doubleValue() * lineQuantity));

            }
            adjAmount.setAdjustment(getDoubleProperty(state).add(maxAdj));
            adjAmount.setAdjustedQuantity(applicableQty);

            ItemUOMStruct oItemStruct = getItemUomStruct(state);
            updateCouponQuantityCountForItem( state, oItemStruct, applicableQty );
        }
        
        return adjAmount;
    }

    private double calculateAdustment( RuleEngineDoubleProperty lineShippingCharge, double applicableQuantity, double lineQuantity)
    {
    	// The charge belongs to the whole line, so dividing by line quantity turns it into a
    	// per-unit share before scaling by applicable units.
    	return (lineShippingCharge.doubleValue() * ruleAction.getAdjustment() * 0.01 * applicableQuantity) / lineQuantity;
    }
    
    
}
