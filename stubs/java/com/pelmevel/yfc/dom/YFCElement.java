// Stand-in for the server's YFCElement: a small working wrapper over an org.w3c.dom.Element.
package com.pelmevel.yfc.dom;

import com.pelmevel.yfc.core.YFCIterable;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Typed values are written as text that the typed getters read back: booleans as "Y"/"N",
 * numbers with toString(), dates and timestamps with getString(). An absent attribute reads as
 * null (getAttribute, the date getters), 0 (the number getters) or false.
 */
public class YFCElement extends YFCNode {

	YFCElement(Element element) {
		super(element);
	}

	private Element element() {
		return (Element) node;
	}

	private static String toText(Object value) {
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue() ? "Y" : "N";
		}
		if (value instanceof YDate) {
			return ((YDate) value).getString();
		}
		return value.toString();
	}

	public String getTagName() {
		return element().getTagName();
	}

	public boolean hasAttribute(String name) {
		return element().hasAttribute(name);
	}

	public boolean hasAttributes() {
		return element().hasAttributes();
	}

	/**
	 * The attribute's value, or null when it is absent.
	 */
	public String getAttribute(String name) {
		return element().hasAttribute(name) ? element().getAttribute(name) : null;
	}

	/**
	 * A copy of all attributes, in document order.
	 */
	public Map<String, String> getAttributes() {
		return getAttributes(true);
	}

	/**
	 * A copy of the attributes; with includeNamespaceDecls false the xmlns declarations are left out.
	 */
	public Map<String, String> getAttributes(boolean includeNamespaceDecls) {
		Map<String, String> attrs = new LinkedHashMap<String, String>();
		NamedNodeMap map = element().getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			Node a = map.item(i);
			if (includeNamespaceDecls || !(a.getNodeName().equals("xmlns") || a.getNodeName().startsWith("xmlns:"))) {
				attrs.put(a.getNodeName(), a.getNodeValue());
			}
		}
		return attrs;
	}

	/**
	 * A null value removes the attribute.
	 */
	public void setAttribute(String name, String value) {
		if (value == null) {
			element().removeAttribute(name);
		} else {
			element().setAttribute(name, value);
		}
	}

	public void setAttribute(String name, int value) {
		setAttribute(name, String.valueOf(value));
	}

	public void setAttribute(String name, double value) {
		setAttribute(name, String.valueOf(value));
	}

	public void setAttribute(String name, boolean value) {
		setAttribute(name, value ? "Y" : "N");
	}

	public void setAttribute(String name, YTimestamp value) {
		setAttribute(name, value == null ? null : value.getString());
	}

	public void setIntAttribute(String name, int value) {
		setAttribute(name, value);
	}

	/**
	 * Sets each entry as text; null values are skipped.
	 */
	public void setAttributes(Map<String, ?> attrs) {
		for (Map.Entry<String, ?> e : attrs.entrySet()) {
			if (e.getValue() != null) {
				setAttribute(e.getKey(), toText(e.getValue()));
			}
		}
	}

	public void removeAttribute(String name) {
		element().removeAttribute(name);
	}

	private String getNumberText(String name) {
		String s = getAttribute(name);
		return isVoid(s) ? null : s.trim();
	}

	public int getIntAttribute(String name) {
		return getIntAttribute(name, 0);
	}

	/**
	 * An absent or blank attribute gives dflt; a non-numeric one throws NumberFormatException.
	 */
	public int getIntAttribute(String name, int dflt) {
		String s = getNumberText(name);
		return s == null ? dflt : Integer.parseInt(s);
	}

	public long getLongAttribute(String name) {
		String s = getNumberText(name);
		return s == null ? 0 : Long.parseLong(s);
	}

	public double getDoubleAttribute(String name) {
		return getDoubleAttribute(name, 0);
	}

	/**
	 * An absent or blank attribute gives dflt; a non-numeric one throws NumberFormatException.
	 */
	public double getDoubleAttribute(String name, double dflt) {
		String s = getNumberText(name);
		return s == null ? dflt : Double.parseDouble(s);
	}

	public boolean getBooleanAttribute(String name) {
		return getBooleanAttribute(name, false);
	}

	/**
	 * "Y" (or "true") is true, any other text false; an absent or blank attribute gives dflt.
	 */
	public boolean getBooleanAttribute(String name, boolean dflt) {
		String s = getAttribute(name);
		if (isVoid(s)) {
			return dflt;
		}
		return s.trim().equalsIgnoreCase("Y") || s.trim().equalsIgnoreCase("true");
	}

	public YTimestamp getYTimestampAttribute(String name) {
		return YTimestamp.newTimestamp(getAttribute(name));
	}

	public YDate getYDateAttribute(String name) {
		String s = getAttribute(name);
		return isVoid(s) ? null : new YDate(s);
	}

	private List<YFCElement> childElements(String tag) {
		List<YFCElement> list = new ArrayList<YFCElement>();
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (tag == null || tag.equals(n.getNodeName()))) {
				list.add(new YFCElement((Element) n));
			}
		}
		return list;
	}

	/**
	 * The first child element with that tag, or null.
	 */
	public YFCElement getChildElement(String tag) {
		return getChildElement(tag, false);
	}

	/**
	 * The first child element with that tag; when there is none, a new appended one if create is
	 * true, else null.
	 */
	public YFCElement getChildElement(String tag, boolean create) {
		List<YFCElement> list = childElements(tag);
		if (!list.isEmpty()) {
			return list.get(0);
		}
		return create ? createChild(tag) : null;
	}

	public YFCElement getFirstChildElement() {
		List<YFCElement> list = childElements(null);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * The child elements as they are now: the list is a snapshot, so children may be renamed or
	 * removed while it is iterated. It iterates once (iterator() returns itself).
	 */
	public YFCIterable<YFCElement> getChildren() {
		return new Children(childElements(null));
	}

	public YFCIterable<YFCElement> getChildren(String tag) {
		return new Children(childElements(tag));
	}

	/**
	 * All descendant elements with that tag, in document order.
	 */
	public YFCNodeList<YFCElement> getElementsByTagName(String tag) {
		NodeList nl = element().getElementsByTagName(tag);
		List<YFCElement> list = new ArrayList<YFCElement>();
		for (int i = 0; i < nl.getLength(); i++) {
			list.add(new YFCElement((Element) nl.item(i)));
		}
		return new YFCNodeList<YFCElement>(list);
	}

	/**
	 * Appends a new child element and returns it.
	 */
	public YFCElement createChild(String tag) {
		return (YFCElement) appendChild(new YFCElement(ownerDocument().createElement(tag)));
	}

	/**
	 * Deep-copies the element into this document, appends the copy to this element and returns it.
	 */
	public YFCElement importNode(YFCElement e) {
		return (YFCElement) appendChild(new YFCElement((Element) ownerDocument().importNode(e.node, true)));
	}

	/**
	 * Removes the child and returns it, detached, for appending elsewhere.
	 */
	public YFCNode removeChild(YFCNode child) {
		node.removeChild(child.node);
		return child;
	}

	public void renameChildElement(YFCElement child, String newTag) {
		ownerDocument().renameNode(child.node, null, newTag);
	}

	/**
	 * Reorders the child elements by the text of the given attributes, the first attribute first
	 * (absent counts as ""). The sort is stable; other child nodes are left where they are and the
	 * sorted elements go after them.
	 */
	public void sortChildren(String[] attrNames, boolean ascending) {
		Comparator<YFCElement> cmp = (a, b) -> {
			for (String name : attrNames) {
				String va = a.getAttribute(name);
				String vb = b.getAttribute(name);
				int c = (va == null ? "" : va).compareTo(vb == null ? "" : vb);
				if (c != 0) {
					return c;
				}
			}
			return 0;
		};
		List<YFCElement> list = childElements(null);
		list.sort(ascending ? cmp : cmp.reversed());
		for (YFCElement child : list) {
			node.appendChild(child.node);
		}
	}

	private static class Children implements YFCIterable<YFCElement> {
		private final List<YFCElement> list;
		private int next;

		Children(List<YFCElement> list) {
			this.list = list;
		}

		@Override
		public Iterator<YFCElement> iterator() {
			return this;
		}

		@Override
		public boolean hasNext() {
			return next < list.size();
		}

		@Override
		public YFCElement next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			return list.get(next++);
		}
	}
}
