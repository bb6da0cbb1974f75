package com.pelmevel.shared.ypm.pricing;

/**
 * An adjustment (or award) given by a coupon that is evaluated outside the pricing module.
 */
public interface YPMExternalCouponAdjustment {

	public String getCoupon_Id();

	public String getAward_Id();

	public Double getAward_Amount();

	public Double getAward_Applied();
}
