// Stand-in for the server's generated entity class of YPM_SHIPPING_CHARGE_RULE: the business methods, implemented by YPM_Shipping_Charge_RuleImpl.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YPM_Shipping_Charge_RuleBase;

public abstract class YPM_Shipping_Charge_Rule extends YPM_Shipping_Charge_RuleBase {
}
