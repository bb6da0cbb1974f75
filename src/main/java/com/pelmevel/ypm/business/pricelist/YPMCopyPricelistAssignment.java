package com.pelmevel.ypm.business.pricelist;

import com.pelmevel.shared.dbclasses.YPM_Pricelist_AssignmentDBHome;
import com.pelmevel.shared.dbi.YPM_Pricelist_Assignment;
import com.pelmevel.shared.dbi.YPM_Pricelist_Header;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.ypm.customdb.YPM_Pricelist_HeaderImpl;
import com.pelmevel.ypm.util.YPMUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Copies the customer assignments (YPM_Pricelist_Assignment) of one enterprise from the pricelist
 * named by the CopyFromPricelistHeader child to the pricelist of the input root:
 * <PricelistHeader EnterpriseCode="" PricelistHeaderKey="" PricelistName="" OrganizationCode="" SellerOrganizationCode="">
 * <CopyFromPricelistHeader PricelistHeaderKey="" PricelistName="" SellerOrganizationCode=""/></PricelistHeader>.
 * OrganizationCode defaults to the enterprise's pricing organization, a seller to the
 * organization. An assignment the target already has with the same values is not copied again.
 * Returns the target header with the enterprise's assignments of it.
 */
public class YPMCopyPricelistAssignment {

	/**
	 * Holds no state, so the one instance is shared by all callers.
	 */
	private static final YPMCopyPricelistAssignment _instance = new YPMCopyPricelistAssignment();

	/** Attributes that are not copied: the keys and the audit columns. */
	private static final Set<String> NOT_COPIED = new HashSet<String>(Arrays.asList("PricelistAssignmentKey", "PricelistHeaderKey",
			"Lockid", "Createts", "Modifyts", "Createprogid", "Modifyprogid", "Createuserid", "Modifyuserid"));

	private YPMCopyPricelistAssignment() {
	}

	public static YPMCopyPricelistAssignment getInstance() {
		return _instance;
	}

	/**
	 * Both pricelists are resolved before anything is written, so a missing source or target
	 * (YPM10016) fails without copying any row.
	 */
	public YFCDocument copyPricelistAssignment(YFSContext ctx, YFCDocument inDoc) {
		YFCElement inDocElem = inDoc.getDocumentElement();
		String sEntCode = inDocElem.getAttribute("EnterpriseCode");
		String sOrgCode = inDocElem.getAttribute("OrganizationCode");
		// This default applies to source and target alike, unless either element carries its own
		// OrganizationCode.
		if (YFCObject.isVoid(sOrgCode)) {
			sOrgCode = YPMUtils.getPricingOrganizationCode(ctx, sEntCode);
		}
		YPM_Pricelist_Header oTarget = getPricelistHeader(ctx, inDocElem, sOrgCode);
		YPM_Pricelist_Header oSource = getPricelistHeader(ctx, inDocElem.getChildElement("CopyFromPricelistHeader"), sOrgCode);

		// Copies are added to this list as they are saved, so a source holding two assignments
		// with equal values yields only one copy.
		List<YPM_Pricelist_Assignment> targetList = listAssignments(ctx, oTarget, sEntCode);
		for (YPM_Pricelist_Assignment oSourcePLA : listAssignments(ctx, oSource, sEntCode)) {
			boolean exists = false;
			for (YPM_Pricelist_Assignment oTargetPLA : targetList) {
				exists |= sameValues(oSourcePLA, oTargetPLA);
			}
			if (!exists) {
				YPM_Pricelist_Assignment oCopy = YPM_Pricelist_AssignmentDBHome.getInstance().newEntity(ctx);
				// Every attribute but the keys and audit columns is taken from the source; the
				// assignment key is left to the new entity.
				for (String name : YPM_Pricelist_Assignment.getXMLAttributeNames()) {
					if (!NOT_COPIED.contains(name)) {
						oCopy.setAttrForXMLName(name, oSourcePLA.getAttrForXMLName(name));
					}
				}
				// Set after the loop because NOT_COPIED skips PricelistHeaderKey, and the copy
				// must point at the target.
				oCopy.setAttrForXMLName("PricelistHeaderKey", oTarget.getPricelist_Header_Key());
				oCopy.updateRecursive();
				targetList.add(oCopy);
			}
		}

		// The list holds the enterprise's earlier assignments of the target first, then the new
		// copies, in that order.
		YFCDocument outDoc = YFCDocument.createDocument();
		YFCElement headerElem = oTarget.getXML(outDoc, null);
		outDoc.appendChild(headerElem);
		YFCElement listElem = headerElem.createChild(YPM_Pricelist_AssignmentDBHome.getInstance().getListXMLName());
		for (YPM_Pricelist_Assignment oPLA : targetList) {
			listElem.appendChild(oPLA.getXML(outDoc, null));
		}
		return outDoc;
	}

	/**
	 * Compares every copied attribute. Two void values count as equal, so a null and an empty
	 * CustomerID match, while a void and a set value do not.
	 */
	private static boolean sameValues(YPM_Pricelist_Assignment a, YPM_Pricelist_Assignment b) {
		for (String name : YPM_Pricelist_Assignment.getXMLAttributeNames()) {
			if (!NOT_COPIED.contains(name) && !(YFCObject.isVoid(a.getAttrForXMLName(name)) && YFCObject.isVoid(b.getAttrForXMLName(name)))
					&& !YFCObject.equals(a.getAttrForXMLName(name), b.getAttrForXMLName(name))) {
				return false;
			}
		}
		return true;
	}

	private static List<YPM_Pricelist_Assignment> listAssignments(YFSContext ctx, YPM_Pricelist_Header oPLH, String sEntCode) {
		YPM_Pricelist_AssignmentDBHome home = YPM_Pricelist_AssignmentDBHome.getInstance();
		PLTQueryBuilder qb = new PLTQueryBuilder(home, true);
		qb.appendString(home.getColumnName("PricelistHeaderKey"), "=", oPLH.getPricelist_Header_Key()).appendAND()
				.appendString(home.getColumnName("EnterpriseCode"), "=", sEntCode);
		// No row limit: every assignment of the pricelist and enterprise is read.
		return home.listWithWhere(ctx, qb, Integer.MAX_VALUE);
	}

	/**
	 * The pricelist of the element, by key or by name in the organization; YPM10016 when not found.
	 */
	private static YPM_Pricelist_Header getPricelistHeader(YFSContext ctx, YFCElement elem, String sDefaultOrgCode) {
		// The element's own OrganizationCode wins over the default, and the seller falls back to
		// the organization resolved here.
		String sOrgCode = YFCObject.isVoid(elem.getAttribute("OrganizationCode")) ? sDefaultOrgCode : elem.getAttribute("OrganizationCode");
		String sSellerCode = YFCObject.isVoid(elem.getAttribute("SellerOrganizationCode")) ? sOrgCode : elem.getAttribute("SellerOrganizationCode");
		return YPM_Pricelist_HeaderImpl.findPricelistHeader(ctx, elem.getAttribute("PricelistHeaderKey"), elem.getAttribute("PricelistName"),
				sOrgCode, sSellerCode);
	}
}
