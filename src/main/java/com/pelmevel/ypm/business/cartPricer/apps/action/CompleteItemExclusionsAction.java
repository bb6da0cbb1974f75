/*
 * Hands completion of item exclusions to the exclusivity processor held by the rule engine state,
 * passing itself as the requesting action; it keeps no state of its own.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action;

import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

/**
 * This action would implement processing of excluded items.
 */
public class CompleteItemExclusionsAction extends BasePricingAction
{

    // ------------------------------------------------------------------------
    // BasePricingAction Interface Implementation
    // ------------------------------------------------------------------------

    @Override
    public void execute(YPMRuleEngineState state)
    {
        state.getExclusivityProcessor().completeItemExclusions(this);
    }
}
