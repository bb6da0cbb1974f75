// Stand-in for the server's YSCEntityChangeMassManageUtil: records the rows a mass update changed, for entity change listeners.
package com.pelmevel.shared.ysc.util;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.log.YFCLogCategory;

public class YSCEntityChangeMassManageUtil {

	private static final YFCLogCategory cat = YFCLogCategory.instance(YSCEntityChangeMassManageUtil.class);

	/**
	 * The server copies the keys of the changed rows to its entity change table when an entity
	 * change listener is configured for the table. This stand-in has no listeners, so nothing is
	 * recorded; the change is only logged at debug level.
	 */
	public static void massManageEntityChange(YFSContext ctx, String tableName, PLTQueryBuilder where, String operation) {
		if (cat.isDebugEnabled()) {
			cat.debug("Mass " + operation + " on " + tableName + where.getReadableWhereClause());
		}
	}
}
