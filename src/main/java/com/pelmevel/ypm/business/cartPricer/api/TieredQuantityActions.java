package com.pelmevel.ypm.business.cartPricer.api;

import com.comergent.api.appservices.rulesEngine.IAction;

/**
 * A quantity tier of a rule: the action that applies from the given quantity on.
 */
public class TieredQuantityActions {

	private Double quantity;
	private IAction action;

	public TieredQuantityActions(double quantity, IAction action) {
		// The value is stored boxed from a primitive, so getQuantity never returns null.
		this.quantity = quantity;
		this.action = action;
	}

	public Double getQuantity() {
		return quantity;
	}

	public IAction getAction() {
		return action;
	}
}
