// Stand-in for the server's generated base class of YPM_PRICING_RULE_ITEM: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YPM_Pricing_Rule_ItemBase extends YFCEntity {
	@Override public YPM_Pricing_Rule_ItemDBHome getDBHome() { return YPM_Pricing_Rule_ItemDBHome.getInstance(); }

	public String getItem_ID() { return (String) get("ItemID"); }
	public String getUnit_Of_Measure() { return (String) get("UnitOfMeasure"); }
	public Double getQuantity() { return (Double) get("Quantity"); }
}
