/*
 * Applies a fixed shipping adjustment once per line, for a single unit, whatever the line's
 * quantity. execute reads the line's ShippingCharge property and passes it to getAdjustment.
 * getAdjustment checks it against the optional unit price filter and asks the base class how much
 * of one unit applies. When the result is positive, execute adds the capped amount to the line's
 * shippingChargeAdjustment and records an entry under the default price type.
 * getLinePropertyNameForAdjustment picks the property name from the rule's type and category.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.ypm.business.cartPricer.api.IDiscountAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.api.IQuantityAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.api.IUnitPriceFilter;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.AdjustedQuantity;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

public class ItemSingleUnitAbsShippingAction extends BasePricingAction {

    /**
     * Amount applied per line; it is not multiplied by the line quantity.
     */
    private double dAdjustmentPerLine = 0.0;
    /**
     * Optional; when null, getAdjustment skips the price check and any shipping charge qualifies.
     */
    IUnitPriceFilter                           oUnitPriceFilter = null;

    public ItemSingleUnitAbsShippingAction(int nLineIndex, double dAdjustmentPerLine,
            YPM_Pricing_Rule_Action oAction, IQuantityAdjustmentFilter oQuantityFilter,
            IDiscountAdjustmentFilter oDiscountFilter) {
        super(nLineIndex, oAction, oQuantityFilter, oDiscountFilter);
        this.dAdjustmentPerLine = dAdjustmentPerLine;
    }

    public ItemSingleUnitAbsShippingAction(int nLineIndex, double dAdjustmentPerLine, YPM_Pricing_Rule_Action oAction, IQuantityAdjustmentFilter oQuantityFilter,
            IDiscountAdjustmentFilter oDiscountFilter, IUnitPriceFilter unitPriceFilter) {
        super(nLineIndex, oAction, oQuantityFilter, oDiscountFilter);
        this.dAdjustmentPerLine = dAdjustmentPerLine;
        oUnitPriceFilter = unitPriceFilter;
    }

    /**
     * Item rules map to lineAdjustment. Non-item rules in the PRICING category map to
     * orderAdjustment, and every other non-item category maps to shippingChargeAdjustment.
     */
    protected String getLinePropertyNameForAdjustment() {
    	if(ruleAction.getPricingRule().isItemRule())
    		return "lineAdjustment";
    	else {
    		if(YFCObject.equals(ruleAction.getPricingRule().getRule_Category(), "PRICING"))
    			return "orderAdjustment";
    		else
    			return "shippingChargeAdjustment";
    	}
	}

	@Override
    public void execute(YPMRuleEngineState oState) {

        RuleEngineDoubleProperty oUnitPrice = getRuleEngineDoubleProperty(oState, "line["+lineId+"]","ShippingCharge");

        AdjustedQuantity oAdjAmount = getAdjustment(oState, oUnitPrice);
        // Nothing is added to the line or recorded when the base class rejects the amount,
        // including the unset default from a filtered-out line.
        if (isActionAdjustmentApplicable(oState, oAdjAmount.getAdjustment())) {
            RuleEngineDoubleProperty oTotal = getRuleEngineDoubleProperty(oState, "line["+lineId+"]","shippingChargeAdjustment");
            oTotal.add(oAdjAmount.getAdjustment());
            addAdjustmentEntry(oState, oAdjAmount, YPMConstants.YPM_DEFAULT_PRICE);
        }
    }

    private AdjustedQuantity getAdjustment(YPMRuleEngineState oState, RuleEngineDoubleProperty oUnitPrice) {
        // Returned as built by the no-argument constructor when the filter rejects the charge or
        // no quantity applies.
        AdjustedQuantity oAdjAmount = new AdjustedQuantity();
        // The filter is tested against the line's shipping charge, the value execute looked up,
        // not against an item price.
        if (oUnitPriceFilter == null || oUnitPriceFilter.canApply(oUnitPrice.doubleValue())) {
            // Starts from one unit; the base class may reduce it, for example to zero when the
            // unit is already used by another rule.
            double applicableQty = 1.0;
            applicableQty = getApplicableQuantity(oState, applicableQty, YPMConstants.YPM_DEFAULT_PRICE);
            // A zero or negative quantity leaves both adjustment and quantity unset.
            if (applicableQty > 0) {
                // The per-line amount is capped by getApplicableDiscount before being added to the
                // action's double property.
                oAdjAmount.setAdjustment(getDoubleProperty(oState).add(getApplicableDiscount(dAdjustmentPerLine)));
                oAdjAmount.setAdjustedQuantity(applicableQty);
            }
        }
        return oAdjAmount;
    }

}
