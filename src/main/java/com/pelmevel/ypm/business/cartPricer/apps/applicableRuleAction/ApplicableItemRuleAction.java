package com.pelmevel.ypm.business.cartPricer.apps.applicableRuleAction;

import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

/**
 * The action of the applicable-rule list rules: finding a rule applicable is all they do, so the
 * action adjusts nothing and records no execution status.
 */
public class ApplicableItemRuleAction extends BasePricingAction {

	public ApplicableItemRuleAction() {
		super();
	}

	/**
	 * Left empty, so no execution status is recorded for any exclusivity state.
	 */
	@Override
	protected void updateExecutionStatus(YPMRuleEngineState state, String exclusivityState) {
	}
}
