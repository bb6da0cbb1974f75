package com.pelmevel.ypm.customdb;

import com.pelmevel.shared.dbi.YPM_Coupon;
import com.pelmevel.shared.ypm.pricing.YPMPricingCouponLineReference;

import java.util.ArrayList;
import java.util.List;

/**
 * Coupon of a pricing rule. Its references (for instance serial numbers) come with the coupon
 * lines of a pricing call and are not stored, so a coupon read from the database has none.
 */
public class YPM_CouponImpl extends YPM_Coupon {

	private final List<YPMPricingCouponLineReference> referenceList = new ArrayList<YPMPricingCouponLineReference>();

	@Override
	public boolean isExclusive() {
		return equals("Y", getIs_Exclusive());
	}

	@Override
	public List<YPMPricingCouponLineReference> getReferenceList() {
		// The list itself, not a copy: references are added through it, and each coupon object
		// holds its own list.
		return referenceList;
	}
}
