/*
 * Supplies the pricelist steps of the manage template for customer assignments. getEntity looks a
 * row up either by key or by an exact match on pricelist, enterprise and customer columns,
 * resolving the pricelist first so its key is on the element. beforeInsert checks the enterprise
 * and attaches the pricelist, and beforeModify strips the pricelist from the input.
 * loadAndUpdateEntity saves the row and may then add a seller assignment. validateEnterprise,
 * constructQuery and resolvePricelistHeader are package static, so the seller assignment API
 * reuses them on its own element.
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
import com.pelmevel.ypm.customdb.YPM_Pricelist_HeaderImpl;
import com.pelmevel.ypm.util.YPMUtils;

/**
 * Manages the assignment of a pricelist to the customers of an enterprise; the pricelist twin of
 * YPMManagePricingRuleAssignment. The pricelist is given by PricelistHeaderKey or by a
 * PricelistHeader child (PricelistName, OrganizationCode defaulting to the enterprise's pricing
 * organization, SellerOrganizationCode defaulting to that organization). Pricelist assignments
 * carry no AssignmentID.
 */
public class YPMManagePricelistAssignment extends YPMManageEntityApi<YPM_Pricelist_Assignment> {

	/**
	 * The single shared instance holds no state of its own, so every call works only on its
	 * arguments and the store.
	 */
	private static final YPMManagePricelistAssignment _instance = new YPMManagePricelistAssignment();

	private YPMManagePricelistAssignment() {
	}

	public static YPMManagePricelistAssignment getInstance() {
		return _instance;
	}

	@Override
	protected void beforeInsert(YFSContext ctx, YPM_Pricelist_Assignment entity, YFCElement inDocElem) {
		validateEnterprise(ctx, inDocElem);
		// The lookup without a key has already set the resolved pricelist and removed the
		// PricelistHeader child. This is therefore reached for a new entity whose
		// PricelistAssignmentKey matched nothing.
		if (entity.getPricelist_Header() == null) {
			YPM_Pricelist_Header oPLH = resolvePricelistHeader(ctx, inDocElem);
			if (oPLH != null) {
				entity.setPricelist_Header(oPLH);
			}
		}
	}

	@Override
	protected void beforeModify(YFSContext ctx, YPM_Pricelist_Assignment entity, YFCElement inDocElem) {
		// An update cannot move the assignment to another pricelist.
		YFCElement pricelistHeaderElem = inDocElem.getChildElement(YPM_Pricelist_HeaderDBHome.getInstance().getXMLName());
		if (pricelistHeaderElem != null) {
			inDocElem.removeChild(pricelistHeaderElem);
		}
		// loadAndUpdateEntity reads the whole element onto the entity, and a resolved key may have
		// been written onto it, so both are removed to keep the stored pricelist key.
		inDocElem.removeAttribute("PricelistHeaderKey");
	}

	/**
	 * By PricelistAssignmentKey, otherwise by pricelist, enterprise and customer fields (void
	 * fields match IS NULL; with no customer field at all CustomerType "04", all customers). A new
	 * unsaved instance is returned when nothing matches.
	 */
	@Override
	protected YPM_Pricelist_Assignment getEntity(YFSContext ctx, YFCElement inDocElem) {
		YPM_Pricelist_AssignmentDBHome home = YPM_Pricelist_AssignmentDBHome.getInstance();
		YPM_Pricelist_Assignment oPLA = null;
		YPM_Pricelist_Header oPLH = null;
		if (!YFCObject.isVoid(inDocElem.getAttribute("PricelistAssignmentKey"))) {
			// A key that matches nothing falls through to a new entity below, and its pricelist is
			// then left for beforeInsert to resolve.
			oPLA = home.selectWithPK(ctx, inDocElem.getAttribute("PricelistAssignmentKey"));
		} else {
			if (YFCObject.isVoid(inDocElem.getAttribute("EnterpriseCode"))) {
				YFCException yex = new YFCException("YPM10030");
				yex.setAttribute("EnterpriseCode", "");
				throw yex;
			}
			// Must come before the query: it writes the resolved key onto PricelistHeaderKey,
			// which the next lines match on.
			oPLH = resolvePricelistHeader(ctx, inDocElem);
			PLTQueryBuilder pltQryBuilder = PLTQueryBuilderHelper.createPLTQueryBuilder();
			// The 1 = 1 lets every following condition begin with AND.
			pltQryBuilder.appendOpenParenthesis().append(" 1 = 1");
			constructQuery(inDocElem.getAttribute("PricelistHeaderKey"), home.getColumnName("PricelistHeaderKey"), pltQryBuilder);
			constructQuery(inDocElem.getAttribute("EnterpriseCode"), home.getColumnName("EnterpriseCode"), pltQryBuilder);
			String[] customerAttrs = { "CustomerID", "CustomerLevel", "RelationshipType", "Vertical", "RegionKey" };
			// Example: with only CustomerID="C1" the flag turns false, so the query requires
			// CustomerID = C1, the other four columns IS NULL, and then CustomerType IS NULL
			// through the else branch.
			boolean noCustomerAttr = YFCCommon.isVoid(inDocElem.getAttribute("CustomerType"));
			for (String attr : customerAttrs) {
				constructQuery(inDocElem.getAttribute(attr), home.getColumnName(attr), pltQryBuilder);
				noCustomerAttr &= YFCCommon.isVoid(inDocElem.getAttribute(attr));
			}
			if (noCustomerAttr) {
				// The other customer columns were already required to be IS NULL above, so this
				// matches only the row for all customers.
				pltQryBuilder.appendAND().appendString(home.getColumnName("CustomerType"), "=", "04");
			} else {
				constructQuery(inDocElem.getAttribute("CustomerType"), home.getColumnName("CustomerType"), pltQryBuilder);
			}
			pltQryBuilder.appendCloseParenthesis();
			// Every customer column is compared exactly, so a stored row with one more customer
			// field set is not found and a new entity results.
			oPLA = home.selectWithWhere(ctx, pltQryBuilder);
		}
		if (oPLA == null) {
			oPLA = home.newEntity(ctx);
		}
		// Attaching the pricelist to a new entity too lets beforeInsert skip a second resolution.
		if (oPLH != null) {
			oPLA.setPricelist_Header(oPLH);
		}
		return oPLA;
	}

	@Override
	protected void deleteEntity(YPM_Pricelist_Assignment entity) {
		entity.deleteRecursive();
	}

	@Override
	protected void loadAndUpdateEntity(YFSContext ctx, YPM_Pricelist_Assignment entity, YFCElement inDocElem) {
		entity.readXML(inDocElem);
		entity.updateRecursive();
		// Runs after the save, because it reads the pricelist back from the store by the key that
		// is now on the entity.
		createGlobalAssignment(ctx, entity, inDocElem);
	}

	/**
	 * With CreateGlobalSellerAssignment="Y", also assigns the pricelist to the sellers of the
	 * enterprise: a reseller's pricelist to its seller, an organization's own pricelist to all
	 * sellers (unless seller specific assignments exist, YPM10108).
	 */
	private void createGlobalAssignment(YFSContext ctx, YPM_Pricelist_Assignment entity, YFCElement inDocElem) {
		if (!inDocElem.getBooleanAttribute("CreateGlobalSellerAssignment", false)) {
			return;
		}
		// Read again, so that the seller assignments are the stored ones.
		YPM_Pricelist_Header oPLH = YPM_Pricelist_HeaderDBHome.getInstance().selectWithPK(ctx, entity.getPricelist_Header_Key());
		// A pricelist that cannot be read back simply adds no seller assignment, without an error.
		if (oPLH == null) {
			return;
		}
		String sEntCode = entity.getEnterprise_Code();
		// For a reseller's pricelist, say OrganizationCode A and SellerOrganizationCode B, only a
		// seller assignment to B is added, and only when none exists; no global check follows.
		if (!YFCCommon.equals(oPLH.getOrganization_Code(), oPLH.getSeller_Organization_Code())) {
			if (!oPLH.isAssignedToSeller(sEntCode, oPLH.getSeller_Organization_Code())) {
				createSellerAssignment(ctx, oPLH, sEntCode, oPLH.getSeller_Organization_Code());
			}
			return;
		}
		// When a global seller assignment already exists nothing is added, so repeating the
		// request creates no duplicate.
		if (!oPLH.hasGlobalSellerAssignment(sEntCode)) {
			if (!oPLH.getPricelistSellerAssignmentList(sEntCode).isEmpty()) {
				YFCException yex = new YFCException("YPM10108");
				yex.setAttribute("PricelistName", oPLH.getPricelist_Name());
				yex.setAttribute("EnterpriseCode", sEntCode);
				throw yex;
			}
			// A null seller code makes the new row the assignment to all sellers of the
			// enterprise.
			createSellerAssignment(ctx, oPLH, sEntCode, null);
		}
	}

	private static void createSellerAssignment(YFSContext ctx, YPM_Pricelist_Header oPLH, String sEntCode, String sSellerCode) {
		// Only pricelist, enterprise and seller are set, so region and any other fields stay
		// unset. The row is saved at once, in the same call as the customer assignment.
		YPM_Pricelist_Seller_Assignment newObj = YPM_Pricelist_Seller_AssignmentDBHome.getInstance().newEntity(ctx);
		newObj.setAttrForXMLName("PricelistHeaderKey", oPLH.getPricelist_Header_Key());
		newObj.setAttrForXMLName("EnterpriseCode", sEntCode);
		newObj.setAttrForXMLName("SellerOrganizationCode", sSellerCode);
		newObj.updateRecursive();
	}

	/**
	 * Requires an EnterpriseCode (YPM10030) that names an enterprise (YFS10113).
	 */
	static void validateEnterprise(YFSContext ctx, YFCElement inDocElem) {
		if (YFCObject.isVoid(inDocElem.getAttribute("EnterpriseCode"))) {
			YFCException yex = new YFCException("YPM10030");
			yex.setAttribute("EnterpriseCode", "");
			throw yex;
		}
		YFS_Organization oOrg = YCPFactory.getInstance().getOrganization(ctx, inDocElem.getAttribute("EnterpriseCode"));
		// An organization that exists but is not an enterprise fails with the same error as an
		// unknown code.
		if (oOrg == null || !oOrg.isEnterprise()) {
			YFCException yex = new YFCException("YFS10113");
			yex.setAttribute("EnterpriseCode", inDocElem.getAttribute("EnterpriseCode"));
			throw yex;
		}
	}

	static void constructQuery(String elementVal, String colName, PLTQueryBuilder pltQryBuilder) {
		// A void value is matched as IS NULL rather than skipped, so a lookup finds only rows
		// whose column is empty as well. The value goes through appendString, while the column
		// name is concatenated as given.
		if (YFCCommon.isVoid(elementVal)) {
			pltQryBuilder.appendAND().append(colName + " IS NULL");
		} else {
			pltQryBuilder.appendAND().appendString(colName, "=", elementVal);
		}
	}

	/**
	 * Resolves the pricelist from PricelistHeaderKey or the PricelistHeader child, writes its key
	 * onto the element and removes the child. YPM10001 when neither identifies one, YPM10016 when
	 * it is not found.
	 */
	static YPM_Pricelist_Header resolvePricelistHeader(YFSContext ctx, YFCElement inDocElem) {
		YFCElement pricelistHeaderElem = inDocElem.getChildElement(YPM_Pricelist_HeaderDBHome.getInstance().getXMLName());
		String sKey = inDocElem.getAttribute("PricelistHeaderKey");
		String sName = pricelistHeaderElem == null ? "" : pricelistHeaderElem.getAttribute("PricelistName");
		// A PricelistHeaderKey on the root takes precedence over the child's key. The child's
		// name, organization and seller are still read and passed along.
		if (YFCObject.isVoid(sKey) && pricelistHeaderElem != null) {
			sKey = pricelistHeaderElem.getAttribute("PricelistHeaderKey");
		}
		String sOrgCode = pricelistHeaderElem == null ? "" : pricelistHeaderElem.getAttribute("OrganizationCode");
		if (YFCObject.isVoid(sOrgCode)) {
			// With no organization in the child, the enterprise's pricing organization is used,
			// and the seller below then defaults to it; this is how an organization's own
			// pricelist is addressed.
			sOrgCode = YPMUtils.getPricingOrganizationCode(ctx, inDocElem.getAttribute("EnterpriseCode"));
		}
		String sSellerCode = pricelistHeaderElem == null ? "" : pricelistHeaderElem.getAttribute("SellerOrganizationCode");
		if (YFCObject.isVoid(sSellerCode)) {
			sSellerCode = sOrgCode;
		}
		// A name alone is not enough: without a key, both the name and the organization, after
		// defaulting, must be non-void.
		if (YFCObject.isVoid(sKey) && (YFCObject.isVoid(sName) || YFCObject.isVoid(sOrgCode))) {
			YFCException yex = new YFCException("YPM10001");
			yex.setAttribute("PricelistHeaderKey", "");
			yex.setAttribute("PricelistName", sName);
			yex.setAttribute("OrganizationCode", sOrgCode);
			throw yex;
		}
		YPM_Pricelist_Header oPLH = YPM_Pricelist_HeaderImpl.findPricelistHeader(ctx, sKey, sName, sOrgCode, sSellerCode);
		// Writing the key and dropping the child means a second call on the same element resolves
		// by key, and readXML later sees the key without the child.
		inDocElem.setAttribute("PricelistHeaderKey", oPLH.getPricelist_Header_Key());
		if (pricelistHeaderElem != null) {
			inDocElem.removeChild(pricelistHeaderElem);
		}
		return oPLH;
	}
}
