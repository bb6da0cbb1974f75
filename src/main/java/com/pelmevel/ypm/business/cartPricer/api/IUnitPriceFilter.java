package com.pelmevel.ypm.business.cartPricer.api;

/**
 * Decides whether a line of the given unit price may be adjusted.
 */
public interface IUnitPriceFilter {

	/**
	 * A line whose unit price fails this check is left unadjusted.
	 */
	public boolean canApply(double unitPrice);
}
