// Stand-in for the server's generated home of YFS_VALIDATION: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Validation;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_ValidationDBHome extends YFCEntityDBHome<YFS_ValidationBase, YFS_Validation> {
	private static YFS_ValidationDBHome instance = new YFS_ValidationDBHome();
	public static YFS_ValidationDBHome getInstance() { return instance; }

	public YFS_ValidationDBHome() {
		super("YFS_VALIDATION", "Validation", "com.pelmevel.shared.dbi.YFS_Validation");
		key("Validation_Key", String.class);
		attr("Validation_ID", String.class);
		attr("Domain", String.class);
		attr("Organization_Code", String.class);
		attr("Input_Template", String.class);
		housekeeping();
	}
}
