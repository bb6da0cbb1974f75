// Stand-in for the server's generated home of YPM_COUPON: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Coupon;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YPM_CouponDBHome extends YFCEntityDBHome<YPM_CouponBase, YPM_Coupon> {
	private static YPM_CouponDBHome instance = new YPM_CouponDBHome();
	public static YPM_CouponDBHome getInstance() { return instance; }

	public YPM_CouponDBHome() {
		super("YPM_COUPON", "Coupon", "com.pelmevel.ypm.customdb.YPM_CouponImpl");
		key("Coupon_Key", String.class);
		attr("Pricing_Rule_Key", String.class);
		attr("Organization_Code", String.class);
		attr("Coupon_ID", String.class);
		attr("Code_Format", String.class);
		attr("Generation_Status", String.class);
		attr("Is_Exclusive", String.class);
		attr("Assigned_Unique_Codes", String.class);
		attr("Number_Of_Codes_To_Generate", Long.class);
		attr("ValidateReferences", String.class, "VALIDATE_REFERENCES");
		attr("Is_External_Coupon", String.class);
		housekeeping();
		uniqueKey("OrganizationCode", "CouponID");
	}
}
