/*
 * Runs a fixed list of actions in list order, passing each the same state; a null list makes
 * execute do nothing.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action;

import com.comergent.api.appservices.rulesEngine.IAction;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

import java.util.ArrayList;

public class MultipleAction extends BasePricingAction
{
protected ArrayList m_actions = null;

public MultipleAction(ArrayList actions) {
  m_actions = actions;
}
public void execute(YPMRuleEngineState state)
{
  if (m_actions != null) {
    for (int i = 0; i < m_actions.size(); i++) {
      // Every element must implement IAction, otherwise the cast fails and the actions after it
      // are not run.
      IAction action = (IAction)m_actions.get(i);
      action.perform(state);
    }
  }
}

}
