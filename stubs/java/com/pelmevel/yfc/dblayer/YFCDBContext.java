// Stand-in for the server's YFCDBContext: what the data layer needs from a database context (connection, user, program, date).
package com.pelmevel.yfc.dblayer;

import java.sql.Connection;

import com.pelmevel.yfc.date.YTimestamp;

public interface YFCDBContext {

	/** The JDBC connection the homes run their statements on. */
	Connection getConnection();

	/** The connection for a kind of table ("MASTER", ...); one database here, so the same connection. */
	Connection getConnectionForTableType(String tableType);

	/** Database vendor code: 1 = Oracle (H2 runs in Oracle mode), 2 = SQL Server, 3 = DB2, 8 = other. */
	int getDBType(YFCEntityDBHome<?, ?> home);

	/** Next value of a database sequence (SEQ_YFS_TABLE_KEY, SEQ_YPM_ASSIGNMENTID, ...). */
	long getNextDBSeqNo(String sequenceName);

	String getUserID();

	String getProgID();

	/** The current database time, written to CREATETS / MODIFYTS. */
	YTimestamp getDBDate();

	/** Handle passed to the fact resolver; may be null. */
	Object getPoolResolver();
}
