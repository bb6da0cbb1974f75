// Stand-in for the server's generated entity class of YPM_PRICING_RULE_ITEM: its home instantiates this class (there is no hand-written Impl).
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_ItemBase;

public class YPM_Pricing_Rule_Item extends YPM_Pricing_Rule_ItemBase {
}
