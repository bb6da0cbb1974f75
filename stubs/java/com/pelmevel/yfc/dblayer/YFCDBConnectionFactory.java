// Stand-in for the server's connection pool: opens JDBC connections to the embedded database and creates its schema.
package com.pelmevel.yfc.dblayer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.WeakHashMap;

import com.pelmevel.yfc.util.YFCConfigurator;

/**
 * The URL is the setting ypm.db.url (default: a file database in the working directory, in Oracle
 * mode). The schema script ypm-schema.sql from the classpath is run when the table
 * YPM_PRICELIST_LINE is missing (checked once per connection); the script is split on ';' at the
 * end of a line and '--' comments are dropped.
 */
public class YFCDBConnectionFactory {

	public static final String DEFAULT_URL = "jdbc:h2:./ypmdb;MODE=Oracle";
	private static final Map<Connection, Boolean> checked = new WeakHashMap<Connection, Boolean>();

	public static String getURL() {
		return YFCConfigurator.getInstance().getProperty("ypm.db.url", DEFAULT_URL);
	}

	/** A new connection to the configured database (auto-commit on), its schema created if missing. */
	public static Connection getConnection() {
		try {
			Connection conn = DriverManager.getConnection(getURL(), "sa", "");
			ensureSchema(conn);
			return conn;
		} catch (SQLException ex) {
			throw new YFCDBException(ex);
		}
	}

	/** Creates the schema on this connection's database unless this connection was already checked. */
	public static synchronized void ensureSchema(Connection conn) throws SQLException {
		if (checked.put(conn, Boolean.TRUE) != null) {
			return;
		}
		try (ResultSet rs = conn.getMetaData().getTables(null, null, "YPM_PRICELIST_LINE", null)) {
			if (rs.next()) {
				return;
			}
		}
		String script;
		try (InputStream in = YFCDBConnectionFactory.class.getClassLoader().getResourceAsStream("ypm-schema.sql")) {
			if (in == null) {
				throw new SQLException("ypm-schema.sql not found on the classpath");
			}
			script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException ex) {
			throw new SQLException(ex);
		}
		StringBuilder stmt = new StringBuilder();
		try (Statement st = conn.createStatement()) {
			for (String line : script.split("\r?\n")) {
				int comment = line.indexOf("--");
				String code = comment < 0 ? line : line.substring(0, comment);
				stmt.append(code).append('\n');
				if (code.trim().endsWith(";")) {
					String sql = stmt.toString().trim();
					st.execute(sql.substring(0, sql.length() - 1));
					stmt.setLength(0);
				}
			}
			if (stmt.toString().trim().length() > 0) {
				st.execute(stmt.toString());
			}
		}
		if (!conn.getAutoCommit()) {
			conn.commit();
		}
	}
}
