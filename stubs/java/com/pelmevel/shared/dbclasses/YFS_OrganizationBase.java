// Stand-in for the server's generated base class of YFS_ORGANIZATION: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Person_Info;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_OrganizationBase extends YFCEntity {
	@Override public YFS_OrganizationDBHome getDBHome() { return YFS_OrganizationDBHome.getInstance(); }

	public String getCatalog_Organization_Code() { return (String) get("CatalogOrganizationCode"); }
	public String getPricing_Organization_Code() { return (String) get("PricingOrganizationCode"); }
	public String getIs_Seller() { return (String) get("IsSeller"); }
	public YFS_Person_Info getCorporatePersonInfo() { return getRelated("CorporatePersonInfo"); }
	public YFS_Person_Info getBillingPersonInfo() { return getRelated("BillingPersonInfo"); }
}
