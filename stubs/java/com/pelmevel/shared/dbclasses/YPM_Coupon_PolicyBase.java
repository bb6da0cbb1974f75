// Stand-in for the server's generated base class of YPM_COUPON_POLICY: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YPM_Coupon_PolicyBase extends YFCEntity {
	@Override public YPM_Coupon_PolicyDBHome getDBHome() { return YPM_Coupon_PolicyDBHome.getInstance(); }

	public String getOrganization_Code() { return (String) get("OrganizationCode"); }
	public long getCoupon_Id_Length() { return getLongValue("CouponIdLength"); }
	public long getCoupon_Id_Starting_Index() { return getLongValue("CouponIdStartingIndex"); }
	public String getPad_Char() { return (String) get("PadChar"); }
}
