package com.pelmevel.ypm.business.cartPricer.api;

/**
 * A cap on the cumulative absolute adjustment of an action.
 */
public interface IDiscountAdjustmentFilter extends IAdjustmentFilter {

	/**
	 * Clips the adjustment to what is left under the cap and consumes it.
	 */
	public double getApplicableDiscount(double discountToBeValidated);

	/**
	 * Clips the adjustment to what is left under the cap; consumes it only when updateRemaining is set.
	 */
	public double getApplicableDiscount(double discountToBeValidated, boolean updateRemaining);

	/**
	 * Whether the adjustment fits under the cap, without consuming it.
	 */
	public boolean canApply(double adj);

	/**
	 * The amount still left under the cap; canApply and getApplicableDiscount clip against it.
	 */
	public double getRemaining();

	public void updateOverrideValues(Double overrideAdjustment, Double overrideMaxAdjustment);

	public void setOverride_Adjustment(Double overrideAdjustment);
}
