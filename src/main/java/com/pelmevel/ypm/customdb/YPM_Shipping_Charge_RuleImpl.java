package com.pelmevel.ypm.customdb;

import com.pelmevel.shared.dbi.YPM_Shipping_Charge_Rule;

/**
 * Shipping charge rule of a policy; all its behaviour is the generated entity's.
 */
public class YPM_Shipping_Charge_RuleImpl extends YPM_Shipping_Charge_Rule {
}
