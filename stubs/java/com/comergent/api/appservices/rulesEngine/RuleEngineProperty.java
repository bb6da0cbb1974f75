// Stand-in for the rules engine's RuleEngineProperty: a plain named, typed value.
package com.comergent.api.appservices.rulesEngine;

public class RuleEngineProperty implements IProperty {
	private final String m_name;
	private Object m_value;
	private final int m_type;

	public RuleEngineProperty(String name, Object value, int type) {
		m_name = name;
		m_value = value;
		m_type = type;
	}

	public String getName() {
		return m_name;
	}

	public int getType() {
		return m_type;
	}

	public Object getValue() {
		return m_value;
	}

	public void setValue(Object value) {
		m_value = value;
	}

	/**
	 * The value as a number; a value that is not a Number throws ClassCastException.
	 */
	public double doubleValue() {
		return ((Number) m_value).doubleValue();
	}

	@Override
	public String toString() {
		return m_name + "=" + m_value;
	}
}
