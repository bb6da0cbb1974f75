/*
 * Supplies the steps of the manage template for seller assignments. getEntity resolves the
 * pricelist onto the element and looks a row up by an exact match on seller, pricelist, enterprise
 * and region. beforeInsert checks the enterprise and the seller organization. loadAndUpdateEntity
 * reads the element onto the entity, validates it against the stored pricelist and its other
 * seller assignments before saving, and may add a customer assignment. Pricelist resolution, the
 * enterprise check and the IS NULL matching come from the static helpers of
 * YPMManagePricelistAssignment.
 */
package com.pelmevel.ypm.business.pricelist;

import com.pelmevel.shared.dbclasses.YPM_Pricelist_AssignmentDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_HeaderDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_Seller_AssignmentDBHome;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YPM_Pricelist_Assignment;
import com.pelmevel.shared.dbi.YPM_Pricelist_Header;
import com.pelmevel.shared.dbi.YPM_Pricelist_Seller_Assignment;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.PLTQueryBuilderHelper;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.ypm.business.extensions.impl.common.YPMAssignmentEntity;

import java.util.Set;

/**
 * Manages the assignment of a pricelist to the sellers (or a region) of an enterprise; the
 * pricelist twin of YPMManagePricingRuleSellerAssignment, without AssignmentID and coupon. The
 * pricelist is resolved as in YPMManagePricelistAssignment.
 */
public class YPMManagePricelistSellerAssignment extends YPMManageEntityApi<YPM_Pricelist_Seller_Assignment> {

	private static final YPMManagePricelistSellerAssignment _instance = new YPMManagePricelistSellerAssignment();

	private YPMManagePricelistSellerAssignment() {
	}

	public static YPMManagePricelistSellerAssignment getInstance() {
		return _instance;
	}

	@Override
	protected void beforeInsert(YFSContext ctx, YPM_Pricelist_Seller_Assignment entity, YFCElement inDocElem) {
		YPMManagePricelistAssignment.validateEnterprise(ctx, inDocElem);
		// A seller code is optional. When given, it must name an organization whose Is_Seller is
		// Y, otherwise YFS10369 is raised.
		if (!YFCCommon.isVoid(inDocElem.getAttribute("SellerOrganizationCode"))) {
			YFS_Organization oSLROrg = YCPFactory.getInstance().getOrganization(ctx, inDocElem.getAttribute("SellerOrganizationCode"));
			if (oSLROrg == null || !YFCCommon.equals(oSLROrg.getIs_Seller(), "Y")) {
				YFCException yex = new YFCException("YFS10369");
				yex.setAttribute("SellerOrganizationCode", inDocElem.getAttribute("SellerOrganizationCode"));
				throw yex;
			}
		}
		// The check is on the entity, which has not read the element yet. When getEntity already
		// resolved the pricelist, the element carries the key and no child, so this pass finds the
		// pricelist by key.
		if (YFCObject.isVoid(entity.getAttrForXMLName("PricelistHeaderKey"))) {
			YPMManagePricelistAssignment.resolvePricelistHeader(ctx, inDocElem);
		}
	}

	@Override
	protected void beforeModify(YFSContext ctx, YPM_Pricelist_Seller_Assignment entity, YFCElement inDocElem) {
		// An update cannot move the assignment to another pricelist.
		YFCElement pricelistHeaderElem = inDocElem.getChildElement(YPM_Pricelist_HeaderDBHome.getInstance().getXMLName());
		if (pricelistHeaderElem != null) {
			inDocElem.removeChild(pricelistHeaderElem);
		}
		// loadAndUpdateEntity reads the whole element, and getEntity's resolution may have written
		// a key onto it, so both are removed to keep the stored pricelist.
		inDocElem.removeAttribute("PricelistHeaderKey");
	}

	/**
	 * By PricelistSellerAssignmentKey, otherwise by seller, pricelist, enterprise and region, a void
	 * value matching IS NULL. A new unsaved instance is returned when nothing matches.
	 */
	@Override
	protected YPM_Pricelist_Seller_Assignment getEntity(YFSContext ctx, YFCElement inDocElem) {
		YPM_Pricelist_Seller_AssignmentDBHome home = YPM_Pricelist_Seller_AssignmentDBHome.getInstance();
		YPM_Pricelist_Seller_Assignment oPLSA = null;
		if (!YFCObject.isVoid(inDocElem.getAttribute("PricelistSellerAssignmentKey"))) {
			oPLSA = home.selectWithPK(ctx, inDocElem.getAttribute("PricelistSellerAssignmentKey"));
		} else {
			if (YFCObject.isVoid(inDocElem.getAttribute("EnterpriseCode"))) {
				YFCException yex = new YFCException("YPM10030");
				yex.setAttribute("EnterpriseCode", "");
				throw yex;
			}
			// Runs before the query so PricelistHeaderKey holds the resolved key; unlike the
			// customer API, the header is not attached to the entity here.
			YPMManagePricelistAssignment.resolvePricelistHeader(ctx, inDocElem);
			PLTQueryBuilder pltQryBuilder = PLTQueryBuilderHelper.createPLTQueryBuilder();
			pltQryBuilder.appendOpenParenthesis().append(" 1 = 1");
			// Every column is matched, void ones as IS NULL, so a global row (no seller, no
			// region) and a seller specific row for the same pricelist stay distinct.
			for (String attr : new String[] { "SellerOrganizationCode", "PricelistHeaderKey", "EnterpriseCode", "RegionKey" }) {
				YPMManagePricelistAssignment.constructQuery(inDocElem.getAttribute(attr), home.getColumnName(attr), pltQryBuilder);
			}
			pltQryBuilder.appendCloseParenthesis();
			oPLSA = home.selectWithWhere(ctx, pltQryBuilder);
		}
		return oPLSA == null ? home.newEntity(ctx) : oPLSA;
	}

	@Override
	protected void deleteEntity(YPM_Pricelist_Seller_Assignment entity) {
		entity.deleteRecursive();
	}

	@Override
	protected void loadAndUpdateEntity(YFSContext ctx, YPM_Pricelist_Seller_Assignment entity, YFCElement inDocElem) {
		entity.readXML(inDocElem);
		// Validation follows readXML because it checks the entity's merged values, and precedes
		// updateRecursive so a rejected row is not saved.
		validateInput(ctx, entity);
		entity.updateRecursive();
		createGlobalAssignment(ctx, entity, inDocElem);
	}

	/**
	 * Seller and region exclude each other (YPM10104). An organization's own pricelist takes either
	 * one global assignment or seller/region specific ones (YPM10108); a reseller's pricelist can
	 * only be assigned to its own seller (YPM10106).
	 */
	private void validateInput(YFSContext ctx, YPM_Pricelist_Seller_Assignment entity) {
		// The pricelist is read by the key now on the entity, which beforeModify keeps equal to
		// the stored one.
		YPM_Pricelist_Header oPLH = YPM_Pricelist_HeaderDBHome.getInstance().selectWithPK(ctx, (String) entity.getAttrForXMLName("PricelistHeaderKey"));
		String sSellerCode = (String) entity.getAttrForXMLName("SellerOrganizationCode");
		String sEntCode = (String) entity.getAttrForXMLName("EnterpriseCode");
		if (!YFCCommon.isVoid(entity.getRegion_Key()) && !YFCCommon.isVoid(sSellerCode)) {
			YFCException yex = new YFCException("YPM10104");
			yex.setAttribute("PricelistName", oPLH.getPricelist_Name());
			yex.setAttribute("SellerOrganizationCode", sSellerCode);
			yex.setAttribute("RegionKey", entity.getRegion_Key());
			throw yex;
		}
		if (YFCCommon.equals(oPLH.getOrganization_Code(), oPLH.getSeller_Organization_Code())) {
			// A row counts as specific when a seller, a region or any extended attribute is set;
			// when there are no extended attribute names, only seller and region count.
			boolean specific = !YFCCommon.isVoid(sSellerCode) || !YFCCommon.isVoid(entity.getRegion_Key());
			Set<String> extendedNames = YPM_Pricelist_Seller_Assignment.getXMLExtendedAttributeNames();
			for (String name : extendedNames == null ? Set.<String> of() : extendedNames) {
				specific |= !YFCCommon.isVoid(entity.getAttrForXMLName(name));
			}
			boolean others = false;
			// The flag is set when any seller assignment of this enterprise to the pricelist has a
			// key other than the entity's, which leaves out the row being modified.
			for (YPM_Pricelist_Seller_Assignment oOther : oPLH.getPricelistSellerAssignmentList(sEntCode)) {
				others |= !YFCObject.equals(oOther.getAttrForXMLName("PricelistSellerAssignmentKey"), entity.getAttrForXMLName("PricelistSellerAssignmentKey"));
			}
			// For example, a global row is refused while a seller specific row exists, and a row
			// for seller S is refused while a global row exists.
			if ((specific && oPLH.hasGlobalSellerAssignment(sEntCode)) || (!specific && others)) {
				YFCException yex = new YFCException("YPM10108");
				yex.setAttribute("PricelistName", oPLH.getPricelist_Name());
				yex.setAttribute("EnterpriseCode", sEntCode);
				throw yex;
			}
		} else if (!YFCCommon.equals(sSellerCode, oPLH.getSeller_Organization_Code()) || !YFCCommon.isVoid(entity.getRegion_Key())) {
			YFCException yex = new YFCException("YPM10106");
			yex.setAttribute("PricelistName", oPLH.getPricelist_Name());
			yex.setAttribute("SellerOrganizationCode", sSellerCode);
			throw yex;
		}
	}

	/**
	 * With CreateGlobalCustomerAssignment="Y", also assigns the pricelist to all customers
	 * (CustomerType "04") of the enterprise, unless such an assignment exists.
	 */
	private void createGlobalAssignment(YFSContext ctx, YPM_Pricelist_Seller_Assignment entity, YFCElement inDocElem) {
		if (!inDocElem.getBooleanAttribute("CreateGlobalCustomerAssignment", false)) {
			return;
		}
		String sHeaderKey = (String) entity.getAttrForXMLName("PricelistHeaderKey");
		String sEntCode = (String) entity.getAttrForXMLName("EnterpriseCode");
		YPM_Pricelist_AssignmentDBHome home = YPM_Pricelist_AssignmentDBHome.getInstance();
		PLTQueryBuilder qb = new PLTQueryBuilder(home, true);
		qb.appendString(home.getColumnName("PricelistHeaderKey"), "=", sHeaderKey).appendAND()
				.appendString(home.getColumnName("EnterpriseCode"), "=", sEntCode);
		// Every customer assignment of this pricelist and enterprise is loaded. One that reports
		// being assigned to everyone stops the creation, so repeating the request adds no
		// duplicate.
		for (YPM_Pricelist_Assignment oPLA : home.listWithWhere(ctx, qb, Integer.MAX_VALUE)) {
			if (((YPMAssignmentEntity) oPLA).assignedToEveryone()) {
				return;
			}
		}
		// The new row sets only pricelist, enterprise and CustomerType 04, leaving the other
		// customer fields unset. It is saved in the same call as the seller assignment.
		YPM_Pricelist_Assignment newObj = home.newEntity(ctx);
		newObj.setAttrForXMLName("PricelistHeaderKey", sHeaderKey);
		newObj.setAttrForXMLName("EnterpriseCode", sEntCode);
		newObj.setAttrForXMLName("CustomerType", "04");
		newObj.updateRecursive();
	}
}
