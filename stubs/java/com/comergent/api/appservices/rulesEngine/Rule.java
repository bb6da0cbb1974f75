// Stand-in for the rules engine's Rule: the base of rules, holding the state the engine hands it.
package com.comergent.api.appservices.rulesEngine;

import java.util.List;

public abstract class Rule implements IRule {
	protected IState m_state;

	public IState getState() {
		return m_state;
	}

	public void setState(IState state) {
		m_state = state;
	}

	public abstract List<IAction> evaluate();
}
