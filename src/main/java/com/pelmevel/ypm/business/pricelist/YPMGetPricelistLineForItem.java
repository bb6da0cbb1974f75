package com.pelmevel.ypm.business.pricelist;

import com.pelmevel.shared.dbclasses.YPM_Category_Item_VwDBHome;
import com.pelmevel.shared.dbclasses.YPM_Item_VwDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_HeaderDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_LineDBHome;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YPM_Pricelist_Line;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.ypm.business.pricelist.customdb.YPM_Pricelist_Line_For_ItemCustomDBHome;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the pricelist lines of items: one row per pricelist of the organization and item of its
 * catalog organization, the item's primary line when it has one and default values (list price 0)
 * otherwise. Input: <PricelistLine OrganizationCode="" MaximumRecords="" ...line conditions...>
 * <PricelistHeader .../><Item ...><CategoryFilter .../></Item></PricelistLine>. The pricelists
 * are those of the organization matching the PricelistHeader child (and PricelistHeaderKey); the
 * items those of the catalog organization matching the Item child; the root's other attributes
 * select the lines. The two queries are joined by YPM_Pricelist_Line_For_ItemCustomDBHome.
 */
public class YPMGetPricelistLineForItem {

	private static final YPMGetPricelistLineForItem _instance = new YPMGetPricelistLineForItem();

	private YPMGetPricelistLineForItem() {
	}

	public static YPMGetPricelistLineForItem getInstance() {
		return _instance;
	}

	public YFCDocument getPricelistLineListForItem(YFSContext ctx, YFCDocument inDoc) {
		YFCElement inDocElem = inDoc.getDocumentElement();
		String sOrgCode = inDocElem.getAttribute("OrganizationCode");
		YFS_Organization oOrg = YCPFactory.getInstance().getOrganization(ctx, sOrgCode);
		// When the organization is unknown or has no catalog organization, items are looked up in
		// the organization itself.
		String sCatalogOrgCode = oOrg == null || YFCObject.isVoid(oOrg.getCatalog_Organization_Code()) ? sOrgCode : oOrg.getCatalog_Organization_Code();
		// condition() fills this in call order. That order must follow the order of the
		// placeholders in the final statement, and a builder used twice adds its values twice.
		List<Object> binds = new ArrayList<Object>();

		// The pricelists: those of the organization that match the PricelistHeader child.
		YPM_Pricelist_HeaderDBHome hdrHome = YPM_Pricelist_HeaderDBHome.getInstance();
		// A fresh element, so the caller's PricelistHeader child is not changed.
		YFCElement hdrElem = YFCDocument.createDocument(hdrHome.getXMLName()).getDocumentElement();
		if (inDocElem.getChildElement(hdrHome.getXMLName()) != null) {
			hdrElem.setAttributes(inDocElem.getChildElement(hdrHome.getXMLName()).getAttributes());
		}
		// Always the root's organization, overriding any OrganizationCode on the child.
		hdrElem.setAttribute("OrganizationCode", sOrgCode);
		// A root PricelistHeaderKey overrides the child's key; otherwise the child's key, if any,
		// stays.
		if (!YFCObject.isVoid(inDocElem.getAttribute("PricelistHeaderKey"))) {
			hdrElem.setAttribute("PricelistHeaderKey", inDocElem.getAttribute("PricelistHeaderKey"));
		}
		PLTQueryBuilder hdrQry = new YFCQueryBuilder().getWhereClausePS(hdrHome.getWhereClauseNodePS(ctx, hdrElem));

		// The lines: the primary lines (not the quantity tiers) of these pricelists that match the root's attributes.
		YPM_Pricelist_LineDBHome lineHome = YPM_Pricelist_LineDBHome.getInstance();
		YFCElement lineElem = YFCDocument.createDocument(lineHome.getXMLName()).getDocumentElement();
		// Every root attribute, including PricelistHeaderKey, is offered as a line condition.
		lineElem.setAttributes(inDocElem.getAttributes());
		PLTQueryBuilder lineQry = new YFCQueryBuilder().getWhereClausePS(lineHome.getWhereClauseNodePS(ctx, lineElem));
		// hdrQry appears here and again in the item query, so its binds enter the list twice.
		StringBuilder sPricelistLineQry = new StringBuilder("SELECT * FROM ").append(lineHome.getTableName()).append(" WHERE ")
				.append(condition(lineQry, binds)).append(" AND ").append(lineHome.getColumnName("FromQuantity")).append(" IS NULL AND ")
				.append(lineHome.getColumnName("PricelistHeaderKey")).append(" IN ( SELECT ")
				.append(hdrHome.getColumnName("PricelistHeaderKey")).append(" FROM ").append(hdrHome.getTableName()).append(" WHERE ")
				.append(condition(hdrQry, binds)).append(" )");

		// The items: those of the catalog organization that match the Item child, for every pricelist.
		YPM_Item_VwDBHome itemHome = YPM_Item_VwDBHome.getInstance();
		// The caller's Item element is used as is, so the CategoryFilter move and the
		// OrganizationCode below change the input document.
		YFCElement itemElem = inDocElem.getChildElement("Item");
		itemElem = itemElem == null ? YFCDocument.createDocument("Item").getDocumentElement() : itemElem;
		YFCElement categoryElem = itemElem.getChildElement("CategoryFilter");
		if (categoryElem != null) {
			itemElem.removeChild(categoryElem);
			// The filter is rewrapped as the category item view's list element, holding one
			// element of that view.
			YFCElement categoryListElem = itemElem.createChild(YPM_Category_Item_VwDBHome.getInstance().getListXMLName());
			categoryListElem.appendChild(categoryElem);
			categoryListElem.renameChildElement(categoryElem, YPM_Category_Item_VwDBHome.getInstance().getXMLName());
		}
		// Any OrganizationCode on the Item child is replaced by the catalog organization.
		itemElem.setAttribute("OrganizationCode", sCatalogOrgCode);
		PLTQueryBuilder itemQry = new YFCQueryBuilder().getWhereClausePS(itemHome.getWhereClauseNodePS(ctx, itemElem));
		// A cross join pairs every matching item with every matching pricelist: 3 pricelists and
		// 100 items give 300 rows. A null short description becomes a single space.
		StringBuilder sItemPricelistQry = new StringBuilder("SELECT H.").append(hdrHome.getColumnName("PricelistHeaderKey"))
				.append(" PRICELIST_HDR_KEY, I.").append(itemHome.getColumnName("ItemID")).append(" ITEM_ID, I.")
				.append(itemHome.getColumnName("UnitOfMeasure")).append(" UOM, COALESCE(I.").append(itemHome.getColumnName("ShortDescription"))
				.append(", ' ') SHORT_DESCRIPTION FROM ( SELECT * FROM ").append(hdrHome.getTableName()).append(" WHERE ")
				.append(condition(hdrQry, binds)).append(" ) H, ( SELECT * FROM ").append(itemHome.getTableName()).append(" WHERE ")
				.append(condition(itemQry, binds)).append(" ) I");

		YPM_Pricelist_Line_For_ItemCustomDBHome forItemHome = new YPM_Pricelist_Line_For_ItemCustomDBHome();
		forItemHome.setPricelistLineQry(sPricelistLineQry.toString());
		forItemHome.setItemPricelistQry(sItemPricelistQry.toString());
		// A void MaximumRecords means no limit.
		int maxRecords = YFCObject.isVoid(inDocElem.getAttribute("MaximumRecords")) ? Integer.MAX_VALUE : inDocElem.getIntAttribute("MaximumRecords");
		List<YPM_Pricelist_Line> lines = new ArrayList<YPM_Pricelist_Line>();
		// Orders by the aliases PRICELIST_HDR_KEY, ITEM_ID and UOM defined in the item query;
		// renaming them there requires the same change here.
		forItemHome.listEntitiesWithSelectPS(ctx, forItemHome.getSelectStmt(null) + " /*PLACEHOLDER*/ WHERE 1 = 1 ORDER BY PRICELIST_HDR_KEY, ITEM_ID, UOM",
				lines, 0, maxRecords, binds.toArray());

		YFCDocument templateDoc = YCPTemplateManager.getInstance().getAPITemplate(ctx, "getPricelistLineListForItem", inDoc, null);
		YFCElement template = templateDoc == null ? null : templateDoc.getDocumentElement();
		// A template for the list is narrowed to its line element, since each line's XML is built
		// on its own.
		if (template != null && template.getTagName().equals(lineHome.getListXMLName())) {
			template = template.getChildElement(lineHome.getXMLName());
		}
		YFCDocument outDoc = YFCDocument.createDocument(lineHome.getListXMLName());
		for (YPM_Pricelist_Line oLine : lines) {
			outDoc.getDocumentElement().appendChild(oLine.getXML(outDoc, template));
		}
		return outDoc;
	}

	/**
	 * The builder's condition in prepared form (1 = 1 when it has none); its values are added to the binds.
	 */
	private static String condition(PLTQueryBuilder qb, List<Object> binds) {
		// Drops a leading WHERE in any letter case, e.g. "where ORG = ?" keeps only " ORG = ?". An
		// empty clause becomes "1 = 1", so the surrounding AND stays valid.
		String cond = qb.getWhereClause().trim();
		if (cond.regionMatches(true, 0, "WHERE", 0, 5)) {
			cond = cond.substring(5);
		}
		binds.addAll(Arrays.asList(qb.getBinds()));
		return cond.trim().length() == 0 ? "1 = 1" : cond;
	}
}
