// Stand-in for the server's generated home of YPM_MASS_AUDIT: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Mass_Audit;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YPM_Mass_AuditDBHome extends YFCEntityDBHome<YPM_Mass_AuditBase, YPM_Mass_Audit> {
	private static YPM_Mass_AuditDBHome instance = new YPM_Mass_AuditDBHome();
	public static YPM_Mass_AuditDBHome getInstance() { return instance; }

	public YPM_Mass_AuditDBHome() {
		super("YPM_MASS_AUDIT", "MassAudit", "com.pelmevel.shared.dbi.YPM_Mass_Audit");
		key("Mass_Audit_Key", String.class);
		attr("Mass_Audit_ID", String.class);
		attr("Organization_Code", String.class);
		attr("Table_Name", String.class);
		attr("Operation", String.class);
		attr("Search_Criteria_XML", String.class);
		attr("Update_XML", String.class);
		housekeeping();
	}
}
