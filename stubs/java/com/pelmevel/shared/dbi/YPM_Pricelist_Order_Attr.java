// Stand-in for the server's generated entity class of YPM_PRICELIST_ORDER_ATTR: the business methods, implemented by YPM_Pricelist_Order_AttrImpl.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YPM_Pricelist_Order_AttrBase;

public abstract class YPM_Pricelist_Order_Attr extends YPM_Pricelist_Order_AttrBase {
}
