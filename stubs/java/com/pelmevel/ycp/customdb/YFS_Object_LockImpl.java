// Stand-in for the server's YFS_Object_LockImpl: a named lock held on a row of YFS_OBJECT_LOCK until the transaction ends.
package com.pelmevel.ycp.customdb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;

import com.pelmevel.yfc.dblayer.YFCDBConnectionFactory;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCDBException;

/**
 * lockRecord updates the row of (lock name, table code, key), inserting it first when there is none.
 * The update keeps the row's write lock until the caller's transaction commits or rolls back, so a
 * second caller waits there, up to the database's lock timeout. The wait flag is not told apart: the
 * only caller asks to wait.
 */
public class YFS_Object_LockImpl {

	private static final String UPDATE = "UPDATE YFS_OBJECT_LOCK SET LOCKID = LOCKID + 1, MODIFYTS = CURRENT_TIMESTAMP"
			+ " WHERE LOCK_NAME = ? AND TABLE_CODE = ? AND LOCK_KEY = ?";
	private static final String INSERT = "INSERT INTO YFS_OBJECT_LOCK (OBJECT_LOCK_KEY, LOCK_NAME, TABLE_CODE, LOCK_KEY) VALUES (?, ?, ?, ?)";

	public static void lockRecord(YFCDBContext ctx, String lockName, String tableCode, String lockKey, boolean wait) {
		try {
			Connection conn = ctx.getConnection();
			YFCDBConnectionFactory.ensureSchema(conn);
			if (execute(conn, UPDATE, lockName, tableCode, lockKey) == 0) {
				try {
					execute(conn, INSERT, String.valueOf(ctx.getNextDBSeqNo("SEQ_YFS_TABLE_KEY")), lockName, tableCode, lockKey);
				} catch (SQLIntegrityConstraintViolationException ex) {
					// another transaction created the row meanwhile: wait for its lock like any later caller
					execute(conn, UPDATE, lockName, tableCode, lockKey);
				}
			}
		} catch (SQLException ex) {
			throw new YFCDBException(ex);
		}
	}

	private static int execute(Connection conn, String sql, String... binds) throws SQLException {
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			for (int i = 0; i < binds.length; i++) {
				st.setString(i + 1, binds[i]);
			}
			return st.executeUpdate();
		}
	}
}
