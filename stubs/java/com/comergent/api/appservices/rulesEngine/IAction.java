// Stand-in for the rules engine's IAction: what a fired rule does to the state.
package com.comergent.api.appservices.rulesEngine;

public interface IAction {
	void perform(IState state);
}
