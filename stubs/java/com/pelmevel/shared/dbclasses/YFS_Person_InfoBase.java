// Stand-in for the server's generated base class of YFS_PERSON_INFO: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Person_Info;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Person_InfoBase extends YFCEntity {
	public static YFS_Person_Info newInstance() { return YFS_Person_InfoDBHome.getInstance().newEntity(null); }
	@Override public YFS_Person_InfoDBHome getDBHome() { return YFS_Person_InfoDBHome.getInstance(); }
}
