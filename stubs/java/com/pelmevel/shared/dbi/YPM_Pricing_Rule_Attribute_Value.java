// Stand-in for the server's generated entity class of YPM_PRICING_RULE_ATTR_VALUE: the business methods, implemented by YPM_Pricing_Rule_Attribute_ValueImpl.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_Attribute_ValueBase;
import com.pelmevel.shared.ycm.YCMAttributeValueInputStruct;
import com.pelmevel.shared.ypm.struct.ItemAttributeStruct;

public abstract class YPM_Pricing_Rule_Attribute_Value extends YPM_Pricing_Rule_Attribute_ValueBase {
	public abstract YFS_Attribute getAttribute();
	public abstract boolean isAssignedValueValid();
	public abstract boolean isAttributeValidForPricing();
	public abstract YCMAttributeValueInputStruct getAttributeValueInputStruct();
	public abstract ItemAttributeStruct getItemAttributeStruct();
}
