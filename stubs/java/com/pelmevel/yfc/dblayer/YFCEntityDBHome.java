// Stand-in for the server's YFCEntityDBHome: the table metadata of one entity and its SQL, run over JDBC.
package com.pelmevel.yfc.dblayer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCException;

/**
 * A generated home declares its table in its constructor (attr, key, housekeeping, uniqueKey, parent,
 * children); this class does the SQL. B is the entity's Base class (write methods take it, so a custom
 * home overrides them with Base-typed parameters), T the dbi class that reads return. The table code
 * is the table name, so "SELECT CODE.* FROM NAME CODE" and CODE.COL references both work.
 * Choices: null values are left out of inserts (column defaults apply) and blank strings are written
 * as ' '; updates write the changed columns, LOCKID = LOCKID + 1 and the modify columns, by primary
 * key; a Manage action updates when the primary key exists, else inserts; deleting with hang-offs
 * deletes the children whose foreign key is this entity's primary key (same XML name); batches are
 * kept per context until executeBatch; keys are 17 timestamp digits plus a 7-digit counter.
 */
public abstract class YFCEntityDBHome<B extends YFCEntity, T extends B> extends YFCObject {

	private static final YFCLogCategory cat = YFCLogCategory.instance(YFCEntityDBHome.class);
	protected static boolean DISABLE_EXTENSIONS = false;
	protected static String DEFAULT_ORDER_BY = "";
	private static final AtomicLong keyCounter = new AtomicLong();

	/** One column of the table: XML name, getter suffix, column and value type. */
	public static class Attribute {
		private final String name;
		private final String javaName;
		private final String columnName;
		private final Class<?> type;

		Attribute(String name, String javaName, String columnName, Class<?> type) {
			this.name = name;
			this.javaName = javaName;
			this.columnName = columnName;
			this.type = type;
		}

		public String getName() {
			return name;
		}

		public String getJavaName() {
			return javaName;
		}

		public String getColumnName() {
			return columnName;
		}

		public Class<?> getType() {
			return type;
		}
	}

	/** A parent (fk on this entity, key on the parent) or a child list (fk on the child, key on this entity). */
	static class Relation {
		final String name;
		final boolean parent;
		final Supplier<? extends YFCEntityDBHome<?, ?>> home;
		final String[] fk;
		final String[] key;

		Relation(String name, boolean parent, Supplier<? extends YFCEntityDBHome<?, ?>> home, String fk, String key) {
			this.name = name;
			this.parent = parent;
			this.home = home;
			this.fk = fk.split(",");
			this.key = key.split(",");
		}
	}

	private final String tableName;
	private final String xmlName;
	private final String entityClassName;
	private final Map<String, Attribute> attributes = new LinkedHashMap<String, Attribute>();
	private final Map<String, Attribute> byColumn = new HashMap<String, Attribute>();
	private final Map<String, Relation> relations = new LinkedHashMap<String, Relation>();
	private Attribute primaryKey;
	private String[] uniqueKey;
	private final Map<YFCDBContext, List<YFCEntity>> batches = Collections.synchronizedMap(new IdentityHashMap<YFCDBContext, List<YFCEntity>>());
	private final ThreadLocal<Object[]> pendingBinds = new ThreadLocal<Object[]>();

	protected YFCEntityDBHome(String tableName, String xmlName, String entityClassName) {
		this.tableName = tableName;
		this.xmlName = xmlName;
		this.entityClassName = entityClassName;
	}

	// ---- metadata declared by the generated homes

	protected void attr(String javaName, Class<?> type) {
		attr(javaName, type, javaName.toUpperCase());
	}

	protected void attr(String javaName, Class<?> type, String column) {
		attrX(javaName.replace("_", ""), javaName, type, column);
	}

	protected void attrX(String xmlName, String javaName, Class<?> type, String column) {
		Attribute a = new Attribute(xmlName, javaName, column, type);
		attributes.put(xmlName, a);
		byColumn.put(column.toUpperCase(), a);
	}

	protected void key(String javaName, Class<?> type) {
		key(javaName, type, javaName.toUpperCase());
	}

	protected void key(String javaName, Class<?> type, String column) {
		attr(javaName, type, column);
		primaryKey = attributes.get(javaName.replace("_", ""));
	}

	/** The seven housekeeping columns every entity table has. */
	protected void housekeeping() {
		attr("Lockid", Long.class);
		attr("Createts", YTimestamp.class);
		attr("Modifyts", YTimestamp.class);
		attr("Createuserid", String.class);
		attr("Modifyuserid", String.class);
		attr("Createprogid", String.class);
		attr("Modifyprogid", String.class);
	}

	protected void uniqueKey(String... xmlNames) {
		uniqueKey = xmlNames;
	}

	protected void parent(String name, Supplier<? extends YFCEntityDBHome<?, ?>> home, String fkOnThis, String keyOnParent) {
		relations.put(name, new Relation(name, true, home, fkOnThis, keyOnParent));
	}

	protected void children(String name, Supplier<? extends YFCEntityDBHome<?, ?>> home, String fkOnChild, String keyOnThis) {
		relations.put(name, new Relation(name, false, home, fkOnChild, keyOnThis));
	}

	// ---- metadata read by callers

	public String getTableName() {
		return tableName;
	}

	public String getTableCode() {
		return tableName;
	}

	public String getXMLName() {
		return xmlName;
	}

	public String getListXMLName() {
		return xmlName + "List";
	}

	public String getEntityName() {
		return xmlName;
	}

	/** The column of an XML attribute name, or null when the entity has no such attribute. */
	public String getColumnName(String xmlAttr) {
		Attribute a = attributes.get(xmlAttr);
		return a == null ? null : a.getColumnName();
	}

	public Collection<Attribute> getAttributes() {
		return Collections.unmodifiableCollection(attributes.values());
	}

	public Attribute getAttribute(String xmlAttr) {
		return attributes.get(xmlAttr);
	}

	public Attribute getPrimaryKey() {
		return primaryKey;
	}

	public Set<String> getXMLAttributeNames() {
		return new LinkedHashSet<String>(attributes.keySet());
	}

	public Class<?> getAttributeType(String xmlAttr) {
		Attribute a = attributes.get(xmlAttr);
		return a == null ? null : a.getType();
	}

	/** The entity's extended (custom) attributes: none are defined in this stand-in, hence null. */
	public Set<String> getXMLExtendedAttributeNames() {
		return null;
	}

	Relation getRelation(String name) {
		Relation r = relations.get(name);
		if (r == null) {
			throw new IllegalArgumentException(xmlName + " has no relation " + name);
		}
		return r;
	}

	Collection<Relation> getRelations() {
		return relations.values();
	}

	/** A new instance of the registered entity class, bound to ctx (which may be null). */
	@SuppressWarnings("unchecked")
	public T newEntity(YFCDBContext ctx) {
		try {
			T entity = (T) Class.forName(entityClassName).getDeclaredConstructor().newInstance();
			entity.setDBContext(ctx);
			return entity;
		} catch (ReflectiveOperationException ex) {
			throw new YFCException(ex);
		}
	}

	// ---- reading

	protected String getSQLComment() {
		return "/* YFC */";
	}

	protected String getIndexHint() {
		return "";
	}

	@SuppressWarnings("rawtypes")
	public String getSelectStmt(Set columns) {
		return "SELECT " + getSQLComment() + " " + getIndexHint() + " " + getTableCode() + ".* FROM " + getTableName() + " " + getTableCode();
	}

	public T selectWithPK(YFCDBContext ctx, String key) {
		if (isVoid(key)) {
			return null;
		}
		PLTQueryBuilder qb = new PLTQueryBuilder(this, true);
		qb.appendString(primaryKey.getColumnName(), "=", key);
		return selectWithWhere(ctx, qb);
	}

	public T selectWithWhere(YFCDBContext ctx, PLTQueryBuilder qb) {
		List<T> l = new ArrayList<T>();
		listWithWhere(ctx, qb, null, l, 1);
		return l.isEmpty() ? null : l.get(0);
	}

	/** By the primary key when the element has it, otherwise by the logical unique key (void values match void). */
	public T selectWithKey(YFCDBContext ctx, YFCElement element) {
		if (primaryKey != null && !isVoid(element.getAttribute(primaryKey.getName()))) {
			return selectWithPK(ctx, element.getAttribute(primaryKey.getName()));
		}
		if (uniqueKey == null) {
			return null;
		}
		Object[] values = new Object[uniqueKey.length];
		for (int i = 0; i < uniqueKey.length; i++) {
			values[i] = YFCEntity.convert(element.getAttribute(uniqueKey[i]), attributes.get(uniqueKey[i]).getType());
		}
		List<T> l = listByKey(ctx, uniqueKey, values, 1);
		return l.isEmpty() ? null : l.get(0);
	}

	/** Rows whose attributes names[i] equal values[i] (null matches void), in the default order. */
	List<T> listByKey(YFCDBContext ctx, String[] names, Object[] values, int max) {
		PLTQueryBuilder qb = new PLTQueryBuilder(this, true);
		for (int i = 0; i < names.length; i++) {
			if (i > 0) {
				qb.appendAND();
			}
			Attribute a = attributes.get(names[i]);
			appendCondition(qb, a.getColumnName(), "=", values[i], a.getType());
		}
		List<T> l = new ArrayList<T>();
		listWithWhere(ctx, qb, getOrderByClause(null), l, max);
		return l;
	}

	/** Appends COL op value by the value's type; a null value matches NULL (and blank for a String column). */
	static void appendCondition(PLTQueryBuilder qb, String column, String op, Object value, Class<?> type) {
		if (value == null) {
			if (type == String.class) {
				qb.appendVoid(column);
			} else {
				qb.append(" " + column + " IS NULL");
			}
		} else if (value instanceof YTimestamp) {
			qb.appendYTimestamp(column, op, (YTimestamp) value);
		} else if (value instanceof Number) {
			qb.appendDouble(column, op, ((Number) value).doubleValue());
		} else if (value instanceof YTime) {
			qb.appendString(column, op, ((YTime) value).getString());
		} else {
			qb.appendString(column, op, value.toString());
		}
	}

	public List<T> listWithWhere(YFCDBContext ctx, PLTQueryBuilder qb, int maxRows) {
		List<T> l = new ArrayList<T>();
		listWithWhere(ctx, qb, null, l, maxRows);
		return l;
	}

	@SuppressWarnings("rawtypes")
	public void listWithWhere(YFCDBContext ctx, PLTQueryBuilder qb, List out, int maxRows) {
		listWithWhere(ctx, qb, null, out, maxRows);
	}

	/** orderBy is a full clause ("ORDER BY FROM_QUANTITY"); when void, the builder's order-by columns are used. */
	@SuppressWarnings("rawtypes")
	public void listWithWhere(YFCDBContext ctx, PLTQueryBuilder qb, String orderBy, List out, int maxRows) {
		if (isVoid(orderBy)) {
			orderBy = qb.getOrderBy();
		}
		pendingBinds.set(qb.getBinds());
		try {
			listWithWhere(ctx, qb.getWhereClause(), orderBy, out, maxRows, null);
		} finally {
			pendingBinds.remove();
		}
	}

	/** Runs SELECT with the raw where clause; the qb variants come here with their binds. */
	@SuppressWarnings("rawtypes")
	public void listWithWhere(YFCDBContext ctx, String whereClause, String orderBy, List out, int maxRows, Set columns) throws YFCDBException {
		Object[] binds = pendingBinds.get();
		pendingBinds.remove();
		String cond = condition(whereClause);
		String sql = getSelectStmt(columns) + " /*PLACEHOLDER*/ WHERE " + (cond.length() == 0 ? "1 = 1" : cond) + orderByClause(orderBy);
		listEntitiesWithSelectPS(ctx, sql, out, 0, maxRows, binds);
	}

	/** Runs a full SELECT and maps each row (after startRow, at most numRecords) to a new entity. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void listEntitiesWithSelectPS(YFCDBContext ctx, String select, List out, int startRow, int numRecords, Object[] binds) {
		sqlLog(select);
		try (PreparedStatement st = getConnection(ctx).prepareStatement(select)) {
			bind(st, binds);
			if (numRecords > 0 && numRecords < Integer.MAX_VALUE - startRow) {
				st.setMaxRows(startRow + numRecords);
			}
			try (ResultSet rs = st.executeQuery()) {
				for (int row = 0; rs.next(); row++) {
					if (row >= startRow) {
						T entity = newEntity(ctx);
						getObjectFromRS(ctx, rs, entity);
						out.add(entity);
					}
				}
			}
		} catch (SQLException ex) {
			throw dbException(ex, select);
		}
	}

	/** Copies the columns of the current row that are attributes into o (strings trimmed) and marks it loaded. */
	public void getObjectFromRS(YFCDBContext ctx, ResultSet rs, YFCEntity o) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			Attribute a = byColumn.get(md.getColumnLabel(i).toUpperCase());
			if (a == null) {
				continue;
			}
			Object value;
			if (a.getType() == YTimestamp.class) {
				Timestamp ts = rs.getTimestamp(i);
				value = ts == null ? null : YTimestamp.newTimestamp(ts.getTime());
			} else {
				value = rs.getObject(i);
				if (value instanceof java.sql.Clob) {
					value = rs.getString(i);
				}
				value = value instanceof String ? YFCEntity.convert(((String) value).trim(), a.getType()) : YFCEntity.convert(value, a.getType());
			}
			o.putLoadedValue(a.getName(), value);
		}
		o.setDBContext(ctx);
		o.setLoadedFlags(true);
	}

	public int countWithWhere(YFCDBContext ctx, PLTQueryBuilder qb) {
		String cond = condition(qb.getWhereClause());
		String sql = "SELECT COUNT(*) FROM " + getTableName() + " " + getTableCode() + (cond.length() == 0 ? "" : " WHERE " + cond);
		sqlLog(sql);
		try (PreparedStatement st = getConnection(ctx).prepareStatement(sql)) {
			bind(st, qb.getBinds());
			try (ResultSet rs = st.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		} catch (SQLException ex) {
			throw dbException(ex, sql);
		}
	}

	public String getOrderByClause(YFCElement input) {
		StringBuilder sb = new StringBuilder();
		YFCElement orderBy = input == null ? null : input.getChildElement("OrderBy");
		if (orderBy != null) {
			for (YFCElement attr : orderBy.getChildren("Attribute")) {
				String column = getColumnName(attr.getAttribute("Name"));
				if (column != null) {
					sb.append(sb.length() == 0 ? "ORDER BY " : ", ").append(column).append(attr.getBooleanAttribute("Desc", false) ? " DESC" : "");
				}
			}
		}
		if (sb.length() == 0) {
			return primaryKey == null ? DEFAULT_ORDER_BY : "ORDER BY " + primaryKey.getColumnName();
		}
		return sb.toString();
	}

	public YFCQueryBuilder.EntityNode getWhereClauseNodePS(YFCDBContext ctx, YFCElement input) {
		return new YFCQueryBuilder.EntityNode(this, input);
	}

	// ---- writing

	public int deleteWithWhere(YFCDBContext ctx, PLTQueryBuilder qb) {
		String cond = condition(qb.getWhereClause());
		return executeUpdate(ctx, "DELETE FROM " + getTableName() + (cond.length() == 0 ? "" : " WHERE " + cond), qb.getBinds());
	}

	public void insert(YFCDBContext ctx, B o) {
		if (primaryKey != null && isVoid(o.get(primaryKey.getName()))) {
			o.set(primaryKey.getName(), getUniqueKey(ctx));
		}
		insertNoKeyGen(ctx, o);
	}

	public void insertNoKeyGen(YFCDBContext ctx, B o) throws YFCDBException {
		if (o.getDBContext() == null) {
			o.setDBContext(ctx);
		}
		if (attributes.containsKey("Lockid")) {
			YTimestamp now = now(ctx);
			o.set("Lockid", 0L);
			o.set("Createts", now);
			o.set("Modifyts", now);
			setIfVoid(o, "Createuserid", ctx.getUserID());
			setIfVoid(o, "Modifyuserid", ctx.getUserID());
			setIfVoid(o, "Createprogid", ctx.getProgID());
			setIfVoid(o, "Modifyprogid", ctx.getProgID());
		}
		StringBuilder cols = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Object> binds = new ArrayList<Object>();
		for (Attribute a : attributes.values()) {
			Object value = o.get(a.getName());
			if (value != null) {
				cols.append(cols.length() == 0 ? "" : ", ").append(a.getColumnName());
				marks.append(marks.length() == 0 ? "?" : ", ?");
				binds.add(value);
			}
		}
		executeUpdate(ctx, "INSERT INTO " + getTableName() + " (" + cols + ") VALUES (" + marks + ")", binds.toArray());
		resetFlagsPostInsert(o);
		postInsert(ctx, o);
	}

	/** Writes the changed columns by primary key, with LOCKID + 1 and the modify columns; then the loaded children. */
	public void update(YFCDBContext ctx, B o) throws YFCDBException {
		if (o.getDBContext() == null) {
			o.setDBContext(ctx);
		}
		updateHangoffRecursive(ctx, o);
		boolean columnsChanged = false;
		for (String name : o.getChangedAttributes()) {
			columnsChanged |= attributes.containsKey(name) && !"Lockid".equals(name);
		}
		if (!columnsChanged) {
			return;
		}
		boolean housekeeping = attributes.containsKey("Lockid");
		if (housekeeping) {
			o.set("Modifyts", now(ctx));
			o.set("Modifyuserid", ctx.getUserID());
			o.set("Modifyprogid", ctx.getProgID());
		}
		StringBuilder sql = new StringBuilder("UPDATE ").append(getTableName()).append(" SET ");
		List<Object> binds = new ArrayList<Object>();
		for (String name : o.getChangedAttributes()) {
			Attribute a = attributes.get(name);
			if (a != null && !"Lockid".equals(name)) {
				sql.append(binds.isEmpty() ? "" : ", ").append(a.getColumnName()).append(" = ?");
				binds.add(o.get(name));
			}
		}
		if (housekeeping) {
			sql.append(", LOCKID = LOCKID + 1");
		}
		String pkName = primaryKey.getName();
		Object key = o.getOldValue(pkName) != null ? o.getOldValue(pkName) : o.get(pkName);
		sql.append(" WHERE ").append(primaryKey.getColumnName()).append(" = ?");
		binds.add(key);
		executeUpdate(ctx, sql.toString(), binds.toArray());
		if (housekeeping) {
			o.putLoadedValue("Lockid", getNextLockId(o.getLongValue("Lockid")));
		}
		o.setLoadedFlags(true);
	}

	public void delete(YFCDBContext ctx, B o, boolean deleteHangoffs) {
		if (deleteHangoffs && primaryKey != null) {
			for (Relation r : relations.values()) {
				if (!r.parent && r.fk.length == 1 && r.fk[0].equals(primaryKey.getName()) && r.key[0].equals(primaryKey.getName())) {
					for (YFCEntity child : new ArrayList<YFCEntity>(o.<YFCEntity> getRelatedList(r.name))) {
						child.deleteRecursive();
					}
				}
			}
		}
		executeUpdate(ctx, "DELETE FROM " + getTableName() + " WHERE " + primaryKey.getColumnName() + " = ?", new Object[] { o.get(primaryKey.getName()) });
	}

	@SuppressWarnings("unchecked")
	public void deleteRecursive(YFCDBContext ctx, YFCEntity o) {
		delete(ctx, (B) o, true);
	}

	/**
	 * Persists o by its DB action: Delete deletes it with its children, Modify updates, Manage updates
	 * when its primary key is stored and inserts otherwise, none inserts a new record and updates a
	 * loaded one.
	 */
	@SuppressWarnings("unchecked")
	void save(YFCDBContext ctx, YFCEntity o) {
		String action = o.getDBAction();
		if ("Delete".equals(action)) {
			delete(ctx, (B) o, true);
			return;
		}
		if ("Modify".equals(action)) {
			o.setNewRecord(false);
		} else if ("Manage".equals(action) && o.isNewRecord() && primaryKey != null) {
			String key = (String) o.get(primaryKey.getName());
			o.setNewRecord(isVoid(key) || selectWithPK(ctx, key) == null);
		}
		if (o.isNewRecord()) {
			insert(ctx, (B) o);
		} else {
			update(ctx, (B) o);
		}
	}

	/** Queues a copy of o (as it is now, with its DB action) until executeBatch. */
	void addToBatch(YFCDBContext ctx, YFCEntity o) {
		batches.computeIfAbsent(ctx, c -> new ArrayList<YFCEntity>()).add(o.clone());
	}

	public void addToBatchForInsert(YFCDBContext ctx, B o) {
		YFCEntity copy = o.clone();
		copy.setNewRecord(true);
		copy.setDBAction(null);
		batches.computeIfAbsent(ctx, c -> new ArrayList<YFCEntity>()).add(copy);
	}

	public void executeBatch(YFCDBContext ctx) {
		List<YFCEntity> batch = batches.remove(ctx);
		if (batch != null) {
			for (YFCEntity o : batch) {
				save(ctx, o);
			}
		}
	}

	// ---- hooks used by the custom homes

	/** The timestamp defaults of the housekeeping columns (CREATETS, MODIFYTS: now) where unset. */
	protected void setDefaults(YFCDBContext ctx, B o) {
		if (attributes.containsKey("Lockid")) {
			for (String name : new String[] { "Createts", "Modifyts" }) {
				if (o.get(name) == null) {
					o.set(name, now(ctx));
				}
			}
		}
	}

	/** Void string attributes get the stored blank. */
	protected void setStringDefaults(B o) {
		for (Attribute a : attributes.values()) {
			if (a.getType() == String.class && isVoid(o.get(a.getName()))) {
				o.set(a.getName(), " ");
			}
		}
	}

	/** The numeric default of the tables, LOCKID 0, where unset; the other number columns may stay null. */
	protected void setNumberDefaults(B o) {
		if (attributes.containsKey("Lockid") && o.get("Lockid") == null) {
			o.set("Lockid", 0L);
		}
	}

	protected void resetFlagsPostInsert(B o) {
		o.setLoadedFlags(true);
	}

	protected void postInsert(YFCDBContext ctx, B o) {
		updateHangoffRecursive(ctx, o);
	}

	/** Saves the loaded child lists, copying this entity's key into each child's foreign key. */
	protected void updateHangoffRecursive(YFCDBContext ctx, B o) {
		for (Relation r : relations.values()) {
			if (!r.parent && o.isRelatedLoaded(r.name)) {
				for (YFCEntity child : o.<YFCEntity> getRelatedList(r.name)) {
					for (int i = 0; i < r.fk.length; i++) {
						child.set(r.fk[i], o.get(r.key[i]));
					}
					child.updateRecursive();
				}
			}
		}
	}

	/** No data-security extensions are registered in this stand-in, so there is nothing to call. */
	protected void invokeDataSecurityExtensions(YFCDBContext ctx, String operation, B o) {
	}

	protected boolean suppressHistory(YFCDBContext ctx, String operation) {
		return false;
	}

	protected long getNextLockId(long lockId) {
		return lockId + 1;
	}

	protected void startTimer(String name) {
		cat.beginTimer(name);
	}

	protected void endTimer(String name, String sql) {
		cat.endTimer(name);
	}

	public boolean isBeingCached() {
		return false;
	}

	/** Entities are not cached by this stand-in, so there is nothing to drop. */
	public void resetCache(YFCDBContext ctx) {
	}

	public void sqlLog(String sql) {
		if (cat.isVerboseEnabled()) {
			cat.verbose("SQL: " + sql);
		}
	}

	public String getUniqueKey(YFCDBContext ctx) {
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + String.format("%07d", keyCounter.incrementAndGet() % 10000000L);
	}

	/** A quoted SQL timestamp literal. */
	public static String formatTimestamp(Date date) {
		return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date) + "'";
	}

	public static YFCDBException getYFCException(YFCDBContext ctx, SQLException ex, int dbType, String tableCode) {
		YFCDBException dbex = new YFCDBException(ex);
		dbex.setAttribute("TableCode", tableCode);
		return dbex;
	}

	// ---- JDBC plumbing

	protected Connection getConnection(YFCDBContext ctx) throws SQLException {
		Connection conn = ctx.getConnection();
		YFCDBConnectionFactory.ensureSchema(conn);
		return conn;
	}

	private int executeUpdate(YFCDBContext ctx, String sql, Object[] binds) {
		sqlLog(sql);
		try (PreparedStatement st = getConnection(ctx).prepareStatement(sql)) {
			bind(st, binds);
			return st.executeUpdate();
		} catch (SQLException ex) {
			throw dbException(ex, sql);
		}
	}

	/** Binds values; dates as timestamps, YTime as text, blank strings as ' '. */
	static void bind(PreparedStatement st, Object[] binds) throws SQLException {
		for (int i = 0; binds != null && i < binds.length; i++) {
			Object v = binds[i];
			if (v instanceof Date) {
				v = new Timestamp(((Date) v).getTime());
			} else if (v instanceof YTime) {
				v = ((YTime) v).getString();
			} else if (v instanceof String && ((String) v).trim().length() == 0) {
				v = " ";
			}
			st.setObject(i + 1, v);
		}
	}

	private YFCDBException dbException(SQLException ex, String sql) {
		YFCDBException dbex = new YFCDBException(ex);
		dbex.setSqlStatement(sql);
		return dbex;
	}

	/** The condition of a where clause, without a leading WHERE. */
	private static String condition(String whereClause) {
		String cond = whereClause == null ? "" : whereClause.trim();
		if (cond.regionMatches(true, 0, "WHERE", 0, 5)) {
			cond = cond.substring(5).trim();
		}
		return PLTQueryBuilder.withoutLeadingOperator(cond).trim();
	}

	private static String orderByClause(String orderBy) {
		if (isVoid(orderBy)) {
			return "";
		}
		return orderBy.trim().regionMatches(true, 0, "ORDER BY", 0, 8) ? " " + orderBy.trim() : " ORDER BY " + orderBy.trim();
	}

	private static YTimestamp now(YFCDBContext ctx) {
		YTimestamp now = ctx.getDBDate();
		return now == null ? YTimestamp.newTimestamp(System.currentTimeMillis()) : now;
	}

	private static void setIfVoid(YFCEntity o, String name, String value) {
		if (isVoid(o.get(name))) {
			o.set(name, value);
		}
	}
}
