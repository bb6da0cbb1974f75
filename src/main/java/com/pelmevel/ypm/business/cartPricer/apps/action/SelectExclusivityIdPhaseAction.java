/*
 * Selects the rules of one exclusivity id for one phase by passing both, with this action, to the
 * exclusivity processor, timing the call.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action;

import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.YPMExclusivityProcessor;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

public class SelectExclusivityIdPhaseAction extends BasePricingAction {

	// Category for logging
	private static final YFCLogCategory _cat = 
			YFCLogCategory.instance(SelectExclusivityIdPhaseAction.class);

	private final String _exclusivityId;
	private final YPMExclusivityProcessor.Phase _phase;
	
	public SelectExclusivityIdPhaseAction(String exclusivityId,
			YPMExclusivityProcessor.Phase phase) {
		_exclusivityId = exclusivityId;
		_phase = phase;
	}

	public void execute(YPMRuleEngineState state) {
		_cat.beginTimer("execute");

		try {
			// The timer is ended in finally so it closes even if selection throws.
			state.getExclusivityProcessor().selectRulesForPhase(_exclusivityId, _phase, this);
		} finally {
			_cat.endTimer("execute");
		}
	}
}
