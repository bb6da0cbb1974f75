// Stand-in for the server's generated home of YFS_ATTRIBUTE: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Attribute;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_AttributeDBHome extends YFCEntityDBHome<YFS_AttributeBase, YFS_Attribute> {
	private static YFS_AttributeDBHome instance = new YFS_AttributeDBHome();
	public static YFS_AttributeDBHome getInstance() { return instance; }

	public YFS_AttributeDBHome() {
		super("YFS_ATTRIBUTE", "Attribute", "com.pelmevel.shared.dbi.YFS_Attribute");
		key("Attribute_Key", String.class);
		attr("Organization_Code", String.class);
		attr("Attribute_Domain_ID", String.class);
		attr("Attribute_Group_ID", String.class);
		attr("Attribute_ID", String.class);
		attr("Data_Type", String.class);
		attr("Allowed_For_Pricing", String.class);
		housekeeping();
	}
}
