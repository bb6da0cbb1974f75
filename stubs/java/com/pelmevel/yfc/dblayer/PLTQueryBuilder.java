// Stand-in for the server's PLTQueryBuilder: builds a WHERE clause both as prepared-statement text with binds and as readable SQL.
package com.pelmevel.yfc.dblayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.util.YFCDate;

/**
 * Every append goes to two buffers: the prepared form (values as ?, kept in the bind list), which the
 * homes run, and the readable form (values inlined as literals), which callers paste into their own SQL.
 * When appendWhere is set, a clause with content is rendered with a leading WHERE. A blank String value
 * compared with "=" also matches NULL, as blank strings are stored as a single space or left null.
 * AND / OR are only written after a condition (not first, nor after WHERE, "(", AND or OR), and a
 * leading AND / OR appended raw is dropped behind WHERE, so clauses stay valid when a builder turns
 * out empty.
 */
public class PLTQueryBuilder {

	private final StringBuilder ps = new StringBuilder();
	private final StringBuilder readable = new StringBuilder();
	private final List<Object> binds = new ArrayList<Object>();
	private boolean appendWhere;
	private YFCEntityDBHome<?, ?> home;
	private String orderBy;

	public PLTQueryBuilder() {
		this(true);
	}

	public PLTQueryBuilder(boolean appendWhere) {
		this.appendWhere = appendWhere;
	}

	public PLTQueryBuilder(YFCEntityDBHome<?, ?> home, boolean appendWhere) {
		this(appendWhere);
		this.home = home;
	}

	public PLTQueryBuilder(PLTQueryBuilder other) {
		this(other.home, other.appendWhere);
		ps.append(other.ps);
		readable.append(other.readable);
		binds.addAll(other.binds);
		orderBy = other.orderBy;
	}

	public PLTQueryBuilder append(String sql) {
		ps.append(sql);
		readable.append(sql);
		return this;
	}

	public PLTQueryBuilder append(StringBuffer sql) {
		return append(sql.toString());
	}

	private PLTQueryBuilder appendValue(String column, String op, Object value) {
		ps.append(' ').append(column).append(' ').append(op).append(" ?");
		readable.append(' ').append(column).append(' ').append(op).append(' ').append(literal(value));
		binds.add(value);
		return this;
	}

	public PLTQueryBuilder appendString(String column, String op, String value) {
		boolean blank = value == null || value.trim().length() == 0;
		if (blank && "=".equals(op.trim())) {
			return appendOpenParenthesis().appendValue(column, "=", " ").append(" OR " + column + " IS NULL").appendCloseParenthesis();
		}
		if ("<>".equals(op.trim())) {
			// A void column is NULL here where the server keeps a blank, which differs from any value.
			return appendOpenParenthesis().appendValue(column, "<>", blank ? " " : value).append(" OR " + column + " IS NULL").appendCloseParenthesis();
		}
		return appendValue(column, op, blank ? " " : value);
	}

	public PLTQueryBuilder appendDouble(String column, String op, Double value) {
		return appendValue(column, op, value);
	}

	public PLTQueryBuilder appendYTimestamp(String column, String op, YTimestamp value) {
		return appendValue(column, op, value);
	}

	public PLTQueryBuilder appendYDate(String column, String op, YFCDate value) {
		return appendValue(column, op, value);
	}

	public PLTQueryBuilder appendVoid(String column) {
		return append(" (" + column + " IS NULL OR " + column + " = ' ')");
	}

	public PLTQueryBuilder appendStringForIN(String column, String[] values) {
		List<String> vals = new ArrayList<String>();
		for (String v : values) {
			if (v != null) {
				vals.add(v);
			}
		}
		if (vals.isEmpty()) {
			return append(" 1 = 0");
		}
		ps.append(' ').append(column).append(" IN (");
		readable.append(' ').append(column).append(" IN (");
		for (int i = 0; i < vals.size(); i++) {
			ps.append(i == 0 ? "?" : ",?");
			readable.append(i == 0 ? "" : ",").append(literal(vals.get(i)));
			binds.add(vals.get(i));
		}
		return append(")");
	}

	public PLTQueryBuilder appendAND() {
		return hasOperand() ? append(" AND ") : this;
	}

	public PLTQueryBuilder appendOR() {
		return hasOperand() ? append(" OR ") : this;
	}

	/** Whether a condition precedes: not at the start, nor after WHERE, "(", AND or OR. */
	private boolean hasOperand() {
		String text = readable.toString().trim().toUpperCase();
		return !(text.isEmpty() || text.endsWith("WHERE") || text.endsWith("(") || text.endsWith(" AND") || text.endsWith(" OR"));
	}

	public PLTQueryBuilder appendOpenParenthesis() {
		return append(" (");
	}

	public PLTQueryBuilder appendCloseParenthesis() {
		return append(" )");
	}

	public PLTQueryBuilder appendWHERE() {
		return append(" WHERE ");
	}

	/** Keeps the ORDER BY columns; a home renders them after the WHERE clause. */
	public PLTQueryBuilder appendOrderBy(String columns) {
		orderBy = columns;
		return this;
	}

	public String getOrderBy() {
		return orderBy;
	}

	/**
	 * Appends the other builder's conditions and binds. A WHERE is put in front of them only when the
	 * other builder wants one and this text is neither empty nor already ends with WHERE.
	 */
	public PLTQueryBuilder appendQueryBuilder(PLTQueryBuilder other) {
		String text = readable.toString().trim();
		boolean where = other.appendWhere && text.length() > 0 && !text.toUpperCase().endsWith("WHERE");
		if (where) {
			append(" WHERE ");
			if (!other.hasQueryAdded()) {
				append(" 1 = 1");
			}
		}
		ps.append(where ? withoutLeadingOperator(other.ps.toString()) : other.ps);
		readable.append(where ? withoutLeadingOperator(other.readable.toString()) : other.readable);
		binds.addAll(other.binds);
		if (orderBy == null) {
			orderBy = other.orderBy;
		}
		return this;
	}

	public PLTQueryBuilder appendWhereByDefault() {
		appendWhere = true;
		return this;
	}

	public boolean hasQueryAdded() {
		return readable.toString().trim().length() > 0;
	}

	public YFCEntityDBHome<?, ?> getDBHomeForColumn(String column) {
		return home;
	}

	/** The clause with its values inlined, with a leading WHERE when appendWhere is set and it has content. */
	public String getReadableWhereClause() {
		return render(readable);
	}

	public String getReadableWhereClause(boolean withValues) {
		return render(readable);
	}

	/** The prepared form (values as ?); see getBinds. */
	public String getWhereClause() {
		return render(ps);
	}

	public Object[] getBinds() {
		return binds.toArray();
	}

	private String render(StringBuilder text) {
		if (appendWhere && text.toString().trim().length() > 0 && !text.toString().trim().toUpperCase().startsWith("WHERE")) {
			return " WHERE " + withoutLeadingOperator(text.toString());
		}
		return text.toString();
	}

	/** A condition without a leading AND / OR (left by a raw " AND ..." appended to an empty builder). */
	static String withoutLeadingOperator(String cond) {
		String t = cond.trim();
		String u = t.toUpperCase();
		return u.startsWith("AND ") ? t.substring(4) : u.startsWith("OR ") ? t.substring(3) : cond;
	}

	/** The SQL literal of a bound value. */
	static String literal(Object value) {
		if (value == null) {
			return "NULL";
		}
		if (value instanceof Date) {
			return YFCEntityDBHome.formatTimestamp((Date) value);
		}
		if (value instanceof Number) {
			return value.toString();
		}
		return "'" + value.toString().replace("'", "''") + "'";
	}

	@Override
	public String toString() {
		return getReadableWhereClause();
	}
}
