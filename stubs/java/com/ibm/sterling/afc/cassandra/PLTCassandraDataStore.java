// Stand-in for the server's PLTCassandraDataStore: runs the given CQL on the local database and hands rows back through the driver's ResultSet and Row.
package com.ibm.sterling.afc.cassandra;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.datastax.driver.core.LocalDate;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.pelmevel.yfc.dblayer.YFCDBConnectionFactory;
import com.pelmevel.yfc.dblayer.YFCDBException;

/**
 * A table T of the store is the local table CAS_T (only the pricelist line table is used; it is
 * created on first use with the columns and primary key the pricelist line store writes). The
 * statements lose their keyspace prefix and ALLOW FILTERING, LIMIT n becomes FETCH FIRST n ROWS ONLY,
 * count(*) is labelled "count", and
 * an insert is an upsert on the primary key, as in the store. Rows are read eagerly; a Row's
 * getDate gives the day of the stored timestamp (UTC), getDouble/getInt give 0 for null.
 */
public class PLTCassandraDataStore {

	private static final PLTCassandraDataStore instance = new PLTCassandraDataStore();
	private static final Pattern TABLE = Pattern.compile("(?i)\\b(FROM|UPDATE|INTO)(\\s+(?:/\\*.*?\\*/\\s*)?)(\\w+)");
	private static final String PLL_KEY = "COMPOSITE_KEY, START_DATE_ACTIVE, END_DATE_ACTIVE, FROM_QUANTITY, PRICE_TYPE_NAME, SELLER_ORGANIZATION_CODE";
	private static final String PLL_TABLE = "CREATE TABLE IF NOT EXISTS CAS_YPM_PRICELIST_LINE (COMPOSITE_KEY VARCHAR(300) NOT NULL,"
			+ " START_DATE_ACTIVE TIMESTAMP NOT NULL, END_DATE_ACTIVE TIMESTAMP NOT NULL, FROM_QUANTITY DOUBLE NOT NULL,"
			+ " PRICE_TYPE_NAME VARCHAR(40) NOT NULL, SELLER_ORGANIZATION_CODE VARCHAR(40) NOT NULL, PRICELIST_HDR_KEY VARCHAR(40),"
			+ " ITEM_ID VARCHAR(40), UOM VARCHAR(40), TO_QUANTITY DOUBLE, LIST_PRICE DOUBLE, PERCENT_ADJUSTMENT DOUBLE,"
			+ " ABSOLUTE_ADJUSTMENT DOUBLE, PRICING_STATUS VARCHAR(40), MASS_AUDIT_ID VARCHAR(40), PRICELIST_LINE_KEY VARCHAR(40),"
			+ " LOCKID BIGINT, CREATETS TIMESTAMP, MODIFYTS TIMESTAMP, CREATEUSERID VARCHAR(40), MODIFYUSERID VARCHAR(40),"
			+ " CREATEPROGID VARCHAR(40), MODIFYPROGID VARCHAR(40), PRIMARY KEY (" + PLL_KEY + "))";

	private Connection conn;

	public static PLTCassandraDataStore getInstance() {
		return instance;
	}

	private synchronized Connection connection() throws SQLException {
		if (conn == null || conn.isClosed()) {
			conn = YFCDBConnectionFactory.getConnection();
			conn.setAutoCommit(true);
			try (Statement st = conn.createStatement()) {
				st.execute(PLL_TABLE);
			}
		}
		return conn;
	}

	private static String toSQL(String cql) {
		String sql = cql.replaceAll("(?i)ALLOW\\s+FILTERING", "").replaceAll("(?i)\\b" + Pattern.quote(PLTCassandraUtil.getKeyspaceName()) + "\\.", "");
		sql = sql.replaceAll("(?i)count\\(\\*\\)", "COUNT(*) AS \"count\"").replaceAll("(?i)\\bLIMIT\\s+(\\d+)", "FETCH FIRST $1 ROWS ONLY");
		Matcher m = TABLE.matcher(sql);
		return m.find() ? sql.substring(0, m.start(3)) + "CAS_" + m.group(3) + sql.substring(m.end(3)) : sql;
	}

	/** Runs a statement; a SELECT returns its rows as a ResultSet, anything else null. */
	public Object query(String cql) {
		String sql = toSQL(cql);
		try (Statement st = connection().createStatement()) {
			if (!st.execute(sql)) {
				return null;
			}
			List<Row> rows = new ArrayList<Row>();
			try (java.sql.ResultSet rs = st.getResultSet()) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					Map<String, Object> values = new HashMap<String, Object>();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						values.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
					}
					rows.add(row(values));
				}
			}
			return resultSet(rows);
		} catch (SQLException ex) {
			YFCDBException dbex = new YFCDBException(ex);
			dbex.setSqlStatement(sql);
			throw dbex;
		}
	}

	public Object execute(String cql) {
		return query(cql);
	}

	/** Writes one row (column name to value), replacing the row with the same primary key. */
	public void insert(String table, Map<String, ?> row) {
		StringBuilder cols = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Object> values = new ArrayList<Object>();
		for (Map.Entry<String, ?> e : row.entrySet()) {
			cols.append(cols.length() == 0 ? "" : ", ").append(e.getKey());
			marks.append(marks.length() == 0 ? "?" : ", ?");
			values.add(e.getValue() instanceof Date ? new Timestamp(((Date) e.getValue()).getTime()) : e.getValue());
		}
		String sql = "MERGE INTO CAS_" + table + " (" + cols + ") KEY (" + PLL_KEY + ") VALUES (" + marks + ")";
		try (PreparedStatement st = connection().prepareStatement(sql)) {
			for (int i = 0; i < values.size(); i++) {
				st.setObject(i + 1, values.get(i));
			}
			st.executeUpdate();
		} catch (SQLException ex) {
			YFCDBException dbex = new YFCDBException(ex);
			dbex.setSqlStatement(sql);
			throw dbex;
		}
	}

	private static Row row(Map<String, Object> values) {
		InvocationHandler h = (proxy, method, args) -> {
			String name = method.getName();
			// A column given by index rather than name finds no value here, so getInt(0) gives 0
			// and getString(0) null, unlike the DataStax driver's Row, which reads the column at
			// that index.
			Object v = args != null && args.length == 1 && args[0] instanceof String ? values.get(((String) args[0]).toUpperCase()) : null;
			switch (name) {
			case "getString":
				return v == null ? null : v.toString();
			case "getDouble":
				return v == null ? 0.0 : ((Number) v).doubleValue();
			case "getInt":
				return v == null ? 0 : ((Number) v).intValue();
			case "getLong":
				return v == null ? 0L : ((Number) v).longValue();
			case "isNull":
				return v == null;
			case "getDate":
				return v == null ? null : LocalDate.fromMillisSinceEpoch(((Date) v).getTime());
			case "getTimestamp":
				return v == null ? null : new Date(((Date) v).getTime());
			case "toString":
				return values.toString();
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == args[0];
			default:
				throw new UnsupportedOperationException("Row." + name);
			}
		};
		return (Row) Proxy.newProxyInstance(Row.class.getClassLoader(), new Class<?>[] { Row.class }, h);
	}

	private static ResultSet resultSet(List<Row> rows) {
		List<Row> pending = new ArrayList<Row>(rows);
		InvocationHandler h = (proxy, method, args) -> {
			switch (method.getName()) {
			case "iterator":
				// Iterating leaves the rows in place here, unlike the DataStax driver, whose
				// iterator consumes rows as one() does; isExhausted and one() still see them
				// afterwards.
				return new ArrayList<Row>(pending).iterator();
			case "getAvailableWithoutFetching":
				return pending.size();
			case "isExhausted":
				return pending.isEmpty();
			case "isFullyFetched":
				return true;
			case "one":
				return pending.isEmpty() ? null : pending.remove(0);
			case "all":
				List<Row> all = new ArrayList<Row>(pending);
				pending.clear();
				return all;
			case "toString":
				return "ResultSet" + pending;
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == args[0];
			default:
				throw new UnsupportedOperationException("ResultSet." + method.getName());
			}
		};
		return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] { ResultSet.class }, h);
	}
}
