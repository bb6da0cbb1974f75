// Stand-in for the server's generated home of YFS_ORGANIZATION: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_OrganizationDBHome extends YFCEntityDBHome<YFS_OrganizationBase, YFS_Organization> {
	private static YFS_OrganizationDBHome instance = new YFS_OrganizationDBHome();
	public static YFS_OrganizationDBHome getInstance() { return instance; }

	public YFS_OrganizationDBHome() {
		super("YFS_ORGANIZATION", "Organization", "com.pelmevel.shared.dbi.YFS_Organization");
		key("Organization_Key", String.class);
		attr("Organization_Code", String.class);
		attr("Catalog_Organization_Code", String.class);
		attr("Pricing_Organization_Code", String.class);
		attr("Is_Seller", String.class);
		attr("Is_Enterprise", String.class);
		attr("Corporate_Address_Key", String.class);
		attr("Billing_Address_Key", String.class);
		housekeeping();
		uniqueKey("OrganizationCode");
		parent("CorporatePersonInfo", YFS_Person_InfoDBHome::getInstance, "CorporateAddressKey", "PersonInfoKey");
		parent("BillingPersonInfo", YFS_Person_InfoDBHome::getInstance, "BillingAddressKey", "PersonInfoKey");
	}
}
