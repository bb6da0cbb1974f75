/*
 * A plain bean for an externally computed award, read from and written to XML through its
 * attribute map.
 */
package com.pelmevel.ypm.business.price.order.pricing;

import com.pelmevel.shared.ypm.pricing.YPMExternalCouponAdjustment;
import com.pelmevel.ypm.util.YPMXMLAwareSupport;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An award computed outside pricing (an Award element): the coupon it belongs to, the amount
 * awarded and the part of it already applied.
 */
public class YPMExternalCouponAdjustmentImpl extends YPMXMLAwareSupport implements YPMExternalCouponAdjustment {

	/**
	 * Keys are the XML names; values are the property names served by the getters and setters
	 * below.
	 */
	private static Map<String, String> _attrMap = new LinkedHashMap<String, String>();
	static {
		_attrMap.put("CouponID", "Coupon_Id");
		_attrMap.put("AwardID", "Award_Id");
		_attrMap.put("AwardAmount", "Award_Amount");
		_attrMap.put("AwardApplied", "Award_Applied");
	}

	private String couponId = null;
	private String awardId = null;
	/**
	 * Null when the input gives no amount; nothing here checks that the applied part stays within
	 * the award amount.
	 */
	private Double awardAmount = null;
	private Double awardApplied = null;

	@Override
	protected Map<String, String> getRegisteredXMLAttributeMap() {
		return _attrMap;
	}

	public String getCoupon_Id() { return couponId; }
	public void setCoupon_Id(String s) { couponId = s; }
	public String getAward_Id() { return awardId; }
	public void setAward_Id(String s) { awardId = s; }
	public Double getAward_Amount() { return awardAmount; }
	public void setAward_Amount(Double d) { awardAmount = d; }
	public Double getAward_Applied() { return awardApplied; }
	public void setAward_Applied(Double d) { awardApplied = d; }
}
