package com.pelmevel.ypm.business.cartPricer.apps.action;

/**
 * Limits the applications of a coupon rule to the number of its valid coupon references (codes):
 * one application per reference, counted per price type like any target limit.
 */
public class ReferenceLimitFilter extends TargetLimitAdjustmentFilter {

	public ReferenceLimitFilter(Double numValidCouponRefs) {
		// A null count means no limit and a negative one allows none, as for any target limit.
		super(numValidCouponRefs);
	}
}
