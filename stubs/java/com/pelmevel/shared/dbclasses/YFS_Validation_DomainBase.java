// Stand-in for the server's generated base class of YFS_VALIDATION_DOMAIN: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Validation_DomainBase extends YFCEntity {
	@Override public YFS_Validation_DomainDBHome getDBHome() { return YFS_Validation_DomainDBHome.getInstance(); }

	public String getIs_Enabled() { return (String) get("IsEnabled"); }
}
