package com.pelmevel.ypm.customdb;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Order_Attr;
import com.pelmevel.shared.ycp.YFSContext;

/**
 * Pricing rule order attribute with a copy helper that produces an unsaved duplicate.
 */
public class YPM_Pricing_Rule_Order_AttrImpl extends YPM_Pricing_Rule_Order_Attr {
	/**
	 * This function creates a new copy of the attribute with a different key. It
	 * does not insert the copy into the database.
	 * 
	 * @param ctx The context of the current transaction.
	 * @param sourceAttr The attribute to copy.
	 * @return A new attribute copy.
	 */
	public static YPM_Pricing_Rule_Order_Attr copyAttribute(YFSContext ctx, YPM_Pricing_Rule_Order_Attr sourceAttr) {
		// create a new attribute
		YPM_Pricing_Rule_Order_Attr oCopy = YPM_Pricing_Rule_Order_Attr.newInstance(ctx);

		// Copy attributes
		for (Object name : YPM_Pricing_Rule_Order_Attr.getXMLAttributeNames()) {
			oCopy.setAttrForXMLName((String) name, sourceAttr.getAttrForXMLName((String) name));
		}

		// Reset the key and audit columns
		oCopy.setPricing_Rule_Order_Attr_Key("");
		// The audit columns and lock id are cleared so the copy saves as a new row; the parent
		// reference is copied from the source unchanged.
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
}
