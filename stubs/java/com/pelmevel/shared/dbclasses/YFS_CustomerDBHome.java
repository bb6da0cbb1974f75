// Stand-in for the server's generated home of YFS_CUSTOMER: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Customer;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_CustomerDBHome extends YFCEntityDBHome<YFS_CustomerBase, YFS_Customer> {
	private static YFS_CustomerDBHome instance = new YFS_CustomerDBHome();
	public static YFS_CustomerDBHome getInstance() { return instance; }

	public YFS_CustomerDBHome() {
		super("YFS_CUSTOMER", "Customer", "com.pelmevel.shared.dbi.YFS_Customer");
		key("Customer_Key", String.class);
		attr("Organization_Code", String.class);
		attr("Customer_ID", String.class);
		attr("Customer_Type", String.class);
		attr("Customer_Level", String.class);
		housekeeping();
		uniqueKey("OrganizationCode", "CustomerID");
	}
}
