/*
 * Applies a flat amount per line to one unit of an item under a named price type. execute reads
 * the unit value for the item, line and price type through YPMPriceTypeUtils. getAdjustment gets
 * the applicable quantity starting from one unit. calculateAdustment yields the per-line amount
 * only when that quantity is positive and the optional filter accepts the unit value. The amount
 * is capped and recorded under the price type name. setQuantityForAdjustment can override only the
 * quantity reported with the result.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.ypm.business.cartPricer.api.IDiscountAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.api.IQuantityAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.api.IUnitPriceFilter;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.apps.action.priceType.BasePriceTypePricingAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.AdjustedQuantity;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.pricetype.YPMPriceTypeUtils;

public class ItemSingleUnitFlatDiscountAction extends BasePriceTypePricingAction{

    private double dAdjustmentPerLine = 0.0;
    /**
     * Null until setQuantityForAdjustment is called; once set, it replaces the applicable quantity
     * in the result but never changes the amount.
     */
    private Double dAdjustedQuantity = null;
    IUnitPriceFilter                           oUnitPriceFilter = null;

    public ItemSingleUnitFlatDiscountAction(int nLineIndex, double dAdjustmentPerLine,
            YPM_Pricing_Rule_Action oAction, IQuantityAdjustmentFilter oQuantityFilter,
            IDiscountAdjustmentFilter oDiscountFilter, String sPriceTypeName) {
        super(nLineIndex, oAction, oQuantityFilter, oDiscountFilter, sPriceTypeName);
        this.dAdjustmentPerLine = dAdjustmentPerLine;
    }
    
    public ItemSingleUnitFlatDiscountAction(int nLineIndex, double dAdjustmentPerLine,
            YPM_Pricing_Rule_Action oAction, IQuantityAdjustmentFilter oQuantityFilter,
            IDiscountAdjustmentFilter oDiscountFilter,
            IUnitPriceFilter unitPriceFilter, String sPriceTypeName) {
        super(nLineIndex, oAction, oQuantityFilter, oDiscountFilter, sPriceTypeName);
        this.dAdjustmentPerLine = dAdjustmentPerLine;
        oUnitPriceFilter = unitPriceFilter;
    }
    

    /**
     * Must be called before execute to take effect, and the value then applies to every later
     * execute on this instance.
     */
    public void setQuantityForAdjustment(double dQty) {
        dAdjustedQuantity = dQty;
    }

    /**
     * Same mapping as the shipping action: lineAdjustment for item rules, orderAdjustment for
     * PRICING, shippingChargeAdjustment otherwise.
     */
    protected String getLinePropertyNameForAdjustment() {
        if (ruleAction.getPricingRule().isItemRule())
            return "lineAdjustment";
        else {
            if (YFCObject.equals(ruleAction.getPricingRule().getRule_Category(), "PRICING"))
                return "orderAdjustment";
            else
                return "shippingChargeAdjustment";
        }
    }

    @Override
    public void execute(YPMRuleEngineState oState) {

	    RuleEngineDoubleProperty oUnitPrice = YPMPriceTypeUtils.getUnitWeight(oState, m_itemName, "" + lineId, priceTypeName, null);

        AdjustedQuantity oAdjAmount = getAdjustment(oState, oUnitPrice);
        // The entry is keyed by this action's price type rather than the default price.
        if (isActionAdjustmentApplicable(oState, oAdjAmount.getAdjustment())) {
            addAdjustmentEntry(oState, oAdjAmount, priceTypeName);
        }
    }

    private AdjustedQuantity getAdjustment(YPMRuleEngineState oState, RuleEngineDoubleProperty oUnitPrice) {
        double applicableQty = 1.0;
        applicableQty = getApplicableQuantity(oState, applicableQty,
                priceTypeName);

        // Example: with a per-line amount of 5, quantity 0 gives 0, and quantity 1 with the filter
        // accepting gives 5; quantity never multiplies the amount.
        double adj = calculateAdustment(oUnitPrice, dAdjustmentPerLine, applicableQty);
        double maxAdj = getApplicableDiscount(adj);
        // Example: after setQuantityForAdjustment(3), the result reports quantity 3 even though
        // the amount was computed for one unit.
        return new AdjustedQuantity(getDoubleProperty(oState).add(maxAdj), (dAdjustedQuantity != null ? dAdjustedQuantity : applicableQty));
    }

    private double calculateAdustment(RuleEngineDoubleProperty oUnitPrice, double dAdjustmentPerLine, double applicableQty) {
        // With no filter set, any unit value qualifies, so only the quantity test can zero the
        // amount.
        if (applicableQty > 0 && (oUnitPriceFilter == null || oUnitPriceFilter.canApply(oUnitPrice.doubleValue())))
            return dAdjustmentPerLine;
        else
            return 0;
    }

}
