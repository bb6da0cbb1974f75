// Stand-in for the server's generated base class of YPM_PRICING_RULE_TARGET_ITEM: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YPM_Pricing_Rule_Target_ItemBase extends YFCEntity {
	@Override public YPM_Pricing_Rule_Target_ItemDBHome getDBHome() { return YPM_Pricing_Rule_Target_ItemDBHome.getInstance(); }

	public String getTarget_Item_ID() { return (String) get("TargetItemID"); }
	public String getTarget_UOM() { return (String) get("TargetUOM"); }
	public Double getQuantity() { return (Double) get("Quantity"); }
}
