// Stand-in for the server's generated base class of YPM_COUPON_CODE_BATCH: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Coupon_Code_Batch;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YPM_Coupon_Code_BatchBase extends YFCEntity {
	public static YPM_Coupon_Code_Batch newInstance(YFCDBContext ctx) { return YPM_Coupon_Code_BatchDBHome.getInstance().newEntity(ctx); }
	@Override public YPM_Coupon_Code_BatchDBHome getDBHome() { return YPM_Coupon_Code_BatchDBHome.getInstance(); }

	public void setOrganization_Code(String value) { set("OrganizationCode", value); }
	public void setCoupon_ID(String value) { set("CouponID", value); }
	public void setBatch_Number(int value) { set("BatchNumber", value); }
	public int getNumber_Of_Codes() { return getIntValue("NumberOfCodes"); }
	public void setNumber_Of_Codes(int value) { set("NumberOfCodes", value); }
	public int getTotal_Codes() { return getIntValue("TotalCodes"); }
	public void setTotal_Codes(int value) { set("TotalCodes", value); }
	public long getSeed() { return getLongValue("Seed"); }
	public void setSeed(long value) { set("Seed", value); }
}
