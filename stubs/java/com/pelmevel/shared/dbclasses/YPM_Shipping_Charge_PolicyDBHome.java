// Stand-in for the server's generated home of YPM_SHIPPING_CHARGE_POLICY: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Shipping_Charge_Policy;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YPM_Shipping_Charge_PolicyDBHome extends YFCEntityDBHome<YPM_Shipping_Charge_PolicyBase, YPM_Shipping_Charge_Policy> {
	private static YPM_Shipping_Charge_PolicyDBHome instance = new YPM_Shipping_Charge_PolicyDBHome();
	public static YPM_Shipping_Charge_PolicyDBHome getInstance() { return instance; }

	public YPM_Shipping_Charge_PolicyDBHome() {
		super("YPM_SHIPPING_CHARGE_POLICY", "ShippingChargePolicy", "com.pelmevel.ypm.customdb.YPM_Shipping_Charge_PolicyImpl");
		key("Shipping_Charge_Policy_Key", String.class);
		attr("Organization_Code", String.class);
		housekeeping();
		uniqueKey("OrganizationCode");
	}
}
