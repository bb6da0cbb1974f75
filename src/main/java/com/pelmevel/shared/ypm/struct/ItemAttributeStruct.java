package com.pelmevel.shared.ypm.struct;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Attribute_Value;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Target_Attribute_Value;

import java.math.BigDecimal;

/**
 * An item attribute value (attribute domain, group, attribute and value), as items have it and as
 * pricing rules name it for their triggers and targets. Identity is the key, "domain:group:attribute:value"
 * (no "|", which rule references use as separator); numeric values are written without trailing
 * zeros so 10, 10.0 and 10.00 are one value. A struct also equals a rule
 * trigger or target attribute value naming the same attribute value.
 */
public class ItemAttributeStruct {

	private final String key;

	public ItemAttributeStruct(String attributeDomainID, String attributeGroupID, String attributeID, Object value) {
		// A null part appears as "null" in the key, and a null value as an empty string. Example:
		// domain D, group G, attribute Size and value 10.50 give D:G:Size:10.5.
		this.key = attributeDomainID + ":" + attributeGroupID + ":" + attributeID + ":" + valueString(value);
	}

	public ItemAttributeStruct(YPM_Pricing_Rule_Attribute_Value attrValue) {
		// The double value wins over the integer value, and the integer value over the text value;
		// only the first one that is present counts.
		this(attrValue.getTrigger_Attribute_Domain_ID(), attrValue.getTrigger_Attribute_Group_ID(),
				attrValue.getTrigger_Attribute_ID(),
				attrValue.getTrigger_Attribute_Double_Value() != null ? attrValue.getTrigger_Attribute_Double_Value()
						: attrValue.getTrigger_Attribute_Integer_Value() != null ? attrValue.getTrigger_Attribute_Integer_Value()
								: attrValue.getTrigger_Attribute_Value());
	}

	private static String valueString(Object value) {
		// stripTrailingZeros alone would print 10 as 1E+1, so toPlainString is needed. With it,
		// 10, 10.0 and 10.00 all give "10".
		if (value instanceof Double || value instanceof Integer || value instanceof Long)
			return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
		return value == null ? "" : value.toString();
	}

	public String getKey() {
		return key;
	}

	@Override
	public boolean equals(Object o) {
		// A rule trigger or target attribute value is compared through the struct it gives, so it
		// can equal a struct naming the same value.
		if (o instanceof YPM_Pricing_Rule_Attribute_Value)
			o = ((YPM_Pricing_Rule_Attribute_Value) o).getItemAttributeStruct();
		else if (o instanceof YPM_Pricing_Rule_Target_Attribute_Value)
			o = ((YPM_Pricing_Rule_Target_Attribute_Value) o).getItemAttributeStruct();
		return o instanceof ItemAttributeStruct && key.equals(((ItemAttributeStruct) o).key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public String toString() {
		return key;
	}
}
