package com.pelmevel.ypm.customdb;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Target_Attribute_Value;
import com.pelmevel.shared.ypm.struct.ItemAttributeStruct;

/**
 * Target attribute value of a pricing rule; its value is the double, the integer or else the text
 * value, as for the trigger attribute values.
 */
public class YPM_Pricing_Rule_Target_Attribute_ValueImpl extends YPM_Pricing_Rule_Target_Attribute_Value {

	@Override
	public ItemAttributeStruct getItemAttributeStruct() {
		// First non-null value wins: double, then integer, then text. The value is null only when
		// all three are absent.
		Object value = getAttrForXMLName("TargetAttributeDoubleValue");
		if (value == null) {
			value = getAttrForXMLName("TargetAttributeIntegerValue");
		}
		if (value == null) {
			value = getAttrForXMLName("TargetAttributeValue");
		}
		return new ItemAttributeStruct((String) getAttrForXMLName("TargetAttributeDomainID"), (String) getAttrForXMLName("TargetAttributeGroupID"),
				(String) getAttrForXMLName("TargetAttributeID"), value);
	}
}
