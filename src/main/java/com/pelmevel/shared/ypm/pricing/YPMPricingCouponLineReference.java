package com.pelmevel.shared.ypm.pricing;

/**
 * A reference (for instance a serial number) given with a coupon.
 */
public interface YPMPricingCouponLineReference {

	public String getReference_Id();

	public Integer getReference_Sequence();

	public boolean getIsValid();

	public void setIsValid(boolean isValid);

	public String getIs_Unique();

	/**
	 * @return "Y" or "N"
	 */
	public String getReference_Applied();

	/**
	 * Takes "Y" or "N", as the getter returns.
	 */
	public void setReference_Applied(String referenceApplied);

	public void setReference_Status_Msg_Code(String statusMsgCode);
}
