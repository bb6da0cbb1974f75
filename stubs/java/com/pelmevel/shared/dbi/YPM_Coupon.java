// Stand-in for the server's generated entity class of YPM_COUPON: the business methods, implemented by YPM_CouponImpl.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YPM_CouponBase;
import com.pelmevel.shared.ypm.pricing.YPMPricingCouponLineReference;
import java.util.List;

public abstract class YPM_Coupon extends YPM_CouponBase {
	public abstract boolean isExclusive();
	public abstract List<YPMPricingCouponLineReference> getReferenceList();
}
