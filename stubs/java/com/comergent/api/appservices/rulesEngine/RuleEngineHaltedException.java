// Stand-in for the rules engine's RuleEngineHaltedException: a run stopped by a checked exception.
package com.comergent.api.appservices.rulesEngine;

public class RuleEngineHaltedException extends Exception {
	private static final long serialVersionUID = 1L;

	public RuleEngineHaltedException(String message, Throwable cause) {
		super(message, cause);
	}
}
