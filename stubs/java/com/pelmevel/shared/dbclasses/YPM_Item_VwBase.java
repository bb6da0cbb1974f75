// Stand-in for the server's generated base class of YPM_ITEM_VW: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YPM_Item_VwBase extends YFCEntity {
	@Override public YPM_Item_VwDBHome getDBHome() { return YPM_Item_VwDBHome.getInstance(); }
}
