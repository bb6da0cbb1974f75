// Stand-in for the server's generated home of YFS_COMMON_CODE: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Common_Code;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Common_CodeDBHome extends YFCEntityDBHome<YFS_Common_CodeBase, YFS_Common_Code> {
	private static YFS_Common_CodeDBHome instance = new YFS_Common_CodeDBHome();
	public static YFS_Common_CodeDBHome getInstance() { return instance; }

	public YFS_Common_CodeDBHome() {
		super("YFS_COMMON_CODE", "CommonCode", "com.pelmevel.shared.dbi.YFS_Common_Code");
		key("Common_Code_Key", String.class);
		attr("Code_Type", String.class);
		attr("Code_Value", String.class);
		attr("Organization_Code", String.class);
		attr("Code_Short_Description", String.class);
		housekeeping();
	}
}
