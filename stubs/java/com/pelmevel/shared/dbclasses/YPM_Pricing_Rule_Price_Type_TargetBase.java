// Stand-in for the server's generated base class of YPM_PRICING_RULE_PRICE_TYPE_TARGET: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YPM_Pricing_Rule_Price_Type_TargetBase extends YFCEntity {
	@Override public YPM_Pricing_Rule_Price_Type_TargetDBHome getDBHome() { return YPM_Pricing_Rule_Price_Type_TargetDBHome.getInstance(); }

	public String getPrice_Type_Name() { return (String) get("PriceTypeName"); }
}
