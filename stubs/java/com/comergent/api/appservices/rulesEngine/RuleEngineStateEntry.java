// Stand-in for the rules engine's RuleEngineStateEntry: a property at a path.
package com.comergent.api.appservices.rulesEngine;

public class RuleEngineStateEntry implements IStateEntry {
	private final String m_path;
	private final IProperty m_property;

	public RuleEngineStateEntry(String path, IProperty property) {
		m_path = path;
		m_property = property;
	}

	public String getName() {
		return m_property.getName();
	}

	public String getPath() {
		return m_path;
	}

	public IProperty getProperty() {
		return m_property;
	}

	@Override
	public String toString() {
		return m_path + "." + m_property;
	}
}
