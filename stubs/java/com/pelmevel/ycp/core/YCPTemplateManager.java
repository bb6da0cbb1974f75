// Stand-in for the server's YCPTemplateManager: output templates of APIs and input templates of user exits, from XML files.
package com.pelmevel.ycp.core;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCException;

/**
 * Templates are classpath resources: template/api/<apiName>.xml for an API and
 * template/userexit/<user exit key>.xml (e.g. template/userexit/ypm.ue.getItemPrice.class.xml) for
 * a user exit. A missing file means the API or user exit has no template (null). Each call parses
 * the file again, so a caller may change the document it gets.
 */
public class YCPTemplateManager {

	private static final YCPTemplateManager instance = new YCPTemplateManager();

	/** Prefix of the transaction object that carries the template bound to an entity API call. */
	static final String ENTITY_TEMPLATE = "YCPTemplateManager.entityTemplate.";

	public static YCPTemplateManager getInstance() {
		return instance;
	}

	/** The output template of the API, or null when it has none; the input does not change it. */
	public YFCDocument getAPITemplate(YFSContext ctx, String apiName, YFCDocument inDoc, Object unused) {
		return load("template/api/" + apiName + ".xml");
	}

	/** The template of the user exit's input, or null when it has none. */
	public YFCDocument getUserExitTemplate(YFSContext ctx, String userExitKey) {
		return load("template/userexit/" + userExitKey + ".xml");
	}

	/**
	 * Binds the output template of the API to the next call of the entity API on this context
	 * (YCPEntityApi.invoke with no template of its own) and returns its root element, or null when
	 * the API has no template, in which case the entity API gives its full output.
	 */
	public YFCElement setEntityTemplate(YFSContext ctx, String apiName, YFCDocument inDoc, String entityApiName) {
		YFCDocument template = getAPITemplate(ctx, apiName, inDoc, null);
		YFCElement root = template == null ? null : template.getDocumentElement();
		ctx.setTxnObject(ENTITY_TEMPLATE + entityApiName, root);
		return root;
	}

	private YFCDocument load(String resource) {
		try (InputStream in = YCPTemplateManager.class.getClassLoader().getResourceAsStream(resource)) {
			if (in == null) {
				return null;
			}
			return YFCDocument.getDocumentFor(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
		} catch (Exception ex) {
			YFCException yex = new YFCException(ex);
			yex.setAttribute("Template", resource);
			throw yex;
		}
	}
}
