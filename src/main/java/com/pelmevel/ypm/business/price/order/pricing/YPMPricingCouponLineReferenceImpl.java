/*
 * Holds one coupon reference's input attributes and the outcome fields that pricing writes back,
 * all moved to and from XML through the attribute map below.
 */
package com.pelmevel.ypm.business.price.order.pricing;

import com.pelmevel.shared.ypm.pricing.YPMPricingCouponLineReference;
import com.pelmevel.ypm.util.YPMXMLAwareSupport;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One reference of a coupon (a Reference element of a Coupon), used in ReferenceSequence order;
 * IsValid and ReferenceApplied ("Y"/"N") record what pricing made of it.
 */
public class YPMPricingCouponLineReferenceImpl extends YPMXMLAwareSupport implements YPMPricingCouponLineReference {

	/**
	 * Keys are the XML attribute names and values the property names the accessors use, e.g.
	 * ReferenceID reaches setReference_Id; the map is static and shared by every instance.
	 */
	private static Map<String, String> _attrMap = new LinkedHashMap<String, String>();
	static {
		_attrMap.put("ReferenceID", "Reference_Id");
		_attrMap.put("ReferenceSequence", "Reference_Sequence");
		_attrMap.put("IsUnique", "Is_Unique");
		_attrMap.put("IsValid", "IsValid");
		_attrMap.put("ReferenceApplied", "Reference_Applied");
		_attrMap.put("ReferenceStatusMsgCode", "Reference_Status_Msg_Code");
	}

	private String referenceId = null;
	/**
	 * Stays null when ReferenceSequence is absent, so code that orders references by it has to
	 * cope with a missing sequence.
	 */
	private Integer referenceSequence = null;
	private String isUnique = null;
	/**
	 * A reference counts as valid until something sets it otherwise.
	 */
	private boolean isValid = true;
	/**
	 * Starts as "N" and changes only through the setter, so a reference that pricing never touches
	 * reads as not applied.
	 */
	private String referenceApplied = "N";
	private String referenceStatusMsgCode = null;

	@Override
	protected Map<String, String> getRegisteredXMLAttributeMap() {
		return _attrMap;
	}

	public String getReference_Id() { return referenceId; }
	public void setReference_Id(String s) { referenceId = s; }
	public Integer getReference_Sequence() { return referenceSequence; }
	public void setReference_Sequence(Integer i) { referenceSequence = i; }
	public String getIs_Unique() { return isUnique; }
	public void setIs_Unique(String s) { isUnique = s; }
	public boolean getIsValid() { return isValid; }
	public void setIsValid(boolean b) { isValid = b; }
	public String getReference_Applied() { return referenceApplied; }
	public void setReference_Applied(String s) { referenceApplied = s; }
	public String getReference_Status_Msg_Code() { return referenceStatusMsgCode; }
	public void setReference_Status_Msg_Code(String s) { referenceStatusMsgCode = s; }
}
