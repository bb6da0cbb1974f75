// Stand-in for the server's YFCEntityApiImpl: list, get and manage of one entity through its home.
package com.pelmevel.yfc.entityapi;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dblayer.YFCQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCException;

/**
 * The input element is the entity's element. list filters by its attributes and child elements (see
 * YFCQueryBuilder), honours MaximumRecords, OrderBy and TotalNumberOfRecords (on the input or the
 * template), and accepts a template rooted at the list element. get and manage find the entity by
 * primary key or logical unique key; manage reads the input onto it (a new one of the registered
 * class when none is stored) and saves it with its child lists; Operation or Action "Delete" deletes (YFC0002
 * when none is stored).
 */
public class YFCEntityApiImpl extends YFCObject implements YFCEntityApi {

	private final YFCEntityDBHome<?, ?> home;
	private final Constructor<?> implConstructor;

	public YFCEntityApiImpl(YFCEntityDBHome<?, ?> home, Class<?> implClass) throws NoSuchMethodException {
		this.home = home;
		this.implConstructor = implClass.getConstructor();
	}

	public YFCEntityDBHome<?, ?> getDBHome() {
		return home;
	}

	/** The template to write each entity with; the entity-level template is used as it is. */
	public YFCElement getTemplate(YFCElement template, String apiType) {
		return template;
	}

	/** Hook run on the input before a list; nothing to do for a plain entity. */
	protected void listPreProcess(YFCElement input, YFCElement template) {
	}

	/** Hook run on the listed entities and the list element; nothing to do for a plain entity. */
	@SuppressWarnings("rawtypes")
	protected void listPostProcess(List entities, YFCElement listElement) {
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public YFCElement list(YFCDBContext ctx, YFCElement input, YFCElement template, YFCDocument outDoc) {
		listPreProcess(input, template);
		if (outDoc.getDocumentElement() == null) {
			outDoc.appendChild(outDoc.createElement(home.getListXMLName()));
		}
		YFCElement retVal = outDoc.getDocumentElement();
		int maxRecords = Integer.MAX_VALUE;
		if (input.hasAttribute("MaximumRecords") && input.getAttribute("MaximumRecords").trim().length() > 0) {
			maxRecords = input.getIntAttribute("MaximumRecords");
		}
		boolean total = input.hasAttribute("TotalNumberOfRecords") || (template != null && template.hasAttribute("TotalNumberOfRecords"));
		if (template != null && template.getTagName().equals(home.getListXMLName())) {
			template = template.getChildElement(home.getXMLName());
		}
		PLTQueryBuilder where = new YFCQueryBuilder().getWhereClausePS(home.getWhereClauseNodePS(ctx, input));
		List l = new ArrayList();
		home.listWithWhere(ctx, where, home.getOrderByClause(input), l, maxRecords);
		for (Object o : l) {
			retVal.appendChild(((YFCEntity) o).getXML(outDoc, getTemplate(template, "list")));
		}
		if (total) {
			retVal.setAttribute("TotalNumberOfRecords", l.size() < maxRecords ? l.size() : home.countWithWhere(ctx, where));
		}
		listPostProcess(l, retVal);
		return retVal;
	}

	public YFCElement get(YFCDBContext ctx, YFCElement input, YFCElement template, YFCDocument outDoc) {
		YFCEntity entity = home.selectWithKey(ctx, input);
		return entity == null ? null : entity.getXML(outDoc, template);
	}

	public YFCElement manage(YFCDBContext ctx, YFCElement input, YFCElement template, YFCDocument outDoc) {
		if ("Delete".equals(input.getAttribute("Operation")) || "Delete".equals(input.getAttribute("Action"))) {
			return delete(ctx, input, template, outDoc);
		}
		YFCEntity entity = home.selectWithKey(ctx, input);
		if (entity == null) {
			try {
				entity = (YFCEntity) implConstructor.newInstance();
			} catch (ReflectiveOperationException ex) {
				throw new YFCException(ex);
			}
			entity.setDBContext(ctx);
		}
		entity.readXML(input);
		entity.updateRecursive();
		return entity.getXML(outDoc, template);
	}

	/**
	 * Deletes the entity with the input's key and its children; returns it as it was. None stored: YFC0002 with the
	 * input, as the API's get reports it.
	 */
	private YFCElement delete(YFCDBContext ctx, YFCElement input, YFCElement template, YFCDocument outDoc) {
		YFCEntity entity = home.selectWithKey(ctx, input);
		if (entity == null) {
			throw new YFCException("YFC0002", input.getString());
		}
		YFCElement out = entity.getXML(outDoc, template);
		entity.deleteRecursive();
		return out;
	}
}
