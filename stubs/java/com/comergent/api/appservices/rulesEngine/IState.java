// Stand-in for the rules engine's IState: the entries the rules read and the actions write, and a message log.
package com.comergent.api.appservices.rulesEngine;

import java.util.List;

public interface IState {
	/**
	 * The entry of that name at that path, or null.
	 */
	IStateEntry getStateEntry(String path, String name);

	List<IStateEntry> getProperties();

	List<String> getLog();

	/**
	 * The rule the engine is running, null outside a run.
	 */
	IRule getCurrentRule();

	void setCurrentRule(IRule rule);
}
