// Stand-in for the server's generated base class of YPM_SHIPPING_CHARGE_POLICY: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YPM_Shipping_Charge_PolicyBase extends YFCEntity {
	@Override public YPM_Shipping_Charge_PolicyDBHome getDBHome() { return YPM_Shipping_Charge_PolicyDBHome.getInstance(); }
}
