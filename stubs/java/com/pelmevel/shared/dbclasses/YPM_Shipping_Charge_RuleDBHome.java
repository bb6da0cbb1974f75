// Stand-in for the server's generated home of YPM_SHIPPING_CHARGE_RULE: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Shipping_Charge_Rule;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YPM_Shipping_Charge_RuleDBHome extends YFCEntityDBHome<YPM_Shipping_Charge_RuleBase, YPM_Shipping_Charge_Rule> {
	private static YPM_Shipping_Charge_RuleDBHome instance = new YPM_Shipping_Charge_RuleDBHome();
	public static YPM_Shipping_Charge_RuleDBHome getInstance() { return instance; }

	public YPM_Shipping_Charge_RuleDBHome() {
		super("YPM_SHIPPING_CHARGE_RULE", "ShippingChargeRule", "com.pelmevel.ypm.customdb.YPM_Shipping_Charge_RuleImpl");
		key("Shipping_Charge_Rule_Key", String.class);
		attr("Shipping_Charge_Policy_Key", String.class);
		housekeeping();
	}
}
