// Stand-in for the server's generated base class of YPM_PRICING_RULE_CATEGORY: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YPM_Pricing_Rule_CategoryBase extends YFCEntity {
	@Override public YPM_Pricing_Rule_CategoryDBHome getDBHome() { return YPM_Pricing_Rule_CategoryDBHome.getInstance(); }

	public Double getQuantity() { return (Double) get("Quantity"); }
}
