package com.pelmevel.ypm.business.price.order.pricing;

import com.pelmevel.shared.ypm.pricing.YPMPricingCouponLine;
import com.pelmevel.ypm.util.YPMXMLAwareSupport;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A Coupon element of the order input: the coupon to apply, and whether it is a coupon of an
 * external system (its award then comes in as an external coupon adjustment).
 */
public class YPMPricingCouponLineImpl extends YPMXMLAwareSupport implements YPMPricingCouponLine {

	private static Map<String, String> _attrMap = new LinkedHashMap<String, String>();
	static {
		_attrMap.put("CouponID", "Coupon_Id");
		_attrMap.put("IsExternalCoupon", "Is_External_Coupon");
	}

	private String couponId = null;
	/**
	 * False unless IsExternalCoupon is given. The same bean is read for the order's
	 * DeletedPromotion elements, which use these attributes.
	 */
	private boolean isExternalCoupon = false;

	@Override
	protected Map<String, String> getRegisteredXMLAttributeMap() {
		return _attrMap;
	}

	public String getCoupon_Id() { return couponId; }
	public void setCoupon_Id(String s) { couponId = s; }
	public boolean getIs_External_Coupon() { return isExternalCoupon; }
	public void setIs_External_Coupon(boolean b) { isExternalCoupon = b; }
}
