// Stand-in for the server's generated entity class of YPM_PRICING_RULE_ORDER_ATTR: the business methods, implemented by YPM_Pricing_Rule_Order_AttrImpl.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_Order_AttrBase;

public abstract class YPM_Pricing_Rule_Order_Attr extends YPM_Pricing_Rule_Order_AttrBase {
}
