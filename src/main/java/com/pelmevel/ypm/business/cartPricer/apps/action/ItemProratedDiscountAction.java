/*
 * Records a precomputed prorated adjustment for one line and price type instead of computing an
 * amount. execute passes the constructor's amount, quantity and clear and final flags to
 * state.setProratedAdjustmentEntry. It then stores the same amount and quantity on the action
 * through setAdjustmentToApply and setAdjustedQuantity.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.ypm.business.cartPricer.apps.action.priceType.BasePriceTypePricingAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

public class ItemProratedDiscountAction extends BasePriceTypePricingAction {

    /**
     * Passed unchanged to the state's prorated entry, as is m_makeAdjustmentFinal.
     */
    private final boolean m_clearExistingEntry;
    private final double m_adjustment;
    private final double m_quantity;
    private final boolean m_makeAdjustmentFinal;

    public ItemProratedDiscountAction(int nIndex,
                                      YPM_Pricing_Rule_Action action,
                                      boolean clearExistingEntry,
                                      double adjustment,
                                      double quantity,
                                      boolean makeAdjustmentFinal,
                                      String sPriceTypeName)
    {
        super(nIndex, action, sPriceTypeName);
        m_clearExistingEntry = clearExistingEntry;
        m_adjustment = adjustment;
        m_quantity = quantity;
        m_makeAdjustmentFinal = makeAdjustmentFinal;
    }

    public void execute(YPMRuleEngineState state)
    {
        // The distribution flag is true when applyProratedAdjustment() holds, or when
        // isDistributeAcross() and isTargetHighestOrLowestPrice() both hold.
        state.setProratedAdjustmentEntry(Integer.toString(lineId), priceTypeName, m_clearExistingEntry, getRuleAction(),
                m_adjustment, m_quantity, (applyProratedAdjustment() || (isDistributeAcross() && isTargetHighestOrLowestPrice())), m_makeAdjustmentFinal);
        setAdjustmentToApply( m_adjustment);
        setAdjustedQuantity ( m_quantity );
    }
}
