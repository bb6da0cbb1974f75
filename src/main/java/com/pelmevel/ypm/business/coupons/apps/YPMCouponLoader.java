package com.pelmevel.ypm.business.coupons.apps;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.pricing.YPMPricingCouponLine;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.cartPricer.apps.YPMCacheExecutionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the coupon rules of the coupons the priceable passes. External coupons have no rule and
 * are left out.
 */
public class YPMCouponLoader {

	public List<YPM_Pricing_Rule> getAllCoupons(YFSContext oCtx, IYPMPriceableEntity priceable) {
		// Only internal coupons are looked up here.
		List<YPMPricingCouponLine> coupons = priceable.getInternalCouponLineList();
		// With no internal coupon the cache manager is not called, and a new empty list is
		// returned.
		if (coupons == null || coupons.isEmpty()) {
			return new ArrayList<YPM_Pricing_Rule>();
		}
		return new YPMCacheExecutionManager().getCouponRules(coupons, priceable);
	}
}
