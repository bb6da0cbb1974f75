package com.pelmevel.ypm.business.cartPricer.apps.action;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.MultiLineBasePricingAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

/**
 * This would implement the DO_NOTHING action.
 */
public class DoNothingAction extends MultiLineBasePricingAction
{

	/**
	 * @param ruleAction
	 *            YPM_Pricing_Rule_Action
	 */
	public DoNothingAction(YPM_Pricing_Rule_Action ruleAction)
	{
		super(ruleAction);
	}

	/**
	 * Builds an action with no rule action behind it.
	 */
	public DoNothingAction()
	{
		super(null);
	}

	/**
	 * Left empty on purpose, so this action never changes the execution status.
	 */
	@Override
	protected void updateExecutionStatus(YPMRuleEngineState state,
			String exlusivityStatus)
	{
		// Do nothing, as it would update the state only when the apply has been
		// successful.
	}

}
