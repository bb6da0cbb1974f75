package com.pelmevel.ypm.business.pricelist;

import com.pelmevel.shared.dbclasses.YPM_Pricelist_AssignmentDBHome;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dblayer.YFCQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCException;

/**
 * Deletes the pricelist assignments matching the input <PricelistAssignment/> (its attributes, with
 * the list APIs' QryType conventions, and a PricelistHeader child), and returns them in a
 * <PricelistAssignmentList>. An input without any condition is rejected (YPM10014) rather than
 * deleting every row.
 */
public class YPMDeletePricelistAssignmentList {

	private static final YPMDeletePricelistAssignmentList _instance = new YPMDeletePricelistAssignmentList();

	private YPMDeletePricelistAssignmentList() {
	}

	public static YPMDeletePricelistAssignmentList getInstance() {
		return _instance;
	}

	public YFCDocument execute(YFSContext ctx, YFCDocument inDoc) {
		return deleteList(ctx, YPM_Pricelist_AssignmentDBHome.getInstance(), inDoc);
	}

	/**
	 * Deletes (with their children) the rows of the home that match the input's root element and
	 * returns them, as they were, in the home's list element.
	 */
	public static YFCDocument deleteList(YFSContext ctx, YFCEntityDBHome<?, ?> home, YFCDocument inDoc) {
		YFCElement input = inDoc.getDocumentElement();
		PLTQueryBuilder where = new YFCQueryBuilder().getWhereClausePS(home.getWhereClauseNodePS(ctx, input));
		// The check is on the built clause, so attributes that produce no condition are rejected
		// just like an empty element.
		if (!where.hasQueryAdded()) {
			YFCException yex = new YFCException("YPM10014");
			yex.setAttribute("Element", input.getTagName());
			throw yex;
		}
		YFCDocument outDoc = YFCDocument.createDocument(home.getListXMLName());
		// No row limit: every match is deleted.
		for (YFCEntity entity : home.listWithWhere(ctx, where, Integer.MAX_VALUE)) {
			// The XML is taken before deleteRecursive, so the output shows each row as it was
			// stored.
			outDoc.getDocumentElement().appendChild(entity.getXML(outDoc, null));
			entity.deleteRecursive();
		}
		return outDoc;
	}
}
