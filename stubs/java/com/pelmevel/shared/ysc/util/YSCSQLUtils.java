// Stand-in for the server's YSCSQLUtils: SQL fragments that depend on the database.
package com.pelmevel.shared.ysc.util;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YSCSQLUtils {

	/**
	 * The start of an INSERT's SELECT whose first column gives each row a new primary key: the
	 * timestamp to the second followed by the next SEQ_YFS_TABLE_KEY value, 24 characters in all
	 * (Oracle syntax, which H2 runs in Oracle mode). keyColumn names a column that already holds a
	 * number (SQL Server's identity column); it is then used instead of the sequence.
	 */
	public static String getPrimaryKeyGeneratorSQL(YFSContext ctx, String keyColumn, YFCEntityDBHome<?, ?> home) {
		String number = (keyColumn == null || keyColumn.isEmpty()) ? "SEQ_YFS_TABLE_KEY.NEXTVAL" : keyColumn;
		return " SELECT TO_CHAR(SYSTIMESTAMP, 'YYYYMMDDHH24MISS') || LPAD(TO_CHAR(" + number + "), 10, '0')";
	}
}
