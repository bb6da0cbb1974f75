package com.pelmevel.ypm.customdb;

import com.pelmevel.shared.dbi.YPM_Pricelist_Line_Attr;
import com.pelmevel.shared.ycp.YFSContext;

/**
 * Wraps the generated pricelist line attribute record with a copy helper and indexed views of its
 * five string, decimal, minimum and maximum columns.
 */
public class YPM_Pricelist_Line_AttrImpl extends YPM_Pricelist_Line_Attr {
	/**
	 * This function creates a new copy of the attribute with a different key. It
	 * does not insert the copy into the database.
	 * 
	 * @param ctx The context of the current transaction.
	 * @param sourceAttr The attribute to copy.
	 * @return A new attribute copy.
	 */
	public static YPM_Pricelist_Line_Attr copyAttribute(YFSContext ctx, YPM_Pricelist_Line_Attr sourceAttr) {
		// create a new attrbiute
		YPM_Pricelist_Line_Attr oCopy = YPM_Pricelist_Line_Attr.newInstance(ctx);

		// Copy attributes
		for (Object name : YPM_Pricelist_Line_Attr.getXMLAttributeNames()) {
			// Every XML-mapped attribute is copied first, so any key or audit column that is not
			// reset below would carry over from the source.
			oCopy.setAttrForXMLName((String) name, sourceAttr.getAttrForXMLName((String) name));
		}

		// Reset the key and audit columns
		oCopy.setPricelist_Line_Attr_Key("");
		// The parent line key is cleared as well, so the caller must attach the copy to a line
		// before it is saved.
		oCopy.setPricelist_Line_Key("");
		oCopy.setCreateprogid("");
		oCopy.setCreatets(null);
		oCopy.setCreateuserid("");
		oCopy.setModifyprogid("");
		oCopy.setModifyts(null);
		oCopy.setModifyuserid("");
		// Lock id and timestamps start fresh so the copy is treated as a new row rather than a
		// later version of the source.
		oCopy.setLockid(0L);

		// Return the copy
		return oCopy;
	}
	
	/**
	 * This method returns an array with the set of string attributes for this object.
	 * 
	 * @return An array with the total set of string attributes for this object.
	 */
	public String[] stringAttrSet() {
		// Create a list with all the string attributes
		return new String[] {
				this.getString_Attr1(),
				this.getString_Attr2(),
				this.getString_Attr3(),
				this.getString_Attr4(),
				this.getString_Attr5()
			};

	}
		
	/**
	 * This method returns the string attribute for the corresponding index.
	 * 
	 * @param i The index of the string attribute we want to retrieve.
	 * @return The string attribute with the corresponding index.
	 */
	public String stringAttr(int i) {
		// The index is zero-based over the five columns: 0 gives String_Attr1 and 4 gives
		// String_Attr5, and anything outside 0..4 throws ArrayIndexOutOfBoundsException.
		return this.stringAttrSet()[i];
	}
	
	/**
	 * This method returns an array with the set of decimal attributes for this object.
	 * 
	 * @return An array with the total set of decimal attributes for this object.
	 */
	public Double[] decimalAttrSet() {
		// Create a list with all the decimal attributes
		return new Double[] {
				this.getDecimal_Attr1(),
				this.getDecimal_Attr2(),
				this.getDecimal_Attr3(),
				this.getDecimal_Attr4(),
				this.getDecimal_Attr5()
			};
	}
		
	/**
	 * This method returns the decimal attribute for the corresponding index.
	 * 
	 * @param i The index of the decimal attribute we want to retrieve.
	 * @return The decimal attribute with the corresponding index.
	 */
	public Double decimalAttr(int i) {
		// Same zero-based 0..4 range as the string columns; an element may be null where the
		// column is unset.
		return this.decimalAttrSet()[i];
	}

	/**
	 * This method returns an array with the set of minimum attributes for this object.
	 * 
	 * @return An array with the total set of minimum attributes for this object.
	 */
	public Double[] minAttrSet() {
		// Create a list with all the minimum attributes
		return new Double[] {
				this.getMin_Attr1(),
				this.getMin_Attr2(),
				this.getMin_Attr3(),
				this.getMin_Attr4(),
				this.getMin_Attr5()
			};
	}
	
	/**
	 * This method returns the minimum attribute for the corresponding index.
	 * 
	 * @param i The index of the minimum attribute we want to retrieve.
	 * @return The minimum attribute with the corresponding index.
	 */
	public Double minAttr(int i) {
		// Index 2 returns Min_Attr3; the array is rebuilt on every call, so changes to it never
		// reach the record.
		return this.minAttrSet()[i];
	}
	
	/**
	 * This method returns an array with the set of maximum attributes for this object.
	 * 
	 * @return An array with the total set of maximum attributes for this object.
	 */
	public Double[] maxAttrSet() {
		// Create a list with all the maximum attributes
		return new Double[] {
				this.getMax_Attr1(),
				this.getMax_Attr2(),
				this.getMax_Attr3(),
				this.getMax_Attr4(),
				this.getMax_Attr5()
			};
	}
	
	/**
	 * This method returns the maximum attribute for the corresponding index.
	 * 
	 * @param i The index of the maximum attribute we want to retrieve.
	 * @return The maximum attribute with the corresponding index.
	 */
	public Double maxAttr(int i) {
		// Max index i pairs with min index i, so the same i gives the two bounds of one range.
		return this.maxAttrSet()[i];
	}
}
