// Stand-in for the server's generated entity class of YPM_SHIPPING_CHARGE_POLICY: the business methods, implemented by YPM_Shipping_Charge_PolicyImpl.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YPM_Shipping_Charge_PolicyBase;

public abstract class YPM_Shipping_Charge_Policy extends YPM_Shipping_Charge_PolicyBase {
}
