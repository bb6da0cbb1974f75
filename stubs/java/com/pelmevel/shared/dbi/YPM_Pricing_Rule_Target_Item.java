// Stand-in for the server's generated entity class of YPM_PRICING_RULE_TARGET_ITEM: the business methods, implemented by YPM_Pricing_Rule_Target_ItemImpl.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_Target_ItemBase;

public abstract class YPM_Pricing_Rule_Target_Item extends YPM_Pricing_Rule_Target_ItemBase {
}
