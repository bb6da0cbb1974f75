/*
 * Selects the price list headers that apply to one priceable entity. loadPricelistHeaderList
 * drives the flow. First, selectDefaultPricelistHeaderList gets, from the database or the cache,
 * the active headers of the pricing organization and currency whose dates overlap a window around
 * the pricing date. It drops headers that are not valid on the exact date or that fail the order
 * attribute filters, and unless the mode is UNION it narrows the rest by best match of
 * assignments. selectPricelistHeaderListUE then lets a configured user exit replace the list.
 * Results live in instance fields, computed once per instance, and the three bucket lists are
 * rebuilt from the final list.
 */
package com.pelmevel.ypm.business.pricingMgr.apps.pmComergent.bizAPI;

import com.pelmevel.shared.dbclasses.YPM_Pricelist_HeaderDBHome;
import com.pelmevel.shared.dbi.YPM_Pricelist_Assignment;
import com.pelmevel.shared.dbi.YPM_Pricelist_Header;
import com.pelmevel.shared.dbi.YPM_Pricelist_Order_Attr;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.YPMFactory;
import com.pelmevel.ycp.business.cache.YSCRuleCacheManager;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.ycp.util.YCPBestMatch;
import com.pelmevel.ycp.util.YCPBestMatchCriteria;
import com.pelmevel.ycp.util.YCPMatchEvaluatorImpl;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDateUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSSystem;
import com.pelmevel.yfs.japi.YFSUserExitException;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.cartPricer.apps.YPMCacheExecutionManager;
import com.pelmevel.ypm.japi.ue.YPMPricelistHeaderSelectionUE;
import com.pelmevel.ypm.util.YPMUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * This class can be used to search PriceList for a given priceable. 
 * Criteria for searching PriceList:
 * 
 * 		1. Get active Pricelist headers of the pricing organization and currency whose
 * 		   start date / end date overlap the date interval of the Pricing Date.
 * 
 * 		2. Keep only the headers that are valid on the Pricing Date and match the
 * 		   order attribute filters, and reduce them to the best matched assignments
 * 		   according to the pricing rules.
 * 
 * 		3. Execute PL Selection UE, which may override the list of PLH returned.
 * 
 */
public class PriceListSearch {
	
	private static final YFCLogCategory _cat = YFCLogCategory.instance(PriceListSearch.class);
	
	private static final long nNumberOfDaysToCache = 30L; 
	
	/**
	 * Default header list before the user exit; once non-null, selectDefaultPricelistHeaderList
	 * returns it without querying again. It may also be filled from the header cache or the direct
	 * query before the assignment map is built.
	 */
	protected List<YPM_Pricelist_Header> oPLHList = null;
	
	/**
	 * Each candidate header mapped to its assignments as returned by the cache.
	 * filterPricelistForAttributes removes headers from it, and its values feed the best-match
	 * sort. It is not set for lowest-item pricing.
	 */
	private Map<YPM_Pricelist_Header , List<YPM_Pricelist_Assignment>> oPLPLAListMap = null;
	
	private YFSContext oCtx = null;
	
	private IYPMPriceableEntity priceable = null;
	
	/**
	 * Headers treated as customer based, filled by separatePLBasedOnAssignment; in non-UNION mode
	 * this bucket is trimmed to the best-matched headers.
	 */
	private List<YPM_Pricelist_Header> oPLBasedOnCustAssnmnt = new ArrayList<YPM_Pricelist_Header>();
	
	/**
	 * Headers assigned through a seller; a header with both seller and specific customer
	 * assignments is placed here and in the customer bucket.
	 */
	private List<YPM_Pricelist_Header> oPLBasedOnSLRAssnmnt = new ArrayList<YPM_Pricelist_Header>();
	
	/**
	 * Headers whose seller org equals their org, assigned to all sellers with no specific customer
	 * assignment.
	 */
	private List<YPM_Pricelist_Header> oPLAssgnToAllSLRandAllCust = new ArrayList<YPM_Pricelist_Header>();
	
	/**
	 * Final selection after the user exit, returned by selectPricelistHeaderList.
	 */
	private List<YPM_Pricelist_Header> oPLCol = new ArrayList<YPM_Pricelist_Header>();
	
	/**
	 * Set at the end of loadPricelistHeaderList so the getters run the selection only once per
	 * instance.
	 */
	private boolean plhSelectionLogicExecuted = false;

	/**
	 * Bit mask of the flags below, set in the constructor; UNION is set only when none of the
	 * other three is.
	 */
	private int nMode = 0x0000;
	
	/**
	 * Flags combine with bitwise OR and are tested with a mask, e.g. nMode 0x0A carries
	 * FIRST_DIRECT_MATCH and BEST_REGION_MATCH but not UNION.
	 */
	public static int UNION = 0x01;
	public static int FIRST_DIRECT_MATCH = 0x02;
	public static int BEST_CUSTOMER_MATCH = 0x04;
	public static int BEST_REGION_MATCH = 0x08;
	
	/**
	 * Reads three pricing rules for the priceable's enterprise code, and each rule equal to "Y"
	 * adds its flag. For example, only the region rule at "Y" gives nMode 0x08, while no rule at
	 * "Y" gives 0x01.
	 */
	public PriceListSearch(YFSContext oCtx, IYPMPriceableEntity priceable) {
		this.oCtx = oCtx;
		this.priceable = priceable;
		YFCDataBuf oDataBuf = new YFCDataBuf();
		oDataBuf.append("EnterpriseCode", priceable.getEnterprise_Code());
		String sCustomerMatchValue = 
				YSCRuleCacheManager.getInstance().getRuleValue( oCtx, oDataBuf, 
						"Pricing",
						"USE_ONLY_MOST_SPECIFIC_PRICELIST_CUSTOMER_ASSIGNMENT" );
		if (YFCObject.equals(sCustomerMatchValue, "Y")){
        	nMode |= BEST_CUSTOMER_MATCH; // Use only most specific Pricelist for Customer Assignment
        }
		
		String sDirectMatchValue = 
				YSCRuleCacheManager.getInstance().getRuleValue( oCtx, oDataBuf, 
						"Pricing",
						"FIRST_CUSTOMER_ASSIGNMENT_THEN_ATTRIBUTE_ASSIGNMENT" );
		if (YFCObject.equals(sDirectMatchValue, "Y")){
        	nMode |= FIRST_DIRECT_MATCH; // Use Customer Assignments first, then attribute Assignments
        }
		
		String sRegionMatchValue = 
				YSCRuleCacheManager.getInstance().getRuleValue( oCtx, oDataBuf, 
						"Pricing",
						"USE_ONLY_MOST_SPECIFIC_PRICELIST_REGION_ASSIGNMENT" );
		if (YFCObject.equals(sRegionMatchValue, "Y")){
        	nMode |= BEST_REGION_MATCH; // Use only most specific Pricelist for Region Assignment
        }
		
		// A masked value of zero means none of the three rules was set, so the union of all
		// matched lists is used.
		if ((nMode & (FIRST_DIRECT_MATCH | BEST_CUSTOMER_MATCH | BEST_REGION_MATCH)) <= 0) {
			nMode |= UNION; //UNION of all matched PL records is the default behavior.
		}
	}
	
	/**
	 * Maps a date to a fixed 30-day bucket counted from the epoch, so every date in one bucket
	 * yields the same window. Returns a two-element list, lower bound first, upper bound second.
	 */
	public static List<YTimestamp> getDateIntervalForADate(YTimestamp pricingDate){
		// divide the epoch time into 30 day intervals
		long daysInMillis = 2592000000L; // 30 days
		
		YTimestamp t = YTimestamp.newTimestamp(pricingDate);
		t.setBeginOfDay();
		//Get the scaled, floored interval number
		double dateInterval = t.getTime() / daysInMillis;
		// Long division has already truncated the quotient, so for times after the epoch floor
		// leaves the bucket number unchanged. Example: 5,000,000,000 ms divided by 2,592,000,000
		// gives bucket 1, so the bucket runs from 2,592,000,000 to 5,184,000,000, and after the
		// one-day shift the window is 2,505,600,000 to 5,184,000,000.
		dateInterval = Math.floor(dateInterval);

		long startDate = (long) (dateInterval * daysInMillis);
		long endDate = startDate + daysInMillis;
		
		// The lower bound is moved one day before the bucket start, so the returned start is 31 days
		// before the end, not 30.
		startDate = startDate - 86400000L; // one day
		
		List<YTimestamp> dateList = new ArrayList<YTimestamp>(2);
		dateList.add(YTimestamp.newTimestamp(startDate));
		dateList.add(YTimestamp.newTimestamp(endDate));
		
		return dateList;
	}	
	
	/**
	 * Runs the full selection on first use. It returns the list held in oPLCol itself, not a copy,
	 * so changes made by the caller show in later calls.
	 */
	public List<YPM_Pricelist_Header> selectPricelistHeaderList(){
		if ( !plhSelectionLogicExecuted ){
			loadPricelistHeaderList();
		}
		
		if ( _cat.isVerboseEnabled() )
			_cat.verbose("Number of PLH selected are : "+oPLCol.size() );
		
		return oPLCol;
	}
	
	/**
	 * Loads on first use; the returned bucket is rebuilt from the final, user-exit-adjusted list.
	 */
	public List<YPM_Pricelist_Header> getPricelistHeaderListBasedOnCustAssignment(){
		if ( !plhSelectionLogicExecuted ){
			loadPricelistHeaderList();
		}
		
		if ( _cat.isVerboseEnabled() )
			_cat.verbose("Number of PLH with Customer assignment selected are : "+oPLBasedOnCustAssnmnt.size() );
		
		return oPLBasedOnCustAssnmnt;
	}
	
	/**
	 * Seller bucket of the final selection; loads on first use and returns the field's list
	 * itself.
	 */
	public List<YPM_Pricelist_Header> getPricelistHeaderListBasedOnSellerAssignment(){
		if ( !plhSelectionLogicExecuted ){
			loadPricelistHeaderList();
		}
		
		if ( _cat.isVerboseEnabled() )
			_cat.verbose("Number of PLH with seller assignment selected are : "+oPLBasedOnSLRAssnmnt.size() );
		
		return oPLBasedOnSLRAssnmnt;
	}
	
	
	/**
	 * All-seller, all-customer bucket of the final selection; loads on first use and returns the
	 * field's list itself.
	 */
	public List<YPM_Pricelist_Header> getPricelistHeaderListAssgToAllSLRandAllCustomer(){
		if ( !plhSelectionLogicExecuted ){
			loadPricelistHeaderList();
		}
		
		if ( _cat.isVerboseEnabled() )
			_cat.verbose("Number of PLH assign to all seller and all customer : "+oPLAssgnToAllSLRandAllCust.size() );
		
		return oPLAssgnToAllSLRandAllCust;
	}
	
	/**
	 * Order matters here. The default list is built first, the user exit may replace it, and only
	 * then are the buckets reset and refilled from the result. Without the reset, headers bucketed
	 * during the default selection would be added twice. A second call reruns the user exit but
	 * reuses the cached oPLHList.
	 */
	public void loadPricelistHeaderList(){
		
		List<YPM_Pricelist_Header> oList = selectDefaultPricelistHeaderList();
			
		oList =selectPricelistHeaderListUE( oList );
		
		reInitializePLBasedOnAssnmnts();
		separatePLBasedOnAssignment( oList );
		
		oPLCol = oList;
		
		plhSelectionLogicExecuted = true;
		if ( _cat.isVerboseEnabled() )
			_cat.verbose("Number of PLH selected are : "+oList.size() );
		
	}
	
	private void reInitializePLBasedOnAssnmnts (){
		oPLBasedOnCustAssnmnt = new ArrayList<YPM_Pricelist_Header>();
		oPLBasedOnSLRAssnmnt = new ArrayList<YPM_Pricelist_Header>();
		oPLAssgnToAllSLRandAllCust = new ArrayList<YPM_Pricelist_Header>();
	}
	
	/**
	 * Builds the candidate list once and caches it in oPLHList. In non-UNION mode with more than
	 * one candidate, only customer-bucket headers returned by the best-match logic survive, while
	 * the seller and all-seller buckets are kept whole. The result is then the customer bucket
	 * followed by the seller bucket and the all-seller bucket. With a single candidate or in UNION
	 * mode, the filtered map keys are used as they are.
	 */
	protected List<YPM_Pricelist_Header> selectDefaultPricelistHeaderList() {
		try{
			_cat.beginTimer("selectDefaultPricelistHeaderList");
			if ( oPLHList!=null )
				return oPLHList;
			
			loadPricelistAndAssignments();
			filterPricelistForAttributes();
			
			if ( !YFCObject.isVoid( oPLPLAListMap ) ) {
				// Fills the buckets from the filtered candidates so the customer bucket can be
				// trimmed below.
				separatePLBasedOnAssignment( oPLPLAListMap.keySet() );
				if ( (oPLPLAListMap.size() > 1 ) && ( (nMode & UNION) <= 0 )) {
					List<YPM_Pricelist_Header> oPLHCustAssnmntList = getBestMatchedPricelist();
					// Removes, through the iterator, each customer-bucket header that the best
					// match did not return; the containsAll check skips the loop when nothing
					// needs removing.
					if ( !oPLHCustAssnmntList.containsAll( oPLBasedOnCustAssnmnt ) ) {
						Iterator<YPM_Pricelist_Header> iter = oPLBasedOnCustAssnmnt.iterator();
						while ( iter.hasNext() ) {
							YPM_Pricelist_Header oPL = iter.next();
							if ( !oPLHCustAssnmntList.contains( oPL ) ) {
								iter.remove();
							}
						}
					}
					oPLHList = new ArrayList<YPM_Pricelist_Header>();
					oPLHList.addAll( oPLBasedOnCustAssnmnt );
					oPLHList.addAll( oPLBasedOnSLRAssnmnt );
					oPLHList.addAll( oPLAssgnToAllSLRandAllCust );
				} else {
					oPLHList = new ArrayList<YPM_Pricelist_Header>(oPLPLAListMap.keySet());
				}
			} else {
				// Reached when the map is null or empty, including lowest-item pricing where
				// oPLHList was loaded directly; without the header cache, no match leaves it empty.
				if ( oPLHList == null )
					oPLHList = new ArrayList<YPM_Pricelist_Header>();
				// The buckets filled here are reset and rebuilt by loadPricelistHeaderList after
				// the user exit.
				separatePLBasedOnAssignment( oPLHList );
			}
			
			return oPLHList;
		} finally {
			_cat.endTimer("selectDefaultPricelistHeaderList");
		}
	}
	
	/**
	 * Sorts headers into buckets. Seller logic applies only when pricing data is not kept at
	 * seller level, the priceable has a seller, and the header has seller assignments for the
	 * enterprise; otherwise the header goes to the customer bucket. A header whose seller org
	 * differs from its org goes to the seller bucket. If they are equal, the assignments decide:
	 * all sellers with no specific customer goes to all-seller, all sellers with specific
	 * customers to customer, one seller alone to seller, and one seller with specific customers to
	 * both customer and seller.
	 */
	private void separatePLBasedOnAssignment( Collection<YPM_Pricelist_Header> col ){
		
		Iterator<YPM_Pricelist_Header> iter = col.iterator();
		while( iter.hasNext() ){
			YPM_Pricelist_Header oPL = iter.next();
			
			// Use the seller assignments only when pricing data is not maintained at seller level,
			// a seller is given and the pricelist has seller assignments.
			if ( !priceable.isPricingDataMaintainedAtSellerLevel() && 
					( !YFCCommon.isVoid(priceable.getSeller_Organization_Code())) && 
					( oPL.getPricelistSellerAssignmentList(priceable.getEnterprise_Code()).size()!=0 ) )	{
						if ( !YFCCommon.equals( oPL.getSeller_Organization_Code(), oPL.getOrganization_Code() ) ){
							//SellerOrg !=  PricingOrg
							oPLBasedOnSLRAssnmnt.add( oPL );
						}
						else {
							//SellerOrg == PricingOrg
							//check if PL is assigned to all sellers
							// if not , then seperate out direct customer assignments and seller only assignments
							if (oPL.hasGlobalSellerAssignment(priceable.getEnterprise_Code()) && 
									!oPL.hasSpecificCustomerAssignment(priceable.getEnterprise_Code())){
								//ASSIGNED to all sellers and all customers...
								oPLAssgnToAllSLRandAllCust.add(oPL);
							}
							
							else {
								
								if (oPL.hasGlobalSellerAssignment(priceable.getEnterprise_Code())	)
								{
									//assigned to all sellers but specific customers
									oPLBasedOnCustAssnmnt.add(oPL);
								}
								else if (!oPL.hasSpecificCustomerAssignment(priceable.getEnterprise_Code()))
								{
									//assigned to a seller only
									oPLBasedOnSLRAssnmnt.add( oPL );
								}
								else {
								//assigned to a seller and specific customers
								oPLBasedOnCustAssnmnt.add(oPL);
								//assigned to a seller
								oPLBasedOnSLRAssnmnt.add(oPL);
							}	
						}
						}

			}
			else
			{
				oPLBasedOnCustAssnmnt.add( oPL );
			}
		}
	}
	
	
	
	/**
	 * The customer criterion is built when BEST_CUSTOMER_MATCH or FIRST_DIRECT_MATCH is set, and
	 * the region criterion when BEST_REGION_MATCH is set; both get priority 1. Possible values are
	 * the hierarchy entries in their order, followed by an empty value.
	 * selectDefaultPricelistHeaderList reaches this only when UNION is not set.
	 */
	private List<YCPBestMatchCriteria> getBestMatchCriteriaList(){
		List<YCPBestMatchCriteria> oCriteriaList = new ArrayList<YCPBestMatchCriteria>();
		if ( ((nMode & BEST_CUSTOMER_MATCH) > 0) || ((nMode & FIRST_DIRECT_MATCH) > 0)) {
			YCPBestMatchCriteria aCustCriteria = new YCPBestMatchCriteria();
			aCustCriteria.setAttributeName("CustomerID");
			
			// Because the hierarchy is copied into a new list, the appended empty value lands only
			// in the copy.
			aCustCriteria.setPossibleValues(new ArrayList<>(priceable.getCustomerHierarchyList()));
			aCustCriteria.appendPossibleValues("");
			
			aCustCriteria.setAttributePriority(1);
			oCriteriaList.add(aCustCriteria);
		}
		if ( (nMode & BEST_REGION_MATCH) > 0) {
			YCPBestMatchCriteria aRegionCriteria = new YCPBestMatchCriteria();
			aRegionCriteria.setAttributeName("RegionKey");
			aRegionCriteria.setPossibleValues(new ArrayList<>(priceable.getCustomerRegionHierarchyList()));
			aRegionCriteria.appendPossibleValues("");
			aRegionCriteria.setAttributePriority(1);
			oCriteriaList.add(aRegionCriteria);
		}
		return oCriteriaList;
	}
	
	/**
	 * Gathers the assignments of all remaining candidates, sorts them with YCPBestMatch against
	 * the criteria, then applies the mode rules to cut the sorted list. When pricing data is not
	 * kept at seller level, only assignments whose header passes
	 * canUseForCustomerBasedBestMatchedPricelistLogic for the enterprise are passed to the sort.
	 */
	protected List<YPM_Pricelist_Header> getBestMatchedPricelist( ) {
		// Criteria built from the customer and region hierarchies of the Priceable
		List <YCPBestMatchCriteria> oCriteriaList = getBestMatchCriteriaList();
		
		List <YPM_Pricelist_Assignment> oPLAList = new ArrayList<YPM_Pricelist_Assignment>();
		
		Iterator<List <YPM_Pricelist_Assignment>> iiter = oPLPLAListMap.values().iterator();
		while ( iiter.hasNext() ){
			List <YPM_Pricelist_Assignment> oList = iiter.next();
			Iterator<YPM_Pricelist_Assignment> aiter = oList.iterator();
			while ( aiter.hasNext() ){
				YPM_Pricelist_Assignment oAssnmnt = aiter.next();
			
				if (! priceable.isPricingDataMaintainedAtSellerLevel() ){
					
				if ( oAssnmnt.getPricelist_Header().canUseForCustomerBasedBestMatchedPricelistLogic(priceable.getEnterprise_Code()) )
					oPLAList.add( oAssnmnt );
				}
				else{ 
					oPLAList.add( oAssnmnt );
				}
				}
			}
		
				
		YCPBestMatch oBestMatch = new YCPBestMatch();
		//To get best Matching PLAssnmnts.
		oBestMatch.setMatchEvaluator(new YCPMatchEvaluatorImpl());		
		List<YPM_Pricelist_Assignment>  outList  = oBestMatch.getSortedListForBestMatchCriteria(oPLAList, oCriteriaList );
		return getRuleBestMatchedPricelist(outList);
	}
	

	/**
	 * Walks the assignments in best-match order, adding each header once. A customer assignment is
	 * added freely unless BEST_CUSTOMER_MATCH is set; then adding stops at the first customer ID
	 * that differs from the first one seen. A non-customer assignment ends the walk when
	 * FIRST_DIRECT_MATCH is set and a customer match was already added. Otherwise it is added
	 * freely, or under BEST_REGION_MATCH only until the region key differs from the first one
	 * seen. Any break ends the whole walk.
	 */
	private List<YPM_Pricelist_Header> getRuleBestMatchedPricelist( List<YPM_Pricelist_Assignment> outList  ){
		
		String sPrevCustomerID = null;
		String sPrevRegionKey = null;
		boolean bHasDirectMatch = false;
		List<YPM_Pricelist_Header> oPLOutputList = new ArrayList<YPM_Pricelist_Header>();
		Iterator<YPM_Pricelist_Assignment> iter = outList.iterator();
		while ( iter.hasNext() ){
			YPM_Pricelist_Assignment oPLA = iter.next();
			// An earlier, better-ranked assignment already brought this header in. Skipping before
			// any rule check keeps duplicates out and stops later assignments of the same header
			// from causing a break.
			if (oPLOutputList.contains(oPLA.getPricelist_Header())) {
				continue;
			}
			if ( !YFCObject.isVoid( oPLA.getCustomer_ID() ) ){
				if ( ( nMode & BEST_CUSTOMER_MATCH ) <= 0 ) {
					oPLOutputList.add( oPLA.getPricelist_Header() );
					bHasDirectMatch = true;
				} else {
					// Example with BEST_CUSTOMER_MATCH: sorted customers C1, C1, C2 add the first
					// two headers and stop at C2, dropping every entry after it.
					if ( sPrevCustomerID == null || YFCObject.equals( sPrevCustomerID, oPLA.getCustomer_ID() ) ){
						sPrevCustomerID = oPLA.getCustomer_ID();
						oPLOutputList.add( oPLA.getPricelist_Header() );
						bHasDirectMatch = true;
					} else {
						_cat.verbose("");
						break;
					}
				}
			}else if ((nMode & FIRST_DIRECT_MATCH) > 0 && bHasDirectMatch){ 
				// Example with FIRST_DIRECT_MATCH alone: for sorted entries customer C1, customer
				// C2, then a region-only entry, both customer headers are kept and the walk stops
				// at the region entry.
				break;
			}else if ( ( nMode & BEST_REGION_MATCH ) <= 0 ) {
				oPLOutputList.add( oPLA.getPricelist_Header() );
			} else {
				// The first region assignment fixes the region key; later ones must carry the same
				// key or the walk ends.
				if ( sPrevRegionKey == null || YFCObject.equals( sPrevRegionKey, oPLA.getRegion_Key() ) ){
					sPrevRegionKey = oPLA.getRegion_Key();
					oPLOutputList.add( oPLA.getPricelist_Header() );
				} else {
					break;
				}
			}							
		}	
		// If customer Matching is not desired, oPLHList = all Pricelists of the 'sortedlist'
		// If customer Matching is desired and only customer match present, oPLHList = all Pricelists of the 'sortedlist' with a customer match		
		// If customer Matching is desired and mix of customer and other matches present, oPLHList = all Pricelists of the 'sortedlist' with a customer match		
		return oPLOutputList;
	
	}
	
	
	/**
	 * Builds the header and assignment clauses, then fills oPLPLAListMap, or oPLHList directly for
	 * lowest-item pricing. The seller assignment clause is set only when pricing data is not kept
	 * at seller level: a seller-specific clause when the priceable has a seller, otherwise one for
	 * headers with a global seller assignment.
	 */
	private void loadPricelistAndAssignments() {
		PLTQueryBuilder sPLWhereClause = getPricelistWhereClause();
		
		PLTQueryBuilder sPLAQryClause = priceable.getPricelistAssignmentQryClause();
		PLTQueryBuilder sPLSAQryClause = null;
		
		if (! priceable.isPricingDataMaintainedAtSellerLevel()){
			//Use the logic w.r.t. Seller Org Code 
			if (!YFCCommon.isVoid(priceable.getSeller_Organization_Code()))
				sPLSAQryClause = priceable.getPricelistSellerAssignmentQryClause();
			else {
				//all pl with all seller assignment..
				sPLSAQryClause = priceable.getPricelistWithGlobalSellerAssignmentQryClause();
			}
		}
		
		// When header caching is on for the pricing date, the cached header list is fetched first
		// and passed to getPricelistHeaderMapForCriteria below; lowest-item pricing never takes
		// this path.
		if ( YPMFactory.getInstance().getCache( oCtx ).isPriceListHeaderCachingEnabled(oCtx, priceable.getPricing_Date()) 
			&& ! priceable.isLowestItemPricing()){
			oPLHList = new YPMCacheExecutionManager().getPriceListHeader(oCtx ,priceable);
		}
		
		if ( !priceable.isLowestItemPricing() ) {
			oPLPLAListMap = YPMFactory.getInstance().getCache( oCtx ).
				getPricelistHeaderMapForCriteria(oCtx, sPLWhereClause, sPLAQryClause, sPLSAQryClause,	nMode, oPLHList, priceable.getPricing_Date());
		} else {									
			// Lowest-item pricing bypasses the cache and does not set oPLPLAListMap, so
			// selectDefaultPricelistHeaderList takes its empty-map branch.
			oPLHList = getPricelistHeaderListWithoutCache(oCtx, sPLWhereClause, sPLAQryClause, sPLSAQryClause, nMode);
		}
	}
	
	
	/**
	 * Queries headers straight from the database using the header clause. When an assignment
	 * clause is given, it ANDs an EXISTS on a matching assignment. When a seller clause is given,
	 * it ANDs a parenthesized EXISTS on a matching seller assignment.
	 */
	public List<YPM_Pricelist_Header> getPricelistHeaderListWithoutCache(YFSContext oCtx, PLTQueryBuilder sPLWhereClause,PLTQueryBuilder sPLAQryClause,PLTQueryBuilder sPLSAQryClause, int nMode ) {
		List<YPM_Pricelist_Header> plhList = null;
		PLTQueryBuilder PLWhereClause = new PLTQueryBuilder( YPM_Pricelist_HeaderDBHome.getInstance(), true );
		PLWhereClause.appendQueryBuilder( sPLWhereClause );
		if ( !YFCObject.isVoid(sPLAQryClause) ) {
			// The join ties each assignment subquery to the outer header row; without it, EXISTS
			// would be true when any assignment matched, whatever its header.
			StringBuffer sPLJoinPLAQry = new StringBuffer(" YPM_PRICELIST_ASSIGNMENT.PRICELIST_HDR_KEY = YPM_PRICELIST_HDR.PRICELIST_HDR_KEY ");
			PLWhereClause.appendAND()
				.append( " EXISTS ( SELECT '1' FROM YPM_PRICELIST_ASSIGNMENT ")
				.appendWHERE().appendQueryBuilder( sPLAQryClause ).appendAND().append( sPLJoinPLAQry )
				.append( " ) ");
		}
		if ( !YFCCommon.isVoid(sPLSAQryClause) ) {
			//Use the logic w.r.t. Seller Org Code
			StringBuffer sPLJoinPLSAQry = new StringBuffer(" YPM_PRICELIST_HDR.PRICELIST_HDR_KEY = YPM_PRCLST_SLR_ASSNMNT.PRICELIST_HDR_KEY ");
			String pricingUpgradeCompleted = 
				YFSSystem.getProperty("yfs.pricing.upgrade.complete");
			
			// The parentheses keep the optional NOT EXISTS alternative inside this AND term, so it
			// cannot widen the other conditions.
			PLWhereClause.appendAND().appendOpenParenthesis()
				.append( " EXISTS ( SELECT '1' FROM YPM_PRCLST_SLR_ASSNMNT ")
					.appendWHERE()
					.appendQueryBuilder(sPLSAQryClause)
					.appendAND().append( sPLJoinPLSAQry )
				.append( " ) ");
			
			// The upgrade counts as incomplete when the property is unset or "N"; any other value
			// drops the NOT EXISTS alternative.
			if (YFCCommon.isVoid(pricingUpgradeCompleted) || YFCCommon.equals(pricingUpgradeCompleted, "N")){
				// until the pricing upgrade is complete, also accept pricelists without any seller assignment
				PLWhereClause.appendOR().append(" NOT EXISTS ( SELECT '1' FROM YPM_PRCLST_SLR_ASSNMNT WHERE"  )
						.append( sPLJoinPLSAQry )
						.append( " ) ");
			}
			PLWhereClause.appendCloseParenthesis();
		}
		
		// Integer.MAX_VALUE is passed as the limit so the whole match set is read.
		plhList = YPM_Pricelist_HeaderDBHome.getInstance().listWithWhere( oCtx, PLWhereClause, Integer.MAX_VALUE );

		_cat.debug("*********** adding PL Searched PLHList to TDC **************");

		return plhList;
	}
	
	/**
	 * Removes map entries in place through the key-set iterator. The query only checked overlap
	 * with a wide window, so each header is now checked against the exact pricing date: one
	 * starting after it or ending before it is dropped. Survivors must also pass the order
	 * attribute filters when the priceable uses them. A null or empty map returns at once.
	 */
	protected void filterPricelistForAttributes() {
		
		if ( oPLPLAListMap == null || oPLPLAListMap.size()==0 )
			return;
		
		Iterator<YPM_Pricelist_Header> iter = oPLPLAListMap.keySet().iterator();

		while ( iter.hasNext() ){
			YPM_Pricelist_Header oPLH = iter.next();
			if ( YFCDateUtils.GT( oPLH.getStart_Date_Active(), priceable.getPricing_Date(), true ) || 
				 YFCDateUtils.LT( oPLH.getEnd_Date_Active(), priceable.getPricing_Date(), true ) ){
					iter.remove();
					continue;
			}
			
			if ( eliminateUnmatchedOrderAttribute( oPLH ) ){
				iter.remove();
				continue;
			}
		}
	}
	
	/**
	 * Returns true when the header should be dropped; when the priceable does not use order
	 * attribute filters, nothing is dropped.
	 */
	private boolean eliminateUnmatchedOrderAttribute(YPM_Pricelist_Header oPLH) {
		if ( priceable.useOrderAttributeFilters() ) {
			return !validForOrderAttributeFilters( oPLH );
		}
		return false;
	}
	
	/**
	 * Get the OrganizationCode from the Priceable and the 
	 * Pricing OrganizationCode for that Org
	 */
	protected PLTQueryBuilder getPricelistWhereClause() {
		// Builds the header conditions: pricing organization resolved from the priceable's
		// organization, status ACTIVE, date overlap, currency, and a seller organization
		// condition.
		String sPricingOrgCode = YPMUtils.getPricingOrganizationCode( oCtx, priceable.getOrganization_Code() );
		YPM_Pricelist_HeaderDBHome plDBHome = YPM_Pricelist_HeaderDBHome.getInstance();
		
		PLTQueryBuilder pricelistQry = new PLTQueryBuilder(plDBHome, true);
		
		pricelistQry.appendString(
								plDBHome.getColumnName( "OrganizationCode" ),
								"=", sPricingOrgCode );
		
		pricelistQry.appendAND();
		pricelistQry.appendString(
								plDBHome.getColumnName( "PricingStatus" ),
								"=", "ACTIVE" );
		
		List dateList=null;
		// Regular pricing uses the 30-day bucket window; lowest-item pricing uses the span from
		// the start pricing date to the pricing date. In both, index 0 is the lower bound and
		// index 1 the upper.
		if ( !priceable.isLowestItemPricing() ) {
			dateList = getDateIntervalForADate(priceable.getPricing_Date());
		} else {
			_cat.verbose("getPricelistWhereClause for Lowest pricing : ");
			dateList = getDateIntervalForADate(priceable.getStart_Pricing_Date(), priceable.getPricing_Date());
		}
		
		// Overlap test: a header qualifies when it starts no later than the window end and ends no
		// earlier than the window start. Example: for a window from day 10 to day 40, a header
		// active from day 35 to 90 qualifies, while one from day 41 to 90 does not.
		pricelistQry.appendAND().appendOpenParenthesis();
		pricelistQry.appendYTimestamp(
							plDBHome.getColumnName("StartDateActive"), 
							"<=", (YTimestamp)dateList.get(1));
		
		pricelistQry.appendAND();
		pricelistQry.appendYTimestamp(
							plDBHome.getColumnName("EndDateActive"), 
							">=", (YTimestamp)dateList.get(0));
		pricelistQry.appendCloseParenthesis();
							
		pricelistQry.appendAND();
		pricelistQry.appendString(
							plDBHome.getColumnName("Currency"), 
							"=", priceable.getCurrency());
		
		// When pricing data is not kept at seller level, a seller that differs from the pricing
		// org admits headers of either that seller or the pricing org, while a missing or equal
		// seller admits pricing-org headers only. At seller level, only headers of the priceable's
		// own seller match.
		if ( !priceable.isPricingDataMaintainedAtSellerLevel() ){
			
			if ( !YFCCommon.isVoid(priceable.getSeller_Organization_Code() ) && !YFCCommon.equals(priceable.getSeller_Organization_Code(), sPricingOrgCode)){
				pricelistQry.appendAND().appendOpenParenthesis()
					.appendString(plDBHome.getColumnName("SellerOrganizationCode"),"=", 
					priceable.getSeller_Organization_Code()).appendOR().appendString(plDBHome.getColumnName("SellerOrganizationCode"),"=", sPricingOrgCode)
					.appendCloseParenthesis();
			}
			else {
			pricelistQry.appendAND();
			pricelistQry.appendString(plDBHome.getColumnName("SellerOrganizationCode"),"=", 
					sPricingOrgCode );
			}
		}
		else{
		pricelistQry.appendAND();
		pricelistQry.appendString(plDBHome.getColumnName("SellerOrganizationCode"),"=", 
				priceable.getSeller_Organization_Code() );
		}
		
		return pricelistQry;
	}
	
	/**
	 * Lowest-item window: the start pricing date and the pricing date themselves, with no
	 * bucketing.
	 */
	private List getDateIntervalForADate(YTimestamp startPricingDate, YTimestamp pricingDate) {
		List<YTimestamp> dateList = new ArrayList<YTimestamp>(2);
		dateList.add( startPricingDate );
		dateList.add( pricingDate );
		return dateList;
	}

	/**
	 * Without a configured user exit, the list passes through unchanged. With one, a template is
	 * required, else YFS10430 is thrown. The default list is handed to the priced entity, the
	 * priceable is written to XML under SelectPricelistHeaderList, and the exit's output is mapped
	 * back to headers. A YFSUserExitException is rethrown as a YFCException tagged with the exit
	 * name.
	 */
	protected List<YPM_Pricelist_Header> selectPricelistHeaderListUE( List<YPM_Pricelist_Header> oOutPLHList ){
		try{
			_cat.beginTimer("selectPriceListUE");
			oCtx.setUEParam( "EnterpriseCode", priceable.getEnterprise_Code() );
			
			YPMPricelistHeaderSelectionUE oUserExit = (YPMPricelistHeaderSelectionUE)
						oCtx.getUserExit( "ypm.ue.selectPricelistHeaderList.class" );
			if ( !YFCObject.isVoid(oUserExit) ){
				YFCDocument templateDoc = YCPTemplateManager.getInstance().getUserExitTemplate( oCtx, "ypm.ue.selectPricelistHeaderList.class" );
				if ( templateDoc==null ){
					YFCException yex = new YFCException( "YFS10430" );
					yex.setAttribute("UserExit", "ypm.ue.selectPricelistHeaderList.class");
					throw yex;
				}
				
				_cat.debug("OrderReference from priceable in selectPricelistHeaderListUE: " + priceable.getOrder_Reference());
				priceable.getPricedEntity().setPriceListHeaderListToSelect( oOutPLHList );
				YFCDocument userExitDoc = YFCDocument.createDocument();
				YFCElement userExitDocElem = priceable.getXML(userExitDoc, templateDoc.getDocumentElement(), "SelectPricelistHeaderList");
				
				userExitDoc.appendChild( userExitDocElem );
				
				if ( _cat.isDebugEnabled() ){
					_cat.debug( "<<<<<------ selectPricelistHeaderListUE input : "+userExitDoc.getDocumentElement() );				
				}
				
				Document ueOutDoc = oUserExit.selectPricelistHeaderList( oCtx, userExitDoc.getDocument() );
				YFCDocument outDoc = YFCDocument.getDocumentFor( ueOutDoc );
				// The mapped list replaces the default one entirely; an output with no header
				// elements yields an empty selection, not the default list.
				oOutPLHList = getPricelistHdrListFromXML( oOutPLHList, outDoc );
			} 
			return oOutPLHList;
		} catch ( YFSUserExitException ex ){
			YFCException yex =  new YFCException( ex, ex.getMessage() );
			yex.setAttribute("UserExit", "ypm.ue.selectPricelistHeaderList.class");
			throw yex;
		} finally {
			_cat.endTimer("selectPriceListUE");
		}	
	}
	
	/**
	 * Each header element from the exit output is read into a probe. The probe's org is the
	 * pricing org, and its seller org is the priceable's seller, or the pricing org when there is
	 * none. A probe found in the default list by indexOf reuses that default instance. Otherwise
	 * the header is fetched from the cache by key or name; a probe with neither, or a lookup
	 * returning null, is skipped. Output order follows the document.
	 */
	private List<YPM_Pricelist_Header> getPricelistHdrListFromXML( List<YPM_Pricelist_Header> oDefaultOutPLHList, YFCDocument outDoc ){
		List<YPM_Pricelist_Header> outPricelistHdrList = new ArrayList<YPM_Pricelist_Header>();
		YPM_Pricelist_HeaderDBHome oPLDBHome = YPM_Pricelist_HeaderDBHome.getInstance();
		
		if ( outDoc != null 
				&& outDoc.getDocumentElement()!= null
				&& outDoc.getDocumentElement().getElementsByTagName( oPLDBHome.getXMLName() ).getLength() > 0 ) {
			Iterator<YFCElement> iter = outDoc.getDocumentElement().getChildren( YPM_Pricelist_HeaderDBHome.getInstance().getXMLName() ).iterator();
			while ( iter.hasNext() ){
				YPM_Pricelist_Header temp = YPM_Pricelist_Header.newInstance();
				temp.basicReadXML(iter.next());
				
				temp.setOrganization_Code(priceable.getPricingOrgCode());
				String sSellerOrg = ( YFCCommon.isVoid(priceable.getSeller_Organization_Code()))?priceable.getPricingOrgCode():priceable.getSeller_Organization_Code();
				temp.setSeller_Organization_Code(sSellerOrg);
				
				/*
				 * temp (PLH) may have following attributes set by UE
				 * 		EnterpriseCode
				 * 		PricelistHeaderKey
				 * 		PricelistName
				 */
				
				int nIndex = oDefaultOutPLHList.indexOf( temp );
				if ( nIndex >= 0 ){
					outPricelistHdrList.add( oDefaultOutPLHList.get( nIndex ) );
				} else {
					if ( YFCObject.isVoid( temp.getPricelist_Header_Key() ) && YFCObject.isVoid( temp.getPricelist_Name() ) ) {
						continue;
					}
					YPM_Pricelist_Header oPLH = YPMFactory.getInstance().getCache(oCtx).
									getPricelistHeader(	oCtx, 
														temp.getPricelist_Header_Key(), 
														temp.getPricelist_Name(), 
														priceable.getPricingOrgCode(),
														sSellerOrg);
					if ( oPLH != null ){
							outPricelistHdrList.add( oPLH );
					}
				}
			}
			return outPricelistHdrList;
			
		} else {
			return outPricelistHdrList;
		}
	}
	
	
	/**
	 * Groups are ORed and filters within a group are ANDed, so a header is valid when every filter
	 * of at least one group matches; a header with no groups is valid. A filter whose attribute is
	 * void on the priceable fails its group. Example: group A (channel WEB, quantity 1 to 10) and
	 * group B (region EU); channel WEB, quantity 12, region EU fails A on the range but passes B,
	 * so the header stays.
	 */
	public boolean validForOrderAttributeFilters( YPM_Pricelist_Header oPLH ) {
		HashMap<Long, Set<YPM_Pricelist_Order_Attr>> attributeFilters = oPLH.getAttributeFilterList();
		boolean valid = false; /* no overall group valid */
		// The group keys are copied into a HashSet, so group order is not defined; under OR logic
		// the result does not depend on it.
		Set<Long> attributeGroups = new HashSet<Long>();
		attributeGroups.addAll( attributeFilters.keySet() );
		
		if ( attributeGroups.size() < 1 ) {
			return true; /* empty attribute group valid */
		}

		for (Iterator<Long> iter = attributeGroups.iterator(); iter.hasNext();) {
			long i = iter.next();
			// Once a group has passed, later groups are not evaluated, and within a group, filters
			// after the first failure are not evaluated.
			if ( !valid ) {
				boolean failedGroup = false;
				Set<YPM_Pricelist_Order_Attr> filterGroup = attributeFilters.get( i );
				for (Iterator<YPM_Pricelist_Order_Attr> iterator = filterGroup
						.iterator(); iterator.hasNext();) {
					YPM_Pricelist_Order_Attr filter = iterator.next();
					if ( !failedGroup ) {
						String value = priceable.getOrderAttribute( filter.getOrder_Attribute_ID() );
						if ( !YFCCommon.isVoid( value ) ) {
							failedGroup = !attributeMatches( filter, value );
						} else {
							failedGroup = true;
						}
					}
				}
				if ( !failedGroup ) {
					valid = true;
				}
			}
		}
			
		return valid;
	}
	
	/**
	 * Only the first filled value type is compared, in this order: text, number, boolean (ignoring
	 * case), then a numeric range. The range is half-open: with min 1 and max 10, value 1 matches
	 * and 10 does not. Number and range checks use Double.parseDouble, which throws
	 * NumberFormatException for non-numeric text. A filter with no value set does not match.
	 */
	public boolean attributeMatches( YPM_Pricelist_Order_Attr filter, String value ) {
		if ( !YFCCommon.isStringVoid( filter.getOrder_Attribute_Text_Value() ) ) {
			return YFCCommon.equals( filter.getOrder_Attribute_Text_Value(), value, false );
		} else if ( filter.getOrder_Attribute_Number_Value() != null ) {
			// Comparing as doubles means an order value of "5.0" matches a number value of 5.
			return YFCCommon.equals( filter.getOrder_Attribute_Number_Value().doubleValue(), Double.parseDouble( value ) );
		} else if ( !YFCCommon.isStringVoid( filter.getOrder_Attribute_Boolean_Value() ) ) {
			return YFCCommon.equalsIgnoreCase( filter.getOrder_Attribute_Boolean_Value(), value );
		} else if ( filter.getOrder_Attribute_Max_Value() != null ) {
			double dValue = Double.parseDouble( value );
			return ( ( filter.getOrder_Attribute_Min_Value() <= dValue ) && ( dValue < filter.getOrder_Attribute_Max_Value() ) );
		} 
		return false;
	}

}
