package com.pelmevel.ypm.customdb;

import com.pelmevel.shared.dbi.YPM_Shipping_Charge_Policy;

/**
 * Shipping charge policy of an organization; all its behaviour is the generated entity's.
 */
public class YPM_Shipping_Charge_PolicyImpl extends YPM_Shipping_Charge_Policy {
}
