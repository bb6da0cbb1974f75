/*
 * Wraps the trigger category row as an ItemCategoryStruct made from its CategoryDomain and
 * CategoryPath columns.
 */
package com.pelmevel.ypm.customdb;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Category;
import com.pelmevel.shared.ypm.struct.ItemCategoryStruct;

/**
 * Trigger category of a pricing rule.
 */
public class YPM_Pricing_Rule_CategoryImpl extends YPM_Pricing_Rule_Category {

	@Override
	public ItemCategoryStruct getItemCategoryStruct() {
		// A null column passes through the String cast as null.
		return new ItemCategoryStruct((String) getAttrForXMLName("CategoryDomain"), (String) getAttrForXMLName("CategoryPath"));
	}
}
