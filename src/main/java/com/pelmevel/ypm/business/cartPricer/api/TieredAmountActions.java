package com.pelmevel.ypm.business.cartPricer.api;

import com.comergent.api.appservices.rulesEngine.IAction;

/**
 * An amount tier of a rule: the action that applies from the given amount on.
 */
public class TieredAmountActions {

	private double amount;
	private IAction action;

	public TieredAmountActions(double amount, IAction action) {
		// The tier applies from this amount upward; the factory sorts tiers ascending.
		this.amount = amount;
		this.action = action;
	}

	public double getAmount() {
		return amount;
	}

	public IAction getAction() {
		return action;
	}
}
