// Stand-in for the server's generated base class of YPM_PRICING_RULE_TGT_ATTR_VALUE: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YPM_Pricing_Rule_Target_Attribute_ValueBase extends YFCEntity {
	@Override public YPM_Pricing_Rule_Target_Attribute_ValueDBHome getDBHome() { return YPM_Pricing_Rule_Target_Attribute_ValueDBHome.getInstance(); }

	public Double getQuantity() { return (Double) get("Quantity"); }
}
