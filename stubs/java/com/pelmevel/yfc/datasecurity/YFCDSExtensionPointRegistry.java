// Stand-in for the server's YFCDSExtensionPointRegistry: data security extensions on mass updates and deletes.
package com.pelmevel.yfc.datasecurity;

import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBContext;

/**
 * No data security extension is registered in this stand-in, so the where clause is left as
 * it is.
 */
public class YFCDSExtensionPointRegistry {
	private static final YFCDSExtensionPointRegistry instance = new YFCDSExtensionPointRegistry();

	public static YFCDSExtensionPointRegistry getInstance() {
		return instance;
	}

	public void invokeExtensions(YFCDBContext ctx, String operation, PLTQueryBuilder where, String tableName) {
	}
}
