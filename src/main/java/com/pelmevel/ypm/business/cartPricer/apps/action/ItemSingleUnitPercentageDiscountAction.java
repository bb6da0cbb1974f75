/*
 * Applies a percentage discount to one unit of an item line under a named price type. execute
 * looks up the unit value for the item, line and price type. getAdjustment gets the applicable
 * quantity starting from one unit, computes the percentage of that unit value, caps it through
 * getApplicableDiscount, and returns it with the quantity. The entry is recorded only when the
 * base class accepts the amount.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.ypm.business.cartPricer.api.IDiscountAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.api.IQuantityAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.api.IUnitPriceFilter;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.apps.action.priceType.BasePriceTypePricingAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.AdjustedQuantity;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.pricetype.YPMPriceTypeUtils;

public class ItemSingleUnitPercentageDiscountAction extends BasePriceTypePricingAction {

    /**
     * Held as a whole-number percentage, for example 10 for ten percent, and scaled by 0.01 in
     * calculateAdustment.
     */
    private double                             dPercent = 0.0;

    /**
     * Optional; when null, calculateAdustment skips the unit-value check.
     */
    IUnitPriceFilter                           oUnitPriceFilter = null;

    public ItemSingleUnitPercentageDiscountAction(int nLineIndex, double dPercent,
            YPM_Pricing_Rule_Action oAction, IQuantityAdjustmentFilter oQuantityFilter,
            IDiscountAdjustmentFilter oDiscountFilter, String sPriceTypeName) {
        super(nLineIndex, oAction, oQuantityFilter, oDiscountFilter, sPriceTypeName);
        this.dPercent = dPercent;
    }
    
    public ItemSingleUnitPercentageDiscountAction(int nLineIndex, double dPercent,
            YPM_Pricing_Rule_Action oAction, IQuantityAdjustmentFilter oQuantityFilter,
            IDiscountAdjustmentFilter oDiscountFilter,
            IUnitPriceFilter unitPriceFilter, String sPriceTypeName) {
        super(nLineIndex, oAction, oQuantityFilter, oDiscountFilter, sPriceTypeName);
        this.dPercent = dPercent;
        oUnitPriceFilter = unitPriceFilter;
    }
    
    @Override
    public void execute(YPMRuleEngineState oState) {

        RuleEngineDoubleProperty oUnitWeight = YPMPriceTypeUtils.getUnitWeight(oState, m_itemName, "" + lineId, priceTypeName, null);

        AdjustedQuantity oAdjAmount = getAdjustment(oState, oUnitWeight);
        // Zero amounts from a filtered-out unit or zero quantity go through the same check as real
        // discounts.
        if (isActionAdjustmentApplicable(oState, oAdjAmount.getAdjustment())) {
            addAdjustmentEntry(oState, oAdjAmount, priceTypeName);
        }
    }

    private AdjustedQuantity getAdjustment(YPMRuleEngineState oState, RuleEngineDoubleProperty oUnitWeight) {
        double applicableQty = 1.0;
        applicableQty = getApplicableQuantity(oState, applicableQty,
                priceTypeName);
        // The percentage applies to one unit's value; applicableQty only gates it and does not
        // multiply it.
        double adj = calculateAdustment(oUnitWeight, applicableQty);
        double maxAdj = getApplicableDiscount(adj);
        return new AdjustedQuantity(getDoubleProperty(oState).add(maxAdj), applicableQty);
    }

    private double calculateAdustment(RuleEngineDoubleProperty oUnitWeight, double applicableQty) {
        double adjAmount = 0.0;
        // The filter is tested against the same unit value the percentage is taken of.
        if (applicableQty > 0 && (oUnitPriceFilter == null || oUnitPriceFilter.canApply(oUnitWeight.doubleValue()))) {
            // Example: dPercent 10 on a unit value of 25.0 gives 0.1 * 25.0 = 2.5.
            adjAmount = (dPercent * .01) * oUnitWeight.doubleValue();
        }
        return adjAmount;
    }

}
