// Stand-in for the server's generated base class of YPM_COUPON_CODE: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YPM_Coupon_CodeBase extends YFCEntity {
	@Override public YPM_Coupon_CodeDBHome getDBHome() { return YPM_Coupon_CodeDBHome.getInstance(); }

	public String getCustomerID() { return (String) get("CustomerID"); }
	public String getCustomer_Contact_Id() { return (String) get("CustomerContactId"); }
}
