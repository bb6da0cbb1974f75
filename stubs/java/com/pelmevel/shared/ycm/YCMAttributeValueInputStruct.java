// Stand-in for the server's YCMAttributeValueInputStruct: an attribute value given to the catalog's attribute checks.
package com.pelmevel.shared.ycm;

public class YCMAttributeValueInputStruct {

	public final String attributeId;
	public final String attributeGroupId;
	public final String attributeDomainId;
	public final String value;
	public final Double doubleValue;
	public final Integer integerValue;

	public YCMAttributeValueInputStruct(String attributeId, String attributeGroupId, String attributeDomainId, String value, Double doubleValue,
			Integer integerValue) {
		this.attributeId = attributeId;
		this.attributeGroupId = attributeGroupId;
		this.attributeDomainId = attributeDomainId;
		this.value = value;
		this.doubleValue = doubleValue;
		this.integerValue = integerValue;
	}
}
