// Stand-in for the rules engine's IRule: a rule that reads the state and returns the actions to perform.
package com.comergent.api.appservices.rulesEngine;

import java.util.List;

public interface IRule {
	IState getState();

	void setState(IState state);

	/**
	 * The actions to perform, in order; null or empty when the rule does not fire.
	 */
	List<IAction> evaluate();
}
