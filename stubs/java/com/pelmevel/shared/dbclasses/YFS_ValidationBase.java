// Stand-in for the server's generated base class of YFS_VALIDATION: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_ValidationBase extends YFCEntity {
	@Override public YFS_ValidationDBHome getDBHome() { return YFS_ValidationDBHome.getInstance(); }

	public String getValidation_ID() { return (String) get("ValidationID"); }
}
