// Stand-in for the server's generated home of YPM_COUPON_POLICY: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Coupon_Policy;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YPM_Coupon_PolicyDBHome extends YFCEntityDBHome<YPM_Coupon_PolicyBase, YPM_Coupon_Policy> {
	private static YPM_Coupon_PolicyDBHome instance = new YPM_Coupon_PolicyDBHome();
	public static YPM_Coupon_PolicyDBHome getInstance() { return instance; }

	public YPM_Coupon_PolicyDBHome() {
		super("YPM_COUPON_POLICY", "CouponPolicy", "com.pelmevel.shared.dbi.YPM_Coupon_Policy");
		key("Coupon_Policy_Key", String.class);
		attr("Organization_Code", String.class);
		attr("Coupon_Id_Length", Long.class);
		attr("Coupon_Id_Starting_Index", Long.class);
		attr("Pad_Char", String.class);
		housekeeping();
	}
}
