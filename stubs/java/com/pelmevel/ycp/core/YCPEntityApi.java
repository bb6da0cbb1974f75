// Stand-in for the server's YCPEntityApi: runs the generic manage/get/list API of a registered entity.
package com.pelmevel.ycp.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.entityapi.YFCEntityApi;

public class YCPEntityApi {

	private static final YCPEntityApi instance = new YCPEntityApi();
	private static final Map<String, YFCEntityApi> entityApis = new ConcurrentHashMap<>();

	public static YCPEntityApi getInstance() {
		return instance;
	}

	/** Registers the entity APIs under their entity XML names (PricelistHeader...). */
	public static void addEntityApis(Map<String, YFCEntityApi> apis) {
		entityApis.putAll(apis);
	}

	/**
	 * Runs apiName, a verb (manage, get or list) followed by a registered entity name, e.g.
	 * listPricelistHeader, on the input's root element. Without a template of its own the call takes
	 * the one YCPTemplateManager.setEntityTemplate bound to this API name, if any; without either
	 * the output has every attribute. Returns null when a get finds nothing.
	 */
	public YFCDocument invoke(YFSContext ctx, String apiName, YFCDocument inDoc, YFCElement template) {
		String bound = YCPTemplateManager.ENTITY_TEMPLATE + apiName;
		if (template == null) {
			template = (YFCElement) ctx.getTxnObject(bound);
		}
		ctx.setTxnObject(bound, null);
		String verb = apiName.startsWith("manage") ? "manage" : apiName.startsWith("get") ? "get" : apiName.startsWith("list") ? "list" : "";
		YFCEntityApi api = entityApis.get(apiName.substring(verb.length()));
		if (verb.isEmpty() || api == null) {
			throw new IllegalArgumentException("No entity API " + apiName);
		}
		YFCDocument outDoc = YFCDocument.createDocument();
		YFCElement input = inDoc.getDocumentElement();
		YFCElement out;
		if (verb.equals("manage")) {
			out = api.manage(ctx, input, template, outDoc);
		} else if (verb.equals("get")) {
			out = api.get(ctx, input, template, outDoc);
		} else {
			out = api.list(ctx, input, template, outDoc);
		}
		if (out == null) {
			return null;
		}
		if (outDoc.getDocumentElement() == null) {
			outDoc.appendChild(out);
		}
		return outDoc;
	}
}
