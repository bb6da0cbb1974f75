/*
 * Applies the rule action's fixed adjustment once to the cart's shared "orderAdjustment" property.
 * It measures how much that property actually changed. It then records that change as an
 * item-level adjustment entry for every target price type, each with a quantity of 1.0.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action.cart;

import java.util.Iterator;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.AdjustedQuantity;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

public class CartExternalCouponAction extends BasePricingAction 
{   
    private static final YFCLogCategory _cat = YFCLogCategory
    .instance(CartExternalCouponAction.class);
    public CartExternalCouponAction(YPM_Pricing_Rule_Action oDBAction) 
    {
        super(oDBAction);
    }
    
    @Override
    public void execute(YPMRuleEngineState state) 
    {
        
        // this is the order level adjustment
        RuleEngineDoubleProperty orderAdjEntry 
            = getRuleEngineDoubleProperty(state, "cart", 
                            "orderAdjustment");
        
        // The value before the add is kept so the change that the add really made can be measured
        // afterwards.
        double dOldValue = orderAdjEntry.doubleValue();
        
        // apply the discount directly
        orderAdjEntry.add(ruleAction.getAdjustment().doubleValue());
        
        // Example: old value 100.0 and rule adjustment -5.0 give an applied amount of -5.0;
        // measuring the difference captures whatever the property's add really did.
        double dAdjustmentApplied = orderAdjEntry.doubleValue() - dOldValue;

        // If there are no target price types, no entries are recorded, but the order-level
        // adjustment above still stands.
        Iterator<String> it = getTargetPriceTypeNames(state).iterator();
        while (it.hasNext()) {
            String sPriceTypeName = it.next();
            // this is the item level adjustment (just for reference)
            addAdjustmentEntry(state,
                new AdjustedQuantity(
                        getDoubleProperty(state)
                        .add(dAdjustmentApplied), 
                        1.0d),
                        sPriceTypeName);
            
        }        
        
    }
    
}
