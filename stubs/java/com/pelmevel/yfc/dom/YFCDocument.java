// Stand-in for the server's YFCDocument: a small working wrapper over an org.w3c.dom.Document.
package com.pelmevel.yfc.dom;

import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfc.util.YFCLocale;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The locale is kept as user data on the w3c document, so every wrapper of it sees the same one.
 */
public class YFCDocument extends YFCNode {
	private static final String LOCALE_KEY = "YFCLocale";

	YFCDocument(Document doc) {
		super(doc);
	}

	private static DocumentBuilder newBuilder() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (Exception e) {
			throw new YFCException(e);
		}
	}

	public static YFCDocument createDocument() {
		return new YFCDocument(newBuilder().newDocument());
	}

	public static YFCDocument createDocument(String rootTag) {
		YFCDocument doc = createDocument();
		doc.appendChild(doc.createElement(rootTag));
		return doc;
	}

	public static YFCDocument createDocument(YFCLocale locale) {
		YFCDocument doc = createDocument();
		doc.getDocument().setUserData(LOCALE_KEY, locale, null);
		return doc;
	}

	public static YFCDocument createDocument(String rootTag, YFCLocale locale) {
		YFCDocument doc = createDocument(locale);
		doc.appendChild(doc.createElement(rootTag));
		return doc;
	}

	/**
	 * Null gives null.
	 */
	public static YFCDocument getDocumentFor(Document doc) {
		return doc == null ? null : new YFCDocument(doc);
	}

	/**
	 * Parses XML text; malformed text throws YFCException.
	 */
	public static YFCDocument getDocumentFor(String xml) {
		try {
			return new YFCDocument(newBuilder().parse(new InputSource(new StringReader(xml))));
		} catch (Exception e) {
			throw new YFCException(e);
		}
	}

	public Document getDocument() {
		return (Document) node;
	}

	/**
	 * Null when the document has no root yet.
	 */
	public YFCElement getDocumentElement() {
		return (YFCElement) wrap(getDocument().getDocumentElement());
	}

	/**
	 * A new element of this document, not attached anywhere.
	 */
	public YFCElement createElement(String tag) {
		return new YFCElement(getDocument().createElement(tag));
	}

	/**
	 * A copy of the element in this document, not attached anywhere.
	 */
	public YFCElement importNode(YFCElement e, boolean deep) {
		return (YFCElement) wrap(getDocument().importNode(e.node, deep));
	}

	public YFCLocale getLocale() {
		return (YFCLocale) getDocument().getUserData(LOCALE_KEY);
	}
}
