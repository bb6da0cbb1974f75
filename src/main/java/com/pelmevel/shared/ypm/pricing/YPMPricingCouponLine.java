package com.pelmevel.shared.ypm.pricing;

/**
 * A coupon applied to an order input.
 */
public interface YPMPricingCouponLine {

	public String getCoupon_Id();

	/**
	 * External coupons are evaluated outside the pricing module.
	 */
	public boolean getIs_External_Coupon();
}
