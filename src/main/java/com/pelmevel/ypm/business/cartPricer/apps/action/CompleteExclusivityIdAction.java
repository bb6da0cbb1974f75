/*
 * Passes one exclusivity id, fixed at construction, to the exclusivity processor held by the rule
 * engine state so that id is completed, handing over this action with it, and times each run under
 * an "execute" timer.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action;

import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

public class CompleteExclusivityIdAction extends BasePricingAction
{
    /**
     * Set once by the constructor and passed unchanged to the processor on every execute call.
     */
    private final String    _exclusivityId;

    private static final YFCLogCategory _cat = YFCLogCategory
                                                     .instance(LineTotalAction.class);

    // ------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------

    public CompleteExclusivityIdAction(String exclusivityId)
    {
        _exclusivityId = exclusivityId;
    }

    // ------------------------------------------------------------------------
    // BasePricingAction Interface Implementation
    // ------------------------------------------------------------------------

    @Override
    public void execute(YPMRuleEngineState state)
    {
        _cat.beginTimer("execute");

        try
        {
            state.getExclusivityProcessor().completeExclusivityId(
                    _exclusivityId, this);
        } finally
        {
            // Placed in the finally block so the timer started above is ended even when completion
            // throws.
            _cat.endTimer("execute");
        }
    }

}
