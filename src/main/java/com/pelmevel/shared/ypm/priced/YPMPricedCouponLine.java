package com.pelmevel.shared.ypm.priced;

import java.util.Map;

/**
 * The outcome of one coupon in a pricing output. The flags hold "Y", "N" (IsValid also "P").
 */
public interface YPMPricedCouponLine {

	public String getCoupon_Id();

	public void setCoupon_Id(String couponId);

	/**
	 * Holds "Y", "N" or "P"; the setter takes the same strings.
	 */
	public String getIsValid();

	public void setIsValid(String isValid);

	/**
	 * Boolean view of the IsValid flag.
	 */
	public boolean isValid();

	public String getIsApplied();

	public void setIsApplied(String isApplied);

	public String getIsItemRule();

	public void setIsItemRule(String isItemRule);

	public String getIsExclusive();

	public void setIsExclusive(String isExclusive);

	public String getCoupon_Status_Msg_Code();

	public void setCoupon_Status_Msg_Code(String couponStatusMsgCode);

	public Map<String, Object> getCoupon_Status_Attributes();

	public void setCoupon_Status_Attributes(Map<String, Object> couponStatusAttributes);
}
