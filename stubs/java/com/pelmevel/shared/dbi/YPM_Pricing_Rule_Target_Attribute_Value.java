// Stand-in for the server's generated entity class of YPM_PRICING_RULE_TGT_ATTR_VALUE: the business methods, implemented by YPM_Pricing_Rule_Target_Attribute_ValueImpl.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_Target_Attribute_ValueBase;
import com.pelmevel.shared.ypm.struct.ItemAttributeStruct;

public abstract class YPM_Pricing_Rule_Target_Attribute_Value extends YPM_Pricing_Rule_Target_Attribute_ValueBase {
	public abstract ItemAttributeStruct getItemAttributeStruct();
}
