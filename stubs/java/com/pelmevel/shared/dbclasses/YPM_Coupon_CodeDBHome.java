// Stand-in for the server's generated home of YPM_COUPON_CODE: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Coupon_Code;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YPM_Coupon_CodeDBHome extends YFCEntityDBHome<YPM_Coupon_CodeBase, YPM_Coupon_Code> {
	private static YPM_Coupon_CodeDBHome instance = new YPM_Coupon_CodeDBHome();
	public static YPM_Coupon_CodeDBHome getInstance() { return instance; }

	public YPM_Coupon_CodeDBHome() {
		super("YPM_COUPON_CODE", "CouponCode", "com.pelmevel.shared.dbi.YPM_Coupon_Code");
		key("Coupon_Code_Key", String.class);
		attr("Organization_Code", String.class);
		attr("Coupon_ID", String.class);
		attr("Coupon_Code", String.class);
		attr("CustomerID", String.class, "CUSTOMER_ID");
		attr("Customer_Contact_Id", String.class);
		housekeeping();
	}
}
