// Stand-in for the rules engine's RuleEngine: one pass over the rules, performing each fired rule's actions at once.
package com.comergent.appservices.rulesEngine;

import com.comergent.api.appservices.rulesEngine.IAction;
import com.comergent.api.appservices.rulesEngine.IRule;
import com.comergent.api.appservices.rulesEngine.IState;
import com.comergent.api.appservices.rulesEngine.RuleEngineHaltedException;

import java.util.Date;
import java.util.List;

/**
 * Rules run once each, in the order given, with no sorting or re-firing: for each rule the state
 * gets it as current rule, the rule gets the state, and the actions evaluate() returns are
 * performed on the state before the next rule is evaluated. After the pass there is no current
 * rule. The date is not used: the rules carry their own dates.
 * When halting, a runtime exception comes out unchanged and a checked one wrapped in
 * RuleEngineHaltedException; otherwise it is written to the state's log and the next rule runs.
 */
public class RuleEngine {
	private boolean m_haltOnExceptions = false;

	public void setHaltOnExceptions(boolean halt) {
		m_haltOnExceptions = halt;
	}

	public void runRules(IState state, List<? extends IRule> rules, Date date) throws RuleEngineHaltedException {
		runRules(state, rules, date, m_haltOnExceptions);
	}

	public void runRules(IState state, List<? extends IRule> rules, Date date, boolean haltOnExceptions)
		throws RuleEngineHaltedException {
		try {
			for (IRule rule : rules) {
				state.setCurrentRule(rule);
				try {
					rule.setState(state);
					List<IAction> actions = rule.evaluate();
					if (actions != null) {
						for (IAction action : actions) {
							action.perform(state);
						}
					}
				} catch (Exception ex) {
					if (!haltOnExceptions) {
						state.getLog().add("Rule " + rule + " failed: " + ex);
					} else if (ex instanceof RuntimeException) {
						throw (RuntimeException) ex;
					} else {
						throw new RuleEngineHaltedException("Rule " + rule + " failed", ex);
					}
				}
			}
		} finally {
			state.setCurrentRule(null);
		}
	}
}
