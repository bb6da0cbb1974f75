// Stand-in for the server's generated entity class of YPM_PRICING_RULE_PRICE_TYPE_TARGET: its home instantiates this class (there is no hand-written Impl).
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_Price_Type_TargetBase;

public class YPM_Pricing_Rule_Price_Type_Target extends YPM_Pricing_Rule_Price_Type_TargetBase {
}
