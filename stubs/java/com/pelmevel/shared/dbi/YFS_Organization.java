// Stand-in for the server's generated entity class of YFS_ORGANIZATION: its home instantiates this class (there is no hand-written Impl).
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_OrganizationBase;

public class YFS_Organization extends YFS_OrganizationBase {
	public boolean isEnterprise() { return "Y".equals(get("IsEnterprise")); }
}
