// Stand-in for the server's generated base class of YFS_ATTRIBUTE: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_AttributeBase extends YFCEntity {
	@Override public YFS_AttributeDBHome getDBHome() { return YFS_AttributeDBHome.getInstance(); }

	public String getAttribute_Key() { return (String) get("AttributeKey"); }
	public String getAttribute_Domain_ID() { return (String) get("AttributeDomainID"); }
	public String getAttribute_Group_ID() { return (String) get("AttributeGroupID"); }
	public String getAttribute_ID() { return (String) get("AttributeID"); }
	public String getData_Type() { return (String) get("DataType"); }
}
