// Stand-in for the server's generated base class of YPM_PROMOTION_USAGE: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YPM_Promotion_UsageBase extends YFCEntity {
	@Override public YPM_Promotion_UsageDBHome getDBHome() { return YPM_Promotion_UsageDBHome.getInstance(); }

	public String getPromotion_Usage_Key() { return (String) get("PromotionUsageKey"); }
	public String getPromotion_Reference() { return (String) get("PromotionReference"); }
	public String getOrder_Reference() { return (String) get("OrderReference"); }
}
