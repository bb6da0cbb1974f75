package com.pelmevel.ypm.business.cartPricer.apps.action;

import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.QualifierLinesInfoStruct;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.MultiLineBasePricingAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

/**
 * This acts as a wrapper class for the multi line actions. As multi line rules
 * require to be run once the rule processors have ran once. <br>
 * In order to simplify the multi line rule processing a delegate type pattern
 * is needed.
 *
 */
public class DeferredAction extends MultiLineBasePricingAction
{
	/**
	 * The wrapped action that actually holds targeted items, times to apply and qualifier line
	 * info.
	 */
	private final BasePricingAction m_deferredAction;

	public DeferredAction(BasePricingAction deferredAction)
	{
		// Shares the wrapped action's rule action, so a wrapped action with a null rule action
		// produces a wrapper with a null rule action too.
		super(deferredAction.getRuleAction());
		m_deferredAction = deferredAction;
	}

	/**
	 * Left empty on purpose: the status is only updated once the wrapped action is resolved.
	 */
	@Override
	protected void updateExecutionStatus(YPMRuleEngineState state,
			String exlusivityStatus)
	{
		// Do nothing, as it would update the state only when the apply has been
		// successful.
		// And all applications are lazy. So only once the deferred action is
		// resolved will the real status be updated.
	}

	/**
	 * Targeted items are recorded on the wrapped action, not on this wrapper.
	 */
	@Override
	public void addActionTargetedItem(ItemUOMStruct item)
	{
		m_deferredAction.addActionTargetedItem(item);
	}

	@Override
	public void setActionTargetedItem(ItemUOMStruct item)
	{
		m_deferredAction.setActionTargetedItem(item);
	}

	/**
	 * Times to apply is forwarded to the wrapped action and not kept on the wrapper.
	 */
	@Override
	public void setTimesToApply(Double d)
	{
		m_deferredAction.setTimesToApply(d);
	}

	/**
	 * This would provide the lines that are affected and the lines that
	 * qualified.
	 */
	@Override
	public QualifierLinesInfoStruct getQualiferLinesInfo()
	{
		return m_deferredAction.getQualiferLinesInfo();
	}

	public BasePricingAction getDeferredAction()
	{
		return m_deferredAction;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("DeferredAction:\n");
		sb.append(m_deferredAction.toString());
		return sb.toString();
	}

}
