// Stand-in for the server's generated home of YPM_COUPON_CODE_BATCH: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Coupon_Code_Batch;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YPM_Coupon_Code_BatchDBHome extends YFCEntityDBHome<YPM_Coupon_Code_BatchBase, YPM_Coupon_Code_Batch> {
	private static YPM_Coupon_Code_BatchDBHome instance = new YPM_Coupon_Code_BatchDBHome();
	public static YPM_Coupon_Code_BatchDBHome getInstance() { return instance; }

	public YPM_Coupon_Code_BatchDBHome() {
		super("YPM_COUPON_CODE_BATCH", "CouponCodeBatch", "com.pelmevel.ypm.customdb.YPM_Coupon_Code_BatchImpl");
		key("Coupon_Code_Batch_Key", String.class);
		attr("Organization_Code", String.class);
		attr("Coupon_ID", String.class);
		attr("Batch_Number", Integer.class);
		attr("Number_Of_Codes", Integer.class);
		attr("Total_Codes", Integer.class);
		attr("Seed", Long.class);
		attr("Base_Values", String.class);
		housekeeping();
	}
}
