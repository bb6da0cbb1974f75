// Stand-in for the server's generated base class of YFS_ORDER_HOLD_TYPE: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Order_Hold_TypeBase extends YFCEntity {
	@Override public YFS_Order_Hold_TypeDBHome getDBHome() { return YFS_Order_Hold_TypeDBHome.getInstance(); }
}
