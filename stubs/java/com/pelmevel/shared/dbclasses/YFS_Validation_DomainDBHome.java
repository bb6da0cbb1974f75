// Stand-in for the server's generated home of YFS_VALIDATION_DOMAIN: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Validation_Domain;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Validation_DomainDBHome extends YFCEntityDBHome<YFS_Validation_DomainBase, YFS_Validation_Domain> {
	private static YFS_Validation_DomainDBHome instance = new YFS_Validation_DomainDBHome();
	public static YFS_Validation_DomainDBHome getInstance() { return instance; }

	public YFS_Validation_DomainDBHome() {
		super("YFS_VALIDATION_DOMAIN", "ValidationDomain", "com.pelmevel.shared.dbi.YFS_Validation_Domain");
		key("Validation_Domain_Key", String.class);
		attr("Document_Type", String.class);
		attr("Domain", String.class);
		attr("Organization_Code", String.class);
		attr("Is_Enabled", String.class);
		housekeeping();
	}
}
