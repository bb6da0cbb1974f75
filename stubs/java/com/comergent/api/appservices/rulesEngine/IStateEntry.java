// Stand-in for the rules engine's IStateEntry: a property at a path of the engine state.
package com.comergent.api.appservices.rulesEngine;

public interface IStateEntry {
	String getPath();

	IProperty getProperty();
}
