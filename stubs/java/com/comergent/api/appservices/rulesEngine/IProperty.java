// Stand-in for the rules engine's IProperty: a named, typed value held in the engine state.
package com.comergent.api.appservices.rulesEngine;

/**
 * Type codes: -1 object, 0 string, 1 double, 2 list (value is an IListType), 3 Integer, 4 Long,
 * 5 big number.
 */
public interface IProperty {
	String getName();

	int getType();

	Object getValue();

	void setValue(Object value);

	double doubleValue();
}
