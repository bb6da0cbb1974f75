package com.pelmevel.ypm.customdb;

import com.pelmevel.shared.dbi.YPM_Pricelist_Order_Attr;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.util.YFCCommon;

/**
 * Order attribute on a pricelist, holding a text, number, boolean or min/max range value checked
 * against an incoming value.
 */
public class YPM_Pricelist_Order_AttrImpl extends YPM_Pricelist_Order_Attr {
	
	/**
	 * This function creates a new copy of the attribute with a different key. It
	 * does not insert the copy into the database.
	 * 
	 * @param ctx The context of the current transaction.
	 * @param sourceAttr The attribute to copy.
	 * @return A new attribute copy.
	 */
	public static YPM_Pricelist_Order_Attr copyAttribute(YFSContext ctx, YPM_Pricelist_Order_Attr sourceAttr) {
		// create a new attribute
		YPM_Pricelist_Order_Attr oCopy = YPM_Pricelist_Order_Attr.newInstance(ctx);

		// Copy attributes
		for (Object name : YPM_Pricelist_Order_Attr.getXMLAttributeNames()) {
			oCopy.setAttrForXMLName((String) name, sourceAttr.getAttrForXMLName((String) name));
		}

		// Reset the key and audit columns
		oCopy.setPricelist_Order_Attr_Key("");		
		// Unlike the line copy, no parent key is cleared here, so the copy keeps the source's
		// parent reference.
		oCopy.setCreateprogid("");
		oCopy.setCreatets(null);
		oCopy.setCreateuserid("");
		oCopy.setModifyprogid("");
		oCopy.setModifyts(null);
		oCopy.setModifyuserid("");
		oCopy.setLockid(0L);

		// Return the copy
		return oCopy;
	}
	
	/**
	 * This method verifies whether the specified attribute value matches the desired value.
	 * 
	 * @param sAttributeValue The attribute value to check.
	 * @return True if it matches, false otherwise.
	 */
	public boolean checkAttributeMatch(String sAttributeValue) {
		// Checks run in a fixed order and the first non-empty value type decides the result, so a
		// record with both text and number set is judged on text only.
		if (!YFCCommon.isStringVoid(this.getOrder_Attribute_Text_Value())) return YFCCommon.equals(this.getOrder_Attribute_Text_Value(), sAttributeValue, false);
		if (this.getOrder_Attribute_Number_Value() != null) {
			// We will just convert the attribute value to a decimal for comparison
			double dValue = Double.parseDouble(sAttributeValue);
			// A number value requires sAttributeValue to parse as a double; null or non-numeric
			// input throws instead of returning false.
			return YFCCommon.equals(this.getOrder_Attribute_Number_Value().doubleValue(), dValue);
		}
		if (!YFCCommon.isStringVoid(this.getOrder_Attribute_Boolean_Value())) {
			// Boolean values compare case-insensitively, so "y" matches "Y".
			return YFCCommon.equalsIgnoreCase(this.getOrder_Attribute_Boolean_Value(), sAttributeValue);
		}
		if (this.getOrder_Attribute_Max_Value() != null) {
			// In this case we have to convert the attribute value to a number and verify that it is within range
			double dValue = Double.parseDouble(sAttributeValue);
			// The range is half-open: with min 10 and max 20, 10 matches and 20 does not. Min is
			// unboxed here, so a null min with a set max throws.
			return (this.getOrder_Attribute_Min_Value() <= dValue) && (dValue < this.getOrder_Attribute_Max_Value());
		}
		
		// A record with no value of any type matches nothing.
		return false;
	}
}
