// Stand-in for the server's YFCNode: a small working wrapper over an org.w3c.dom.Node.
package com.pelmevel.yfc.dom;

import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.util.YFCException;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Wrappers are made on demand and hold no state of their own, so two wrappers of one node
 * behave the same.
 */
public class YFCNode extends YFCObject {
	protected final Node node;

	protected YFCNode(Node node) {
		this.node = node;
	}

	static YFCNode wrap(Node n) {
		if (n == null) {
			return null;
		}
		if (n instanceof Element) {
			return new YFCElement((Element) n);
		}
		if (n instanceof Document) {
			return new YFCDocument((Document) n);
		}
		return new YFCNode(n);
	}

	Document ownerDocument() {
		return node instanceof Document ? (Document) node : node.getOwnerDocument();
	}

	/**
	 * Appends the child (moving it if it already has a parent). A node of another document is
	 * deep-copied into this one first. Returns the appended node.
	 */
	public YFCNode appendChild(YFCNode child) {
		Node n = child.node;
		if (n.getOwnerDocument() != ownerDocument()) {
			n = ownerDocument().importNode(n, true);
		}
		return wrap(node.appendChild(n));
	}

	public String getNodeName() {
		return node.getNodeName();
	}

	public YFCDocument getOwnerDocument() {
		return new YFCDocument(ownerDocument());
	}

	public boolean hasChildNodes() {
		return node.hasChildNodes();
	}

	/**
	 * The XML text of this node, without an XML declaration.
	 */
	public String getString() {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(node), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			throw new YFCException(e);
		}
	}

	@Override
	public String toString() {
		return getString();
	}
}
