package com.pelmevel.ypm.business.pricingMgr.apps.pmComergent.core;

import com.pelmevel.shared.dbi.YFS_Person_Info;
import com.pelmevel.shared.dbi.YPM_Pricelist_Header;
import com.pelmevel.shared.dbi.YPM_Pricelist_Seller_Assignment;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.cartPricer.apps.PricelistLineHeaderStruct;
import com.pelmevel.ypm.business.pricingMgr.apps.pmComergent.bizAPI.PriceListSearch;

import java.util.ArrayList;
import java.util.List;

/**
 * This class search for different types of pricelist lines based on categorized objects
 * class works in two major steps :
 * (1) All pricelist lines passed in are categorized based on assignment type :
 * 	(i) Customer Assignment - category -1
 *  (ii) Seller Assignment - category 0 and up, more levels for regions and extended columns.
 *  (iii) Assigned to all sellers and all customers - category -2.
 *
 * (2) Based on category search for best matching Pricelist Line in each category.
 *
 */
class PricelistLineStructSearchAction{

	private List<PricelistLineHeaderStruct> allStructList = new ArrayList<PricelistLineHeaderStruct>();
	private IYPMPriceableEntity oPriceEntity = null;

	private List<String> regionList = new ArrayList<String>();
	private PriceListSearch plsearch = null;

	private boolean noCustmerAssignment = true;
	private boolean noPLAssgnToAllSLRandAllCustomer= true;
	private boolean noSellerAssignment = true;

	private String pricingStrategy = null;

	private static final YFCLogCategory _cat = YFCLogCategory.instance(
			PricelistLineStructSearchAction.class);

	public PricelistLineStructSearchAction(YFSContext oCtx, IYPMPriceableEntity priceEntity,PriceListSearch plsearch) {

		oPriceEntity = priceEntity;
		this.plsearch = plsearch;
		YFS_Person_Info anAddress = null;
		// Region data is gathered only when pricing is not kept at seller level. Otherwise
		// regionList stays empty and pricingStrategy stays null.
		if (!priceEntity.isPricingDataMaintainedAtSellerLevel()) {
			this.pricingStrategy  = priceEntity.getPricing_Strategy_Based_On_Assignment();
			if(oPriceEntity.getSellerOrganization()!=null){
				if (oPriceEntity.getSellerOrganization().getCorporatePersonInfo() != null)
					anAddress = oPriceEntity.getSellerOrganization().getCorporatePersonInfo();

				// The corporate address is preferred, and the billing address is used only when no
				// corporate address exists. If neither is set, regionList stays empty.
				if (anAddress == null) {
					anAddress = oPriceEntity.getSellerOrganization().getBillingPersonInfo();

				}
				if (anAddress != null) {
					this.regionList  = oPriceEntity.getSellerRegionHierarchyList(anAddress);
				}
			}
		}

	}

	public void addPricelistLine(PricelistLineHeaderStruct oPriceStruct){
		YPM_Pricelist_Header oPLH = oPriceStruct.getPricelist_Header();
		if (YFCCommon.isVoid(oPLH)) {
			oPLH = oPriceStruct.getPricelist_Line().getPricelist_Header();
		}
		// These three checks are independent. A line whose header sits in more than one list is
		// added to allStructList once for each list it is in.
		if(plsearch.getPricelistHeaderListBasedOnCustAssignment().contains(oPLH) ){
			this.allStructList.add(oPriceStruct);
			oPriceStruct.setCustomerAssignmentFlag(true);
			noCustmerAssignment = false;
		}
		if(plsearch.getPricelistHeaderListBasedOnSellerAssignment().contains(oPLH) ){
			// findIndex runs only for seller-assigned headers. Its result decides the order in
			// which execute() tries the seller categories.
			int index = findIndex(oPLH);
			oPriceStruct.setCategory(index);
			oPriceStruct.setSellerAssignmentFlag(true);
			this.allStructList.add(oPriceStruct);
			noSellerAssignment = false;
		}
		if(plsearch.getPricelistHeaderListAssgToAllSLRandAllCustomer().contains(oPLH) ){
			this.allStructList.add(oPriceStruct);
			// -2 : assigned to all sellers and all customers
			oPriceStruct.setCategory(-2);
			noPLAssgnToAllSLRandAllCustomer = false;
		}

	}


	/**
	 * Based on the category, determine the index of pricelist header based on matching extended attributes and presence of seller/region assignment.
	 *
	 * @param oPLH
	 * @return
	 */
	private int findIndex(YPM_Pricelist_Header oPLH) {
		// Level 1 Match
		if(YFCCommon.equals(oPLH.getSeller_Organization_Code(),oPriceEntity.getSeller_Organization_Code())){
			// Lower index means higher priority. 0 is an exact seller match and 1 is an explicit
			// seller assignment.
			return 0;
		}
		// Level 2 Match
		if(oPLH.isAssignedToSeller(oPriceEntity.getEnterprise_Code(),oPriceEntity.getSeller_Organization_Code())){
			return 1;
		}
		// This takes the first entry without checking for an empty list, so the header is expected
		// to have at least one seller assignment.
		YPM_Pricelist_Seller_Assignment anAssignment = (YPM_Pricelist_Seller_Assignment) oPLH.getSortedPricelistSellerAssignmentListBasedonRegionList(oPriceEntity.getEnterprise_Code(),regionList).get(0);
		int index = findRegionIndex(oPLH,anAssignment.getRegion_Key());

		//pricelistLine is associated to a region
		if(index != -1 ) {
			// The offset by 2 keeps region matches after indexes 0 and 1. For example, region
			// position 0 becomes 2 and position 2 becomes 4.
			return (index + 2);
		}else{
			// An unmatched region falls past every region slot, so it has the lowest seller
			// priority.
			return (regionList.size() + 2);
		}
	}

	/**
	 * Returns the priority index of the pricelist header's assignment, first based on the
	 * extended assignment columns, otherwise the position of the region key in the
	 * seller's region hierarchy; -1 if none matches.
	 */
	public int findRegionIndex(YPM_Pricelist_Header oPLH, String sRegionKey) {

		int index = oPLH.getPriorityIndexBasedOnExtendedAssignmentColumns(oPriceEntity.getEnterprise_Code(), oPriceEntity.getSellerOrganization(), regionList);
		if(index != -1)
			return index;

		if (!YFCCommon.isVoid(sRegionKey)) {
			for (int i = 0; i < this.regionList.size(); i++) {
				if (YFCCommon.equals( this.regionList.get(i),sRegionKey))
					return i;
			}
		}
		return -1;
	}




	/**
	 * Picks the best matching pricelist line in each category and selects the final one
	 * based on the pricing strategy.
	 * @return
	 */
	public PricelistLineHeaderStruct execute() {

		PricelistLineHeaderStruct selectedCustPlLineHdr = null;
		PricelistLineHeaderStruct selectedSLRPlLineHdr = null;
		PricelistLineHeaderStruct selectedBackupPlLineHdr = null;
		if (!noCustmerAssignment) {
			selectedCustPlLineHdr = findSmallestStructInaCategory(this.allStructList, -1);
		}

		if (!noSellerAssignment) {
		  // This bound must cover every index findIndex can return: the extended attribute count +
		  // 1, plus the region count + 2. For example, 3 extended names and 4 regions give 4 + 4 +
		  // 2 = 10.
		  int maxIndex = ((YPM_Pricelist_Seller_Assignment.getXMLExtendedAttributeNames()!=null)?((YPM_Pricelist_Seller_Assignment.getXMLExtendedAttributeNames().size())+1):0) + this.regionList.size() + 2;
			// The loop stops at the first non-empty category, so the lowest index wins before
			// price is considered.
			for (int i = 0; i <= maxIndex; i++) {
				selectedSLRPlLineHdr = findSmallestStructInaCategory(this.allStructList, i);
				if (selectedSLRPlLineHdr != null) {
					break;
				}
			}
		}
		if (!noPLAssgnToAllSLRandAllCustomer) {
			selectedBackupPlLineHdr = findSmallestStructInaCategory(this.allStructList, -2);
		}

		if (this.oPriceEntity.isPricingDataMaintainedAtSellerLevel()) {
			//In case of IsPricingDataMaintainedAtSellerLevel the selection
			//is based on the customer assignment only.
			return selectedCustPlLineHdr;
		} else {
			return findPricelistBasedOnRuleValue(selectedCustPlLineHdr,selectedSLRPlLineHdr,selectedBackupPlLineHdr);
		}


	}

	private PricelistLineHeaderStruct findPricelistBasedOnRuleValue(PricelistLineHeaderStruct selectedCustPlLineHdr,PricelistLineHeaderStruct selectedSLRPlLineHdr, PricelistLineHeaderStruct selectedBackupPlLineHdr) {
		// "01" tries customer, then seller, then backup. "02" tries seller, then customer, then
		// backup. "03" takes the cheaper of customer and seller, then backup.
		if (YFCCommon.equals(this.pricingStrategy, "01")) {
			if (!YFCCommon.isVoid(selectedCustPlLineHdr)) {
				return selectedCustPlLineHdr;
			} else if (!YFCCommon.isVoid(selectedSLRPlLineHdr)) {
				return selectedSLRPlLineHdr;
			} else {
				return selectedBackupPlLineHdr;
			}
		} else if (YFCCommon.equals(this.pricingStrategy, "02")) {
			if (!YFCCommon.isVoid(selectedSLRPlLineHdr)) {
				return selectedSLRPlLineHdr;
			} else if (!YFCCommon.isVoid(selectedCustPlLineHdr)) {
				return selectedCustPlLineHdr;
			} else {
				return selectedBackupPlLineHdr;
			}
		} else if (YFCCommon.equals(this.pricingStrategy, "03")) {
			PricelistLineHeaderStruct smallestStruct = findSmallerPricedStruct(selectedCustPlLineHdr, selectedSLRPlLineHdr);
			if (!YFCCommon.isVoid(smallestStruct)) {
				return smallestStruct;
			} else {
				return selectedBackupPlLineHdr;
			}
		}
		// Any other strategy value, including null, yields no pricelist line.
		return null;
	}

	private PricelistLineHeaderStruct findSmallestStructInaCategory(List<PricelistLineHeaderStruct> structList,int category) {
		PricelistLineHeaderStruct selectedPlLineHdr = null;
		for (PricelistLineHeaderStruct oPLLH : structList) {
			// The int category is compared against a long literal. Whether this matches depends on
			// how YFCCommon.equals treats boxed Integer versus Long.
			if (YFCCommon.equals(category, -1L)) {
				if (oPLLH.hasCustomerAssignment()) {
					selectedPlLineHdr = findSmallerPricedStruct(selectedPlLineHdr, oPLLH);
				}
			} else if (YFCCommon.equals(category, -2L)) {
				// Category -2 is chosen by the absence of both flags, not by the category value
				// set in addPricelistLine.
				if (!oPLLH.hasSellerAssignment() && !oPLLH.hasCustomerAssignment()) {
					selectedPlLineHdr = findSmallerPricedStruct(selectedPlLineHdr, oPLLH);
				}
			} else {
				if (oPLLH.hasSellerAssignment() && YFCCommon.equals(oPLLH.getCategory(), category))
					selectedPlLineHdr = findSmallerPricedStruct(selectedPlLineHdr, oPLLH);
			}
		}

		return selectedPlLineHdr;
	}


	private PricelistLineHeaderStruct findSmallerPricedStruct(PricelistLineHeaderStruct oPLLHA,	PricelistLineHeaderStruct oPLLHB) {
		PricelistLineHeaderStruct selectedPlLineHdr;
		// A null on either side returns the other. Two nulls give null, which lets callers fold
		// over a list starting from null.
		if(oPLLHA == null){
			if(oPLLHB == null)selectedPlLineHdr = null;
			else
			selectedPlLineHdr = oPLLHB;
		}else if(oPLLHB == null){
			selectedPlLineHdr = oPLLHA;
		}
		else{
			// On a tie, where compareTo returns 0, the first argument is kept, so the earlier line
			// in the list wins.
			selectedPlLineHdr = (oPLLHA.compareTo(oPLLHB) > 0) ? oPLLHB : oPLLHA;

		}



		return selectedPlLineHdr;
	}
}
