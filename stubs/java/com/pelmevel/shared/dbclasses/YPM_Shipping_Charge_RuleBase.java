// Stand-in for the server's generated base class of YPM_SHIPPING_CHARGE_RULE: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YPM_Shipping_Charge_RuleBase extends YFCEntity {
	@Override public YPM_Shipping_Charge_RuleDBHome getDBHome() { return YPM_Shipping_Charge_RuleDBHome.getInstance(); }
}
