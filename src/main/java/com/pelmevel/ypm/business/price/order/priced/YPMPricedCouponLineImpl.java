/*
 * Holds a coupon's status after pricing, built with the coupon ID and filled in through setters or
 * from XML. The validity and applied flags start at "N", so a coupon counts as invalid until
 * pricing marks it. Reference children are built as pricing reference beans through
 * getNewObjectForElementName. The reference list is never null, and the override adjustments stay
 * null unless they are set.
 */
package com.pelmevel.ypm.business.price.order.priced;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.priced.YPMPricedCouponLine;
import com.pelmevel.shared.ypm.pricing.YPMPricingCouponLineReference;
import com.pelmevel.ypm.business.price.order.pricing.YPMPricingCouponLineReferenceImpl;
import com.pelmevel.ypm.util.YPMXMLAwareSupport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The status of a coupon after pricing (a Coupon element of the output): whether it is valid
 * ("Y", "N" or "P" for partly), applied, an item coupon, exclusive, the message code and its
 * attributes, and the coupon's references. The override adjustments come from the coupon's rule.
 */
public class YPMPricedCouponLineImpl extends YPMXMLAwareSupport implements YPMPricedCouponLine {

	private static Map<String, String> _attrMap = new LinkedHashMap<String, String>();
	static {
		_attrMap.put("CouponID", "Coupon_Id");
		_attrMap.put("CouponStatusMsgCode", "Coupon_Status_Msg_Code");
		_attrMap.put("IsValid", "IsValid");
		_attrMap.put("IsApplied", "IsApplied");
		_attrMap.put("IsItemRule", "IsItemRule");
		_attrMap.put("IsExclusive", "IsExclusive");
		// References maps to the ReferenceList property; each Reference child comes from
		// getNewObjectForElementName.
		_attrMap.put("References", "ReferenceList");
	}

	protected YFSContext oCtx = null;
	private String couponId = null;
	/**
	 * Starts as "N", so isValid() returns false until a value is set.
	 */
	private String isValid = "N";
	private String isApplied = "N";
	private String isItemRule = null;
	private String isExclusive = null;
	private String couponStatusMsgCode = null;
	private Map<String, Object> couponStatusAttributes = null;
	/**
	 * Never null: the setter replaces null with an empty list.
	 */
	private List<YPMPricingCouponLineReference> referenceList = new ArrayList<YPMPricingCouponLineReference>();
	/**
	 * True only for the string "Y"; null or any other value gives false.
	 */
	private boolean validateReferences = false;
	/**
	 * Null means no override was given.
	 */
	private Double overrideAdjustment = null;
	private Double overrideMaxAdjustment = null;

	public YPMPricedCouponLineImpl(YFSContext oCtx, String sCouponID) {
		this.oCtx = oCtx;
		this.couponId = sCouponID;
	}

	@Override
	protected Map<String, String> getRegisteredXMLAttributeMap() {
		return _attrMap;
	}

	@Override
	protected Object getNewObjectForElementName(String sElementName) {
		return "Reference".equals(sElementName) ? new YPMPricingCouponLineReferenceImpl() : null;
	}

	public String getCoupon_Id() { return couponId; }
	public void setCoupon_Id(String s) { couponId = s; }
	public String getIsValid() { return isValid; }
	/**
	 * isValid() counts every value except "N" as valid, null included.
	 */
	public void setIsValid(String s) { isValid = s; }
	/** "Y" and "P" (partly valid) are valid. */
	public boolean isValid() { return !"N".equals(getIsValid()); }
	public String getIsApplied() { return isApplied; }
	public void setIsApplied(String s) { isApplied = s; }
	public String getIsItemRule() { return isItemRule; }
	public void setIsItemRule(String s) { isItemRule = s; }
	public String getIsExclusive() { return isExclusive; }
	public void setIsExclusive(String s) { isExclusive = s; }
	public String getCoupon_Status_Msg_Code() { return couponStatusMsgCode; }
	public void setCoupon_Status_Msg_Code(String s) { couponStatusMsgCode = s; }
	public Map<String, Object> getCoupon_Status_Attributes() { return couponStatusAttributes; }
	public void setCoupon_Status_Attributes(Map<String, Object> m) { couponStatusAttributes = m; }
	public List<YPMPricingCouponLineReference> getReferenceList() { return referenceList; }
	/**
	 * A null argument gives a new empty list, so getReferenceList never returns null.
	 */
	public void setReferenceList(List<YPMPricingCouponLineReference> l) { referenceList = l == null ? new ArrayList<YPMPricingCouponLineReference>() : l; }
	public boolean getValidate_References() { return validateReferences; }
	/** The coupon's ValidateReferences flag, "Y" or "N". */
	public void setValidate_References(String s) { validateReferences = "Y".equals(s); }
	public Double getOverride_Adjustment() { return overrideAdjustment; }
	public void setOverride_Adjustment(Double d) { overrideAdjustment = d; }
	public Double getOverride_Max_Adjustment() { return overrideMaxAdjustment; }
	/**
	 * This setter fills the field read by getOverride_Max_Adjustment.
	 */
	public void setOverride_Max_Absolute_Adjustment(Double d) { overrideMaxAdjustment = d; }
}
