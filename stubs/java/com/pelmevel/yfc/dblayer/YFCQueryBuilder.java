// Stand-in for the server's YFCQueryBuilder: turns a list-API input element into a WHERE clause.
package com.pelmevel.yfc.dblayer;

import com.pelmevel.yfc.dom.YFCElement;

/**
 * Each attribute of the element that is an attribute of the entity becomes a condition, by its
 * &lt;Name&gt;QryType: EQ (default), NE, GT, GE, LT, LE, FLIKE (starts with), LIKE (contains), VOID,
 * NOTVOID; From&lt;Name&gt; / To&lt;Name&gt; give a range (BETWEEN). A child element named like a
 * parent's XML name, or a child list element holding children, becomes a correlated EXISTS on that
 * table. Conditions are joined with AND.
 */
public class YFCQueryBuilder {

	/** The parsed input of a list call: the home and the element it filters with. */
	public static class EntityNode {
		private final YFCEntityDBHome<?, ?> home;
		private final YFCElement element;

		public EntityNode(YFCEntityDBHome<?, ?> home, YFCElement element) {
			this.home = home;
			this.element = element;
		}
	}

	/** A builder with appendWhere set, holding the node's conditions. */
	public PLTQueryBuilder getWhereClausePS(EntityNode node) {
		PLTQueryBuilder qb = new PLTQueryBuilder(node.home, true);
		appendConditions(qb, node.home, node.element);
		return qb;
	}

	private static void appendConditions(PLTQueryBuilder qb, YFCEntityDBHome<?, ?> home, YFCElement el) {
		for (YFCEntityDBHome.Attribute a : home.getAttributes()) {
			String name = a.getName();
			String column = a.getColumnName();
			String qryType = el.getAttribute(name + "QryType");
			qryType = qryType == null ? "" : qryType.trim().toUpperCase();
			boolean text = a.getType() == String.class;
			if ("VOID".equals(qryType) && text) {
				and(qb).appendVoid(column);
			} else if ("VOID".equals(qryType)) {
				and(qb).append(" " + column + " IS NULL");
			} else if ("NOTVOID".equals(qryType)) {
				and(qb).append(text ? " (" + column + " IS NOT NULL AND " + column + " <> ' ')" : " " + column + " IS NOT NULL");
			}
			String from = el.getAttribute("From" + name);
			String to = el.getAttribute("To" + name);
			if (!YFCEntity.isVoid(from)) {
				YFCEntityDBHome.appendCondition(and(qb), column, ">=", YFCEntity.convert(from, a.getType()), a.getType());
			}
			if (!YFCEntity.isVoid(to)) {
				YFCEntityDBHome.appendCondition(and(qb), column, "<=", YFCEntity.convert(to, a.getType()), a.getType());
			}
			String value = el.getAttribute(name);
			if (YFCEntity.isVoid(value) || "VOID".equals(qryType) || "NOTVOID".equals(qryType) || "BETWEEN".equals(qryType)) {
				continue;
			}
			if ("FLIKE".equals(qryType) || "LIKE".equals(qryType)) {
				and(qb).appendString(column, "LIKE", ("LIKE".equals(qryType) ? "%" : "") + value + "%");
			} else {
				YFCEntityDBHome.appendCondition(and(qb), column, operator(qryType), YFCEntity.convert(value, a.getType()), a.getType());
			}
		}
		for (YFCElement child : el.getChildren()) {
			for (YFCEntityDBHome.Relation r : home.getRelations()) {
				YFCEntityDBHome<?, ?> other = r.home.get();
				if (r.parent && child.getTagName().equals(other.getXMLName())) {
					appendExists(qb, home, other, child, r.fk, r.key);
				} else if (!r.parent && child.getTagName().equals(other.getListXMLName())) {
					for (YFCElement grandChild : child.getChildren(other.getXMLName())) {
						appendExists(qb, home, other, grandChild, r.key, r.fk);
					}
				}
			}
		}
	}

	/** EXISTS (SELECT '1' FROM OTHER WHERE conditions AND OTHER.otherKeys = HOME.homeKeys). */
	private static void appendExists(PLTQueryBuilder qb, YFCEntityDBHome<?, ?> home, YFCEntityDBHome<?, ?> other, YFCElement el, String[] homeKeys, String[] otherKeys) {
		and(qb).append(" EXISTS ( SELECT '1' FROM " + other.getTableName() + " WHERE");
		PLTQueryBuilder inner = new PLTQueryBuilder(other, false);
		appendConditions(inner, other, el);
		for (int i = 0; i < homeKeys.length; i++) {
			and(inner).append(" " + other.getTableCode() + "." + other.getColumnName(otherKeys[i]) + " = " + home.getTableCode() + "." + home.getColumnName(homeKeys[i]));
		}
		qb.appendQueryBuilder(inner).append(" )");
	}

	private static PLTQueryBuilder and(PLTQueryBuilder qb) {
		return qb.hasQueryAdded() ? qb.appendAND() : qb;
	}

	private static String operator(String qryType) {
		switch (qryType) {
		case "NE":
			return "<>";
		case "GT":
			return ">";
		case "GE":
			return ">=";
		case "LT":
			return "<";
		case "LE":
			return "<=";
		default:
			return "=";
		}
	}
}
