// Stand-in for the server's YFCAuditHandler: audits of changed records, written to the log.
package com.pelmevel.yfc.util;

import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.log.YFCLogCategory;

/**
 * The server keeps audit tables; this stand-in has none, so each audit is one INFO line on the
 * log category of this class, naming the table code, the user and the record.
 */
public class YFCAuditHandler {
	private static final YFCLogCategory cat = YFCLogCategory.instance(YFCAuditHandler.class);
	private static final YFCAuditHandler instance = new YFCAuditHandler();

	public static YFCAuditHandler getInstance() {
		return instance;
	}

	public void createAuditForDeletedRecord(YFCDBContext ctx, Object record, String tableCode) {
		audit("DELETE", ctx, record, tableCode);
	}

	public void createAuditForUpdatedRecord(YFCDBContext ctx, Object record, String tableCode) {
		audit("UPDATE", ctx, record, tableCode);
	}

	private void audit(String operation, YFCDBContext ctx, Object record, String tableCode) {
		cat.info("Audit " + operation + " " + tableCode + " by " + ctx.getUserID() + ": " + record);
	}
}
