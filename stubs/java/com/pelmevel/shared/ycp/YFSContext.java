// Stand-in for the server's YFSContext: the context of one caller, holding its JDBC connection and transaction state.
package com.pelmevel.shared.ycp;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCDBException;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.util.YFCConfigurator;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfc.util.YFCLocale;
import com.pelmevel.yfs.japi.YFSEnvironment;

/**
 * A context here has no login, so the caller's organisation codes are null and the APIs take the
 * organisation from their input; the locale is that of the JVM.
 * User exits are configured in the settings: the key the code asks for (e.g.
 * ypm.ue.getItemPrice.class) names a class with a no-arg constructor, made once per context and
 * class.
 */
public class YFSContext implements YFSEnvironment, YFCDBContext {

	private static final AtomicLong txnCounter = new AtomicLong();

	private final Connection connection;
	private final String userId;
	private final String progId;
	private final YFCLocale locale = new YFCLocale(Locale.getDefault().toString());
	private String txnId = newTxnId();
	private final Map<String, Object> txnObjects = new HashMap<>();
	private final Map<String, String> ueParams = new HashMap<>();
	private final Map<String, Object> userExits = new HashMap<>();

	public YFSContext(Connection connection, String userId, String progId) {
		this.connection = connection;
		this.userId = userId;
		this.progId = progId;
	}

	private static String newTxnId() {
		return System.currentTimeMillis() + "" + txnCounter.incrementAndGet();
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

	@Override
	public Connection getConnectionForTableType(String tableType) {
		return connection;
	}

	/** 1, Oracle: the database is H2 in Oracle mode. */
	@Override
	public int getDBType(YFCEntityDBHome<?, ?> home) {
		return 1;
	}

	@Override
	public long getNextDBSeqNo(String sequenceName) {
		try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT NEXT VALUE FOR " + sequenceName)) {
			rs.next();
			return rs.getLong(1);
		} catch (SQLException ex) {
			throw new YFCDBException(ex);
		}
	}

	@Override
	public String getUserID() {
		return userId;
	}

	@Override
	public String getProgID() {
		return progId;
	}

	public String getUserId() {
		return userId;
	}

	public String getProgId() {
		return progId;
	}

	@Override
	public YTimestamp getDBDate() {
		return YTimestamp.newTimestamp(System.currentTimeMillis());
	}

	/** One database, so no pool to resolve. */
	@Override
	public Object getPoolResolver() {
		return null;
	}

	public String getOrganizationCode() {
		return null;
	}

	public String getCallingOrganizationCode() {
		return null;
	}

	public YFCLocale getYFCLocale() {
		return locale;
	}

	/** Identifies the current transaction; a new one starts at each commit or rollback. */
	public String getTxnID() {
		return txnId;
	}

	/** True when the setting yfs.tran.audit.required is Y: changes are then also written to YFS_AUDIT. */
	public boolean isTranAuditRequired() {
		return YFCConfigurator.getInstance().getBooleanProperty("yfs.tran.audit.required", false);
	}

	@Override
	public Object getTxnObject(String key) {
		return txnObjects.get(key);
	}

	@Override
	public void setTxnObject(String key, Object value) {
		txnObjects.put(key, value);
	}

	public void setUEParam(String name, String value) {
		ueParams.put(name, value);
	}

	/**
	 * The user exit configured under that key, or null when the settings name none. One set for the
	 * enterprise of the last setUEParam("EnterpriseCode", ...) (key "<key>.<EnterpriseCode>") wins
	 * over the one set for all.
	 */
	public Object getUserExit(String key) {
		String className = YFCConfigurator.getInstance().getProperty(key + "." + ueParams.get("EnterpriseCode"), null);
		if (className == null || className.trim().isEmpty()) {
			className = YFCConfigurator.getInstance().getProperty(key, null);
		}
		if (className == null || className.trim().isEmpty()) {
			return null;
		}
		String name = className.trim();
		return userExits.computeIfAbsent(name, k -> {
			try {
				return Class.forName(name).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException ex) {
				YFCException yex = new YFCException(ex);
				yex.setAttribute("UserExit", key);
				yex.setAttribute("ClassName", name);
				throw yex;
			}
		});
	}

	public void commit() {
		try {
			connection.commit();
		} catch (SQLException ex) {
			throw new YFCDBException(ex);
		}
		endTransaction();
	}

	public void rollback() {
		try {
			connection.rollback();
		} catch (SQLException ex) {
			throw new YFCDBException(ex);
		}
		endTransaction();
	}

	private void endTransaction() {
		txnObjects.clear();
		txnId = newTxnId();
	}
}
