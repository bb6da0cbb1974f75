// Stand-in for the server's generated base class of YFS_CUSTOMER: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_CustomerBase extends YFCEntity {
	@Override public YFS_CustomerDBHome getDBHome() { return YFS_CustomerDBHome.getInstance(); }
}
