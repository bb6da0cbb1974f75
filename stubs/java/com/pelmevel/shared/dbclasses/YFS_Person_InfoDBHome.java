// Stand-in for the server's generated home of YFS_PERSON_INFO: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Person_Info;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Person_InfoDBHome extends YFCEntityDBHome<YFS_Person_InfoBase, YFS_Person_Info> {
	private static YFS_Person_InfoDBHome instance = new YFS_Person_InfoDBHome();
	public static YFS_Person_InfoDBHome getInstance() { return instance; }

	public YFS_Person_InfoDBHome() {
		super("YFS_PERSON_INFO", "PersonInfo", "com.pelmevel.shared.dbi.YFS_Person_Info");
		key("Person_Info_Key", String.class);
		attr("First_Name", String.class);
		attr("Last_Name", String.class);
		attr("Address_Line1", String.class);
		attr("City", String.class);
		attr("State", String.class);
		attr("Zip_Code", String.class);
		attr("Country", String.class);
		attr("EMailID", String.class);
		housekeeping();
	}
}
