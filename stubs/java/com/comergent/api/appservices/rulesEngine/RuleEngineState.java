// Stand-in for the rules engine's RuleEngineState: a list of state entries, a message log and the current rule.
package com.comergent.api.appservices.rulesEngine;

import java.util.ArrayList;
import java.util.List;

public class RuleEngineState implements IState {
	protected List<IStateEntry> m_properties = new ArrayList<IStateEntry>();
	protected List<String> m_messageLog = new ArrayList<String>();
	private IRule m_currentRule;

	public void add(String path, IProperty property) {
		m_properties.add(new RuleEngineStateEntry(path, property));
	}

	/**
	 * The last entry added with that path and name, or null.
	 */
	public IStateEntry getStateEntry(String path, String name) {
		for (int i = m_properties.size() - 1; i >= 0; i--) {
			IStateEntry entry = m_properties.get(i);
			if (entry.getPath().equals(path) && entry.getProperty().getName().equals(name)) {
				return entry;
			}
		}
		return null;
	}

	public List<IStateEntry> getProperties() {
		return m_properties;
	}

	public List<String> getLog() {
		return m_messageLog;
	}

	public IRule getCurrentRule() {
		return m_currentRule;
	}

	public void setCurrentRule(IRule rule) {
		m_currentRule = rule;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("state {\n");
		for (IStateEntry entry : m_properties) {
			sb.append("    ").append(entry).append('\n');
		}
		return sb.append("}").toString();
	}
}
