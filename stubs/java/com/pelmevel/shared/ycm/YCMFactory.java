// Stand-in for the server's YCMFactory: the catalog's items, read from YFS_ITEM.
package com.pelmevel.shared.ycm;

import com.pelmevel.shared.dbclasses.YFS_ItemDBHome;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;

public class YCMFactory {

	private static final YCMFactory instance = new YCMFactory();
	private final ItemFactory itemFactory = new ItemFactory();

	public static YCMFactory getInstance() {
		return instance;
	}

	public ItemFactory getItemFactory() {
		return itemFactory;
	}

	public static class ItemFactory {

		/**
		 * The item with that id and unit of measure in the catalog of the organisation (its catalog
		 * organisation, or itself when it names none), or null when there is none.
		 */
		public YFS_Item getItemDetails(YFSContext ctx, String orgCode, String itemId, Object unused, String uom) {
			YFS_Organization org = YCPFactory.getInstance().getOrganization(ctx, orgCode);
			String catalogOrg = (org == null || YFCObject.isVoid(org.getCatalog_Organization_Code())) ? orgCode : org.getCatalog_Organization_Code();
			YFS_ItemDBHome home = YFS_ItemDBHome.getInstance();
			PLTQueryBuilder qry = new PLTQueryBuilder();
			qry.appendString(home.getColumnName("OrganizationCode"), "=", catalogOrg).appendAND()
					.appendString(home.getColumnName("ItemID"), "=", itemId).appendAND()
					.appendString(home.getColumnName("UnitOfMeasure"), "=", uom);
			return home.selectWithWhere(ctx, qry);
		}

		/**
		 * The condition limiting the items the organisation may sell. Entitlements are rules the
		 * server keeps in its own tables; this stand-in has none, so there is no condition (null)
		 * and callers take the items of the catalog organisation.
		 */
		public PLTQueryBuilder getEntitlementWhereClause(YFSContext ctx, Object unused, String orgCode, String entitlementType, String tableName,
				boolean appendWhere) {
			return null;
		}
	}
}
