package com.pelmevel.ypm.customdb;

import com.pelmevel.shared.dbclasses.YPM_Pricelist_LineDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_Line_AttrDBHome;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YPM_Pricelist_Assignment;
import com.pelmevel.shared.dbi.YPM_Pricelist_Header;
import com.pelmevel.shared.dbi.YPM_Pricelist_Order_Attr;
import com.pelmevel.shared.dbi.YPM_Pricelist_Seller_Assignment;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.YPMFactory;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.ypm.business.pricelist.YPMMassManagePricelistLine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Pricelist header with its assignment look-ups.
 * <p>
 * Manage path: a header that is created gets its lines in one mass insert, copied from the
 * pricelist named by a CopyFromPricelistHeader child of the input (copyPricelist), or otherwise
 * one INACTIVE line per item of the catalog (YPMMassManagePricelistLine.massManagePricelistLine).
 * Deleting a header mass deletes its lines and their attribute rows before the header and its
 * other children are deleted.
 * <p>
 * An assignment for an enterprise is "global" (for all sellers) when it names neither a seller nor
 * a region.
 */
public class YPM_Pricelist_HeaderImpl extends YPM_Pricelist_Header {

	/** The pricelist whose lines a newly created header copies; set by readXML. */
	private YPM_Pricelist_Header copyFromPricelistHeader = null;

	/**
	 * The same pricelist: the keys match, or, when one has no key (a header read back from a user
	 * exit), the organization, name and seller match. The searches find headers with
	 * contains/indexOf, and without the header cache each line loads its own header object.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof YPM_Pricelist_Header)) {
			return false;
		}
		YPM_Pricelist_Header other = (YPM_Pricelist_Header) o;
		// Keys are compared only when both headers have one. Otherwise organization, name and
		// seller decide.
		if (!isVoid(getPricelist_Header_Key()) && !isVoid(other.getPricelist_Header_Key())) {
			return getPricelist_Header_Key().equals(other.getPricelist_Header_Key());
		}
		return equals(getOrganization_Code(), other.getOrganization_Code()) && equals(getPricelist_Name(), other.getPricelist_Name())
				&& equals(getSeller_Organization_Code(), other.getSeller_Organization_Code());
	}

	@Override
	public int hashCode() {
		// Only the organization is hashed, and the organization-based equality compares it, so
		// headers equal that way share a hash.
		return getOrganization_Code() == null ? 0 : getOrganization_Code().hashCode();
	}

	@Override
	public boolean isChildPricelist() {
		return !isVoid(getAttrForXMLName("InheritFromPricelistHeaderKey"));
	}

	/**
	 * Groups the order attribute filters of the pricelist by their GroupId.
	 */
	@Override
	public HashMap<Long, Set<YPM_Pricelist_Order_Attr>> getAttributeFilterList() {
		HashMap<Long, Set<YPM_Pricelist_Order_Attr>> groups = new HashMap<Long, Set<YPM_Pricelist_Order_Attr>>();
		for (YPM_Pricelist_Order_Attr oAttr : this.<YPM_Pricelist_Order_Attr> getRelatedList("PricelistOrderAttrList")) {
			// Filters with no GroupId are grouped under the null key.
			groups.computeIfAbsent((Long) oAttr.getAttrForXMLName("GroupId"), k -> new HashSet<YPM_Pricelist_Order_Attr>()).add(oAttr);
		}
		return groups;
	}

	@Override
	public List<YPM_Pricelist_Seller_Assignment> getPricelistSellerAssignmentList(String enterpriseCode) {
		List<YPM_Pricelist_Seller_Assignment> list = new ArrayList<YPM_Pricelist_Seller_Assignment>();
		for (YPM_Pricelist_Seller_Assignment oPLSA : this.<YPM_Pricelist_Seller_Assignment> getRelatedList("PricelistSellerAssignmentList")) {
			if (equals(enterpriseCode, oPLSA.getAttrForXMLName("EnterpriseCode"))) {
				list.add(oPLSA);
			}
		}
		return list;
	}

	/**
	 * @return The customer assignments of the enterprise.
	 */
	private List<YPM_Pricelist_Assignment> getPricelistAssignmentList(String enterpriseCode) {
		List<YPM_Pricelist_Assignment> list = new ArrayList<YPM_Pricelist_Assignment>();
		for (YPM_Pricelist_Assignment oPLA : this.<YPM_Pricelist_Assignment> getRelatedList("PricelistAssignmentList")) {
			if (equals(enterpriseCode, oPLA.getEnterprise_Code())) {
				list.add(oPLA);
			}
		}
		return list;
	}

	@Override
	public List<YPM_Pricelist_Assignment> getNonCustomerSpecificAssignmentList(String enterpriseCode) {
		List<YPM_Pricelist_Assignment> list = getPricelistAssignmentList(enterpriseCode);
		// getPricelistAssignmentList builds a new list, so the removal leaves the related list
		// untouched.
		list.removeIf(oPLA -> !isVoid(oPLA.getCustomer_ID()));
		return list;
	}

	@Override
	public List<YPM_Pricelist_Seller_Assignment> getNonSellerSpecificSellerAssignmentList(String enterpriseCode) {
		List<YPM_Pricelist_Seller_Assignment> list = getPricelistSellerAssignmentList(enterpriseCode);
		list.removeIf(oPLSA -> !isVoid(oPLSA.getAttrForXMLName("SellerOrganizationCode")));
		return list;
	}

	/**
	 * The seller assignments of the enterprise, those whose region comes first in the region list
	 * (the seller's region hierarchy) first; assignments on no listed region come last.
	 */
	@Override
	public List<YPM_Pricelist_Seller_Assignment> getSortedPricelistSellerAssignmentListBasedonRegionList(String enterpriseCode, List<String> regionList) {
		List<YPM_Pricelist_Seller_Assignment> list = getPricelistSellerAssignmentList(enterpriseCode);
		// List.sort is stable, so assignments of equal rank keep their related-list order. With
		// regions [R1, R2], assignments on R2, none and R1 come out R1, R2, none.
		list.sort((a, b) -> Integer.compare(regionRank(a, regionList), regionRank(b, regionList)));
		return list;
	}

	private static int regionRank(YPM_Pricelist_Seller_Assignment oPLSA, List<String> regionList) {
		// An assignment without a region, or a call without a region list, ranks last.
		int index = isVoid(oPLSA.getRegion_Key()) || regionList == null ? -1 : regionList.indexOf(oPLSA.getRegion_Key());
		return index == -1 ? Integer.MAX_VALUE : index;
	}

	/**
	 * Index of the first extended seller assignment attribute (in declaration order) on which a
	 * seller assignment of the enterprise has the seller's own value; -1 when none does or no
	 * extended attribute is declared.
	 */
	@Override
	public int getPriorityIndexBasedOnExtendedAssignmentColumns(String enterpriseCode, YFS_Organization seller, List<String> regionList) {
		Set<String> extendedNames = YPM_Pricelist_Seller_Assignment.getXMLExtendedAttributeNames();
		if (extendedNames == null || seller == null) {
			return -1;
		}
		List<YPM_Pricelist_Seller_Assignment> list = getPricelistSellerAssignmentList(enterpriseCode);
		int index = 0;
		// index counts declared attributes, not matches. A match on the third attribute gives 2.
		// An earlier attribute wins over the assignments' order.
		for (String name : extendedNames) {
			for (YPM_Pricelist_Seller_Assignment oPLSA : list) {
				Object value = oPLSA.getAttrForXMLName(name);
				// An empty assignment value never matches, even when the seller's value is empty
				// too.
				if (!isVoid(value) && equals(value, seller.getAttrForXMLName(name))) {
					return index;
				}
			}
			index++;
		}
		return -1;
	}

	/**
	 * A pricelist of its pricing organization takes part in the customer based best match unless
	 * it is assigned to specific sellers only, with no customer assignment of its own.
	 */
	@Override
	public boolean canUseForCustomerBasedBestMatchedPricelistLogic(String enterpriseCode) {
		// A pricelist whose seller differs from its organization is always left out.
		if (!equals(getSeller_Organization_Code(), getOrganization_Code())) {
			return false;
		}
		// With no seller assignment, a global one, or any customer-specific assignment.
		return getPricelistSellerAssignmentList(enterpriseCode).isEmpty() || hasGlobalSellerAssignment(enterpriseCode)
				|| hasSpecificCustomerAssignment(enterpriseCode);
	}

	@Override
	public boolean hasGlobalSellerAssignment(String enterpriseCode) {
		for (YPM_Pricelist_Seller_Assignment oPLSA : getPricelistSellerAssignmentList(enterpriseCode)) {
			if (isVoid(oPLSA.getAttrForXMLName("SellerOrganizationCode")) && isVoid(oPLSA.getRegion_Key())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasSpecificCustomerAssignment(String enterpriseCode) {
		for (YPM_Pricelist_Assignment oPLA : getPricelistAssignmentList(enterpriseCode)) {
			if (!isVoid(oPLA.getCustomer_ID())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isAssignedToSeller(String enterpriseCode, String sellerOrganizationCode) {
		for (YPM_Pricelist_Seller_Assignment oPLSA : getPricelistSellerAssignmentList(enterpriseCode)) {
			// An empty seller code is never assigned.
			if (!isVoid(sellerOrganizationCode) && equals(sellerOrganizationCode, oPLSA.getAttrForXMLName("SellerOrganizationCode"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Also resolves the pricelist named by a CopyFromPricelistHeader child (by key, or by name in
	 * this pricelist's organization and the given seller), whose lines a new header copies.
	 */
	@Override
	public YPM_Pricelist_Header readXML(YFCElement element) {
		// Read first, so that getOrganization_Code below is the one from this input.
		super.readXML(element);
		YFCElement copyFromElem = element.getChildElement("CopyFromPricelistHeader");
		if (copyFromElem != null) {
			YFSContext ctx = (YFSContext) getDBContext();
			// Throws YPM10016 from readXML when the pricelist to copy from is not found.
			copyFromPricelistHeader = findPricelistHeader(ctx, copyFromElem.getAttribute("PricelistHeaderKey"),
					copyFromElem.getAttribute("PricelistName"), getOrganization_Code(), copyFromElem.getAttribute("SellerOrganizationCode"));
		}
		return this;
	}

	/**
	 * The pricelist by key, or by name in the organization and seller (through the pricing cache);
	 * YPM10016 when not found.
	 */
	public static YPM_Pricelist_Header findPricelistHeader(YFSContext ctx, String sKey, String sName, String sOrgCode, String sSellerCode) {
		YPM_Pricelist_Header oPLH = YPMFactory.getInstance().getCache(ctx).getPricelistHeader(ctx, sKey, sName, sOrgCode, sSellerCode);
		if (oPLH == null) {
			YFCException yex = new YFCException("YPM10016");
			yex.setAttribute("PricelistHeaderKey", sKey);
			yex.setAttribute("PricelistName", sName);
			yex.setAttribute("OrganizationCode", sOrgCode);
			throw yex;
		}
		return oPLH;
	}

	@Override
	public void updateRecursive() {
		// Taken before the update, so lines are made only for a header this call creates.
		boolean bCreate = isNewRecord();
		super.updateRecursive();
		if (bCreate) {
			YFSContext ctx = (YFSContext) getDBContext();
			if (copyFromPricelistHeader != null) {
				YPMMassManagePricelistLine.getInstance().massManageCopyPricelistLine(ctx, this, copyFromPricelistHeader);
			} else {
				// true creates the lines; the same call with false in deleteRecursive removes
				// them.
				YPMMassManagePricelistLine.getInstance().massManagePricelistLine(ctx, this, true);
			}
		}
		// Cleared in every case, so a later update of this object does not copy again.
		copyFromPricelistHeader = null;
	}

	@Override
	public void deleteRecursive() {
		YFSContext ctx = (YFSContext) getDBContext();
		YPM_Pricelist_LineDBHome lineHome = YPM_Pricelist_LineDBHome.getInstance();
		YPM_Pricelist_Line_AttrDBHome attrHome = YPM_Pricelist_Line_AttrDBHome.getInstance();
		PLTQueryBuilder attrQry = new PLTQueryBuilder(attrHome, true);
		// The attribute rows are found through the lines of this header. They must be deleted
		// while those lines still exist.
		attrQry.append(attrHome.getColumnName("PricelistLineKey") + " IN ( SELECT " + lineHome.getColumnName("PricelistLineKey")
				+ " FROM " + lineHome.getTableName() + " WHERE").appendString(lineHome.getColumnName("PricelistHeaderKey"), "=",
						getPricelist_Header_Key()).append(" )");
		attrHome.deleteWithWhere(ctx, attrQry);
		YPMMassManagePricelistLine.getInstance().massManagePricelistLine(ctx, this, false);
		// The header goes last, after its lines and their attribute rows.
		super.deleteRecursive();
	}
}
