// Stand-in for the server's generated entity class of YFS_ORDER_HOLD_TYPE: its home instantiates this class (there is no hand-written Impl).
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Order_Hold_TypeBase;

public class YFS_Order_Hold_Type extends YFS_Order_Hold_TypeBase {
}
