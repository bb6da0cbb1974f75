// Stand-in for the server's generated home of YPM_PROMOTION_USAGE_H: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Promotion_Usage_H;

public class YPM_Promotion_Usage_HDBHome extends YPM_Promotion_UsageDBHome {
	private static YPM_Promotion_Usage_HDBHome instance = new YPM_Promotion_Usage_HDBHome();
	public static YPM_Promotion_Usage_HDBHome getInstance() { return instance; }

	public YPM_Promotion_Usage_HDBHome() {
		super("YPM_PROMOTION_USAGE_H", "PromotionUsageH", "com.pelmevel.shared.dbi.YPM_Promotion_Usage_H");
	}
}
