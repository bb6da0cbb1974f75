// Stand-in for the server's YFCEntity: one row of an entity, its values keyed by XML attribute name, with change tracking, relations and XML.
package com.pelmevel.yfc.dblayer;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCException;

/**
 * The metadata comes from the home (getDBHome()). An attribute's value is kept in a map, unless the
 * Base class declares a field named like its getter suffix with a lower-case first letter
 * (item_ID for getItem_ID), which then holds it. The first change of an attribute records its old
 * value. getXML writes the attributes a template names (all when the template is null or names none)
 * and the relations the template has elements for; readXML also reads the child lists it finds.
 */
public abstract class YFCEntity extends YFCObject implements Cloneable {

	private static final Map<Class<?>, Map<String, Field>> fieldsByClass = new ConcurrentHashMap<Class<?>, Map<String, Field>>();

	private Map<String, Object> values = new HashMap<String, Object>();
	private Map<String, Object> oldValues = new HashMap<String, Object>();
	private Set<String> changed = new LinkedHashSet<String>();
	private Map<String, String> transientAttrs = new HashMap<String, String>();
	private Map<String, Object> related = new HashMap<String, Object>();
	private YFCDBContext ctx;
	private boolean newRecord = true;
	private String dbAction;

	/** The home holding this entity's metadata; each Base returns its own. */
	public abstract YFCEntityDBHome<?, ?> getDBHome();

	// ---- values

	private Field field(String xmlName) {
		Map<String, Field> fields = fieldsByClass.computeIfAbsent(getClass(), c -> {
			Map<String, Field> m = new HashMap<String, Field>();
			for (YFCEntityDBHome.Attribute a : getDBHome().getAttributes()) {
				String name = Character.toLowerCase(a.getJavaName().charAt(0)) + a.getJavaName().substring(1);
				for (Class<?> k = c; k != YFCEntity.class && k != null; k = k.getSuperclass()) {
					try {
						Field f = k.getDeclaredField(name);
						f.setAccessible(true);
						m.put(a.getName(), f);
						break;
					} catch (NoSuchFieldException ex) {
						// not declared at this level
					}
				}
			}
			return m;
		});
		return fields.get(xmlName);
	}

	protected Object get(String xmlName) {
		Field f = field(xmlName);
		try {
			return f == null ? values.get(xmlName) : f.get(this);
		} catch (IllegalAccessException ex) {
			throw new YFCException(ex);
		}
	}

	private void store(String xmlName, Object value) {
		Field f = field(xmlName);
		try {
			if (f == null) {
				values.put(xmlName, value);
			} else {
				f.set(this, value);
			}
		} catch (IllegalAccessException ex) {
			throw new YFCException(ex);
		}
	}

	/** Sets a value (converted to the attribute's type), recording the old value on its first change. */
	protected void set(String xmlName, Object value) {
		YFCEntityDBHome.Attribute a = getDBHome().getAttribute(xmlName);
		Object v = a == null ? value : convert(value, a.getType());
		Object old = get(xmlName);
		if (!Objects.equals(old, v) && !changed.contains(xmlName)) {
			changed.add(xmlName);
			oldValues.put(xmlName, old);
		}
		store(xmlName, v);
	}

	/** Sets a value read from the database, without change tracking. */
	void putLoadedValue(String xmlName, Object value) {
		store(xmlName, value);
	}

	protected long getLongValue(String xmlName) {
		Object v = get(xmlName);
		return v == null ? 0L : ((Number) v).longValue();
	}

	protected int getIntValue(String xmlName) {
		Object v = get(xmlName);
		return v == null ? 0 : ((Number) v).intValue();
	}

	public Object getAttrForXMLName(String xmlName) {
		return get(xmlName);
	}

	public void setAttrForXMLName(String xmlName, Object value) {
		set(xmlName, value);
	}

	/** Converts a String, Number or Date to the given attribute type; a blank string is null for non-strings. */
	static Object convert(Object value, Class<?> type) {
		if (value == null || type.isInstance(value)) {
			return value;
		}
		if (type == String.class) {
			return value instanceof YDate ? ((YDate) value).getString() : value instanceof YTime ? ((YTime) value).getString() : value.toString();
		}
		if (value instanceof String && ((String) value).trim().length() == 0) {
			return null;
		}
		if (type == YTimestamp.class) {
			return value instanceof java.util.Date ? YTimestamp.newTimestamp(((java.util.Date) value).getTime()) : YTimestamp.newTimestamp(value.toString().trim());
		}
		if (type == YTime.class) {
			return new YTime(value.toString().trim());
		}
		BigDecimal n = value instanceof Number ? new BigDecimal(value.toString()) : new BigDecimal(value.toString().trim());
		if (type == Double.class) {
			return n.doubleValue();
		}
		if (type == Long.class) {
			return n.longValue();
		}
		if (type == Integer.class) {
			return n.intValue();
		}
		throw new IllegalArgumentException("Cannot convert " + value + " to " + type.getName());
	}

	/** Transient, non-column attribute. */
	public void setAttribute(String name, String value) {
		transientAttrs.put(name, value);
	}

	public String getAttribute(String name) {
		return transientAttrs.get(name);
	}

	public Set<String> getChangedAttributes() {
		return new LinkedHashSet<String>(changed);
	}

	public Object getOldValue(String xmlName) {
		return changed.contains(xmlName) ? oldValues.get(xmlName) : get(xmlName);
	}

	public boolean hasChanged() {
		return !changed.isEmpty();
	}

	public boolean isNewRecord() {
		return newRecord;
	}

	public void setNewRecord(boolean newRecord) {
		this.newRecord = newRecord;
	}

	/** loaded = true: the entity matches its stored row (not new, no pending changes). */
	public void setLoadedFlags(boolean loaded) {
		if (loaded) {
			newRecord = false;
			changed.clear();
			oldValues.clear();
		}
	}

	public YFCDBContext getDBContext() {
		return ctx;
	}

	public void setDBContext(YFCDBContext ctx) {
		this.ctx = ctx;
	}

	public String getDBAction() {
		return dbAction;
	}

	/** "Manage" (update or insert), "Modify" or "Delete"; used when the entity is saved or batched. */
	public void setDBAction(String dbAction) {
		this.dbAction = dbAction;
	}

	/** Copies the values of the attributes both entities have. */
	public void copyFrom(YFCEntity other) {
		for (YFCEntityDBHome.Attribute a : getDBHome().getAttributes()) {
			if (other.getDBHome().getAttribute(a.getName()) != null) {
				set(a.getName(), other.get(a.getName()));
			}
		}
	}

	@Override
	public YFCEntity clone() {
		try {
			YFCEntity copy = (YFCEntity) super.clone();
			copy.values = new HashMap<String, Object>(values);
			copy.oldValues = new HashMap<String, Object>(oldValues);
			copy.changed = new LinkedHashSet<String>(changed);
			copy.transientAttrs = new HashMap<String, String>(transientAttrs);
			copy.related = new HashMap<String, Object>(related);
			return copy;
		} catch (CloneNotSupportedException ex) {
			throw new YFCException(ex);
		}
	}

	// ---- relations

	/** The parent of a relation, loaded by its key on first use (null when the foreign key is void). */
	@SuppressWarnings("unchecked")
	protected <C extends YFCEntity> C getRelated(String name) {
		if (!related.containsKey(name)) {
			YFCEntityDBHome.Relation r = getDBHome().getRelation(name);
			Object[] keys = new Object[r.fk.length];
			boolean missing = false;
			for (int i = 0; i < keys.length; i++) {
				keys[i] = get(r.fk[i]);
				missing |= isVoid(keys[i]);
			}
			List<? extends YFCEntity> l = missing ? new ArrayList<YFCEntity>() : r.home.get().listByKey(ctx, r.key, keys, 1);
			related.put(name, l.isEmpty() ? null : l.get(0));
		}
		return (C) related.get(name);
	}

	/** Sets the parent and copies its key into this entity's foreign key. */
	protected void setRelated(String name, YFCEntity parent) {
		YFCEntityDBHome.Relation r = getDBHome().getRelation(name);
		related.put(name, parent);
		for (int i = 0; parent != null && i < r.fk.length; i++) {
			set(r.fk[i], parent.get(r.key[i]));
		}
	}

	protected boolean isRelatedLoaded(String name) {
		return related.containsKey(name);
	}

	/** The child list of a relation, loaded on first use (empty for a record not stored yet); the list is live. */
	@SuppressWarnings("unchecked")
	protected <C extends YFCEntity> List<C> getRelatedList(String name) {
		if (!related.containsKey(name)) {
			YFCEntityDBHome.Relation r = getDBHome().getRelation(name);
			List<YFCEntity> l = new ArrayList<YFCEntity>();
			if (!newRecord) {
				Object[] keys = new Object[r.key.length];
				for (int i = 0; i < keys.length; i++) {
					keys[i] = get(r.key[i]);
				}
				l.addAll(r.home.get().listByKey(ctx, r.fk, keys, Integer.MAX_VALUE));
			}
			related.put(name, l);
		}
		return (List<C>) related.get(name);
	}

	// ---- persistence

	/** Inserts a new record or updates a stored one (as its DB action says), then its loaded children. */
	public void update() {
		getDBHome().save(ctx, this);
	}

	public void updateRecursive() {
		getDBHome().save(ctx, this);
	}

	public void deleteRecursive() {
		getDBHome().deleteRecursive(ctx, this);
	}

	public void addToBatch(YFCDBContext ctx) {
		if (this.ctx == null) {
			this.ctx = ctx;
		}
		getDBHome().addToBatch(ctx, this);
	}

	public void executeBatch(YFCDBContext ctx) {
		getDBHome().executeBatch(ctx);
	}

	// ---- XML

	public YFCElement getXML(YFCDocument doc, YFCElement template) {
		return getXML(doc, template, null);
	}

	public YFCElement getXML(YFCDocument doc, YFCElement template, String elementName) {
		YFCEntityDBHome<?, ?> home = getDBHome();
		YFCElement el = doc.createElement(elementName == null ? home.getXMLName() : elementName);
		boolean all = template == null || !template.hasAttributes();
		for (YFCEntityDBHome.Attribute a : home.getAttributes()) {
			Object v = get(a.getName());
			if (v != null && (all || template.hasAttribute(a.getName()))) {
				el.setAttribute(a.getName(), (String) convert(v, String.class));
			}
		}
		for (Map.Entry<String, String> e : transientAttrs.entrySet()) {
			if (e.getValue() != null && (all || template.hasAttribute(e.getKey()))) {
				el.setAttribute(e.getKey(), e.getValue());
			}
		}
		if (template == null) {
			return el;
		}
		for (YFCEntityDBHome.Relation r : home.getRelations()) {
			YFCEntityDBHome<?, ?> other = r.home.get();
			if (r.parent) {
				YFCElement t = template.getChildElement(other.getXMLName());
				YFCEntity parent = t == null ? null : getRelated(r.name);
				if (parent != null) {
					el.appendChild(parent.getXML(doc, t));
				}
			} else {
				YFCElement t = template.getChildElement(other.getListXMLName());
				if (t != null) {
					YFCElement list = el.createChild(other.getListXMLName());
					for (YFCEntity child : this.<YFCEntity> getRelatedList(r.name)) {
						list.appendChild(child.getXML(doc, t.getChildElement(other.getXMLName())));
					}
				}
			}
		}
		return el;
	}

	/** Reads the attributes of the element and its child lists (a child with a known primary key is updated in place). */
	public YFCEntity readXML(YFCElement element) {
		basicReadXML(element);
		for (YFCEntityDBHome.Relation r : getDBHome().getRelations()) {
			YFCEntityDBHome<?, ?> other = r.home.get();
			YFCElement listEl = r.parent ? null : element.getChildElement(other.getListXMLName());
			if (listEl == null) {
				continue;
			}
			List<YFCEntity> children = getRelatedList(r.name);
			String pk = other.getPrimaryKey() == null ? null : other.getPrimaryKey().getName();
			for (YFCElement childEl : listEl.getChildren(other.getXMLName())) {
				YFCEntity child = null;
				for (YFCEntity c : children) {
					if (pk != null && !isVoid(childEl.getAttribute(pk)) && childEl.getAttribute(pk).equals(c.get(pk))) {
						child = c;
					}
				}
				if (child == null) {
					child = other.newEntity(ctx);
					children.add(child);
				}
				child.readXML(childEl);
				if (childEl.hasAttribute("Operation")) {
					child.setDBAction("Delete".equals(childEl.getAttribute("Operation")) ? "Delete" : "Manage");
				}
			}
		}
		return this;
	}

	/** Reads the element's attributes that are attributes of this entity. */
	public void basicReadXML(YFCElement element) {
		for (YFCEntityDBHome.Attribute a : getDBHome().getAttributes()) {
			if (element.hasAttribute(a.getName())) {
				set(a.getName(), element.getAttribute(a.getName()));
			}
		}
	}

	public void setAttributes(YFCElement element) {
		basicReadXML(element);
	}
}
