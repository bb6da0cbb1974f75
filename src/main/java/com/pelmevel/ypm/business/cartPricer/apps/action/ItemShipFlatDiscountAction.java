/*
 * Applies a flat per-unit shipping charge from the rule action to one item line. execute first
 * builds the adjustment in getAdjustment and stops if isActionAdjustmentApplicable rejects it.
 * Otherwise it adds the amount to both the line's shippingSurcharge and the cart's
 * shippingSurcharge properties, which are looked up with the base extended price. It then records
 * a per-unit entry under the default price type. getAdjustment multiplies the rule's per-unit
 * amount by the applicable quantity and caps the product through getApplicableDiscount.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.ypm.business.cartPricer.api.IAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.api.IDiscountAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.api.IQuantityAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.AdjustedQuantity;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

public class ItemShipFlatDiscountAction extends BasePricingAction {

    IAdjustmentFilter oTargetFlt = null;

    public ItemShipFlatDiscountAction(int nLineIndex, YPM_Pricing_Rule_Action oAction,
            IQuantityAdjustmentFilter oExclusivityFlt, IDiscountAdjustmentFilter oTargetFilter) {
        super(nLineIndex, oAction, oExclusivityFlt, oTargetFilter);
    }

    @Override
    public void execute(YPMRuleEngineState oState) {

        AdjustedQuantity oAdjAmount = getAdjustment(oState);
        if (!isActionAdjustmentApplicable(oState, oAdjAmount.getAdjustment())) {
            return;
        }
        // The base extended price is passed to both surcharge lookups below, so the line and cart
        // properties are resolved against the same value.
        RuleEngineDoubleProperty oPrice = getRuleEngineDoubleProperty(oState, "extendedPrice").getBaseCopy();
        RuleEngineDoubleProperty oTotal = getRuleEngineDoubleProperty(oState, "shippingSurcharge", oPrice);
        RuleEngineDoubleProperty OrderTotal = getRuleEngineDoubleProperty(oState, "cart", "shippingSurcharge", oPrice);
        // The same capped amount goes to the line total and the cart total, so the cart figure
        // grows by each line this action runs on.
        oTotal.add(oAdjAmount.getAdjustment());
        OrderTotal.add(oAdjAmount.getAdjustment());

        // The per-unit entry uses the base unit price plus the rule's raw per-unit adjustment, not
        // the capped total computed in getAdjustment.
        RuleEngineDoubleProperty oExistingUnitAdj = getRuleEngineDoubleProperty(oState, "unitPrice").getBaseCopy();
        oExistingUnitAdj.add(ruleAction.getAdjustment());
        addPerUnitAdjustmentEntry(oState, oExistingUnitAdj.doubleValue(), oAdjAmount,
                YPMConstants.YPM_DEFAULT_PRICE);
    }

    private AdjustedQuantity getAdjustment(YPMRuleEngineState oState) {
        RuleEngineDoubleProperty oQuantity = getRuleEngineDoubleProperty(oState, "quantity");
        Double applicableQty = getApplicableQuantity(oState, oQuantity.doubleValue(),
                YPMConstants.YPM_DEFAULT_PRICE);

        ItemUOMStruct oItemStruct = getItemUomStruct(oState);
        // The coupon count is updated with the uncapped applicable quantity, before any cap
        // shrinks it below.
        updateCouponQuantityCountForItem(oState, oItemStruct, applicableQty);
        double adj = calculateAdustment(applicableQty);
        double maxAdj = getApplicableDiscount(adj);
        // When the discount was capped, recompute the quantity the capped amount covers
        if (!YFCDoubleUtils.equals(adj, maxAdj)) {
            // Example: adjustment -2 per unit, quantity 5 gives -10; if the cap yields -7, the
            // quantity becomes abs(ceil(-7 / -2)) = ceil(3.5) = 4 units.
            applicableQty = Math.abs(Math.ceil(maxAdj / ruleAction.getAdjustment()));
        }
        // The result pairs the action's double property plus the capped amount with the quantity,
        // which is recomputed only when capping occurred.
        return new AdjustedQuantity(getDoubleProperty(oState).add(maxAdj), applicableQty);
    }

    private double calculateAdustment(double applicableQty) {
        return ruleAction.getAdjustment() * applicableQty;
    }
}
