package com.pelmevel.ypm.customdb;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Target_Item;

/**
 * Target item of a pricing rule; all its behaviour is the generated entity's.
 */
public class YPM_Pricing_Rule_Target_ItemImpl extends YPM_Pricing_Rule_Target_Item {
}
