// Stand-in for the server's generated base class of YFS_COMMON_CODE: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Common_CodeBase extends YFCEntity {
	@Override public YFS_Common_CodeDBHome getDBHome() { return YFS_Common_CodeDBHome.getInstance(); }
}
