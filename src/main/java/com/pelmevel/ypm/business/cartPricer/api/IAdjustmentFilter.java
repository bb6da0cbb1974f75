package com.pelmevel.ypm.business.cartPricer.api;

/**
 * A filter that limits what an action may adjust (a quantity or an amount).
 */
public interface IAdjustmentFilter extends IFilter {

	/**
	 * Restores the initial limits.
	 */
	public void reset();
}
