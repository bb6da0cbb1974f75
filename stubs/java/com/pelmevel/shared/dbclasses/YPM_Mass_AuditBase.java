// Stand-in for the server's generated base class of YPM_MASS_AUDIT: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Mass_Audit;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YPM_Mass_AuditBase extends YFCEntity {
	public static YPM_Mass_Audit newInstance(YFCDBContext ctx) { return YPM_Mass_AuditDBHome.getInstance().newEntity(ctx); }
	@Override public YPM_Mass_AuditDBHome getDBHome() { return YPM_Mass_AuditDBHome.getInstance(); }

	public void setMass_Audit_ID(String value) { set("MassAuditID", value); }
	public void setOrganization_Code(String value) { set("OrganizationCode", value); }
	public void setTable_Name(String value) { set("TableName", value); }
	public void setOperation(String value) { set("Operation", value); }
	public void setSearch_Criteria_XML(String value) { set("SearchCriteriaXML", value); }
	public void setUpdate_XML(String value) { set("UpdateXML", value); }
}
