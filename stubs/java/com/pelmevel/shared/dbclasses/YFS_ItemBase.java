// Stand-in for the server's generated base class of YFS_ITEM: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_ItemBase extends YFCEntity {
	public static YFS_Item newInstance(YFCDBContext ctx) { return YFS_ItemDBHome.getInstance().newEntity(ctx); }
	@Override public YFS_ItemDBHome getDBHome() { return YFS_ItemDBHome.getInstance(); }

	public void setItem_Id(String value) { set("ItemID", value); }
	public void setOrganization_Code(String value) { set("OrganizationCode", value); }
}
