// Stand-in for the server's YCPFactory: organisations, read from YFS_ORGANIZATION.
package com.pelmevel.shared.ycp;

import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;

public class YCPFactory {

	private static final YCPFactory instance = new YCPFactory();

	public static YCPFactory getInstance() {
		return instance;
	}

	/** The organisation with that code, or null when it is not in the database. */
	public YFS_Organization getOrganization(YFSContext ctx, String orgCode) {
		YFS_OrganizationDBHome home = YFS_OrganizationDBHome.getInstance();
		PLTQueryBuilder qry = new PLTQueryBuilder();
		qry.appendString(home.getColumnName("OrganizationCode"), "=", orgCode);
		return home.selectWithWhere(ctx, qry);
	}
}
