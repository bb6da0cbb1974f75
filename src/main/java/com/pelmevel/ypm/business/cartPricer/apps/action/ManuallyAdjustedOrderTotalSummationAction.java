/*
 * Asks the exclusivity processor to select the non-global manual order-total actions; the whole
 * action is that one call.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action;

import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

public class ManuallyAdjustedOrderTotalSummationAction extends
BasePricingAction {

	@Override
	public void execute(YPMRuleEngineState rstate) {
		rstate.getExclusivityProcessor().selectNonGlobalManualOrderTotalActions();
	}

}
