/*
 * Prices a priceable entity by loading its price list lines and choosing, for each item, unit of
 * measure and price type, the lowest line that applies. calculatePrice drives the flow.
 * PriceListSearch supplies the headers, and getPriceListLineList turns them and the entity's lines
 * into a query (or, with the Cassandra option on, into header and item sets) and loads the lines.
 * The optional selection user exit may narrow them, getPricelistLineGrouping buckets them, and
 * findUnitPrices stamps the winning prices onto the priced entity. The priced entity holds the
 * shared state: query building fills its aggregated-quantity map and its price list inheritance
 * map, which the price search later reads, so lines must be loaded before prices are found.
 */
package com.pelmevel.ypm.business.pricingMgr.apps.pmComergent.core;

import com.pelmevel.shared.dbclasses.YPM_Pricelist_LineDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_Line_AttrDBHome;
import com.pelmevel.shared.dbi.YPM_Pricelist_Header;
import com.pelmevel.shared.dbi.YPM_Pricelist_Line;
import com.pelmevel.shared.dbi.YPM_Pricelist_Line_Attr;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.YPMFactory;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.japi.YFSUserExitException;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntityLine;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntityLineItemAttribute;
import com.pelmevel.ypm.business.cartPricer.apps.PricelistLineHeaderStruct;
import com.pelmevel.ypm.business.price.YPMPricedEntity;
import com.pelmevel.ypm.business.price.item.priced.YPMPricedItemLineImpl;
import com.pelmevel.ypm.business.pricingMgr.apps.pmComergent.bizAPI.PriceListSearch;
import com.pelmevel.ypm.customdb.YPMPricelistAttributeLineWrapper;
import com.pelmevel.ypm.customdb.YPM_Pricelist_LineCustomDBHome;
import com.pelmevel.ypm.japi.ue.YPMPricelistLineSelectionUE;
import com.pelmevel.ypm.util.YPMUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * 
 *    The pricing engine is invoked to price the order/item
 *    It obtains the price lists and calls user exit to filter them. 
 *      Then the PriceListLineStructs are prepared and passed to PricelistLineStructSearchAction class for lowest price calculation.
 */

public class PricingEngine {
	
	/**
	 * Every verbose block below checks isVerboseEnabled first, so the log strings are only built
	 * when that level is on.
	 */
	private static final YFCLogCategory _cat = YFCLogCategory.instance(PricingEngine.class);

	/**
	 * Calculate a price for the priceable entity
	 * 
	 * @param oCtx
	 * @param priceEntity
	 * @return
	 */
	public YPMPricedEntity calculatePrice (YFSContext oCtx, IYPMPriceableEntity priceEntity) {
		// The result object is taken from the priceable entity and filled in place; each early
		// return below hands it back with only what it already held.
		YPMPricedEntity pricedEntity = priceEntity.getPricedEntity();
		if (YFCObject.isVoid (priceEntity))
			return pricedEntity;
		
		_cat.debug ("pricedEntity OrderReference: "+pricedEntity.getOrder_Reference());
		//Get price lists for the priceable entity
		PriceListSearch plsearch = new PriceListSearch(oCtx, priceEntity);
		// These headers feed both the line query and the inheritance lookup; a null or empty
		// result ends pricing with the entity unchanged.
		List<YPM_Pricelist_Header>  plHdrList = plsearch.selectPricelistHeaderList();

		if (null == plHdrList || plHdrList.size() == 0) {
			_cat.verbose("No pricelist is obtained from PriceListSearch.");
			return pricedEntity;
		}
		if (_cat.isVerboseEnabled()) {
			_cat.verbose ("Pricelists obtained from pricelist search are:");
			StringBuffer sb = new StringBuffer ();
			for (int i = 0; i < plHdrList.size(); i++) {
				sb.append (plHdrList.get (i).getPricelist_Header_Key()).append (":");
			}
			_cat.verbose (sb.toString ());
		}

		//Get price list line items for the price lists
		oCtx.setUEParam ("EnterpriseCode", priceEntity.getEnterprise_Code ());

		// Besides returning lines, this call fills the aggregated-quantity map and the price list
		// inheritance map on pricedEntity, which findUnitPrices and findLowestPriceForPriceType
		// read, so it must run before them. A null result means no line needed repricing.
		List<YPM_Pricelist_Line> plLineList = getPriceListLineList(oCtx, priceEntity, plHdrList, pricedEntity);
		if (null == plLineList || plLineList.size() == 0) {
			_cat.verbose("No pricelist line is found in database.");
			return pricedEntity;
		}
		
		//call pricelist line select UE
		if (_cat.isVerboseEnabled()) {
			_cat.verbose("Pricelist lines obtained from database are:");
			StringBuffer sb = new StringBuffer ();
			for (int i = 0; i < plLineList.size(); i++) {
				YPM_Pricelist_Line pll = plLineList.get (i);
				// A null price type stands for the default unit price; the label is only used in
				// this log text.
				String sPriceType = !YFCCommon.isVoid(pll.getPrice_Type_Name()) ?  pll.getPrice_Type_Name() : "UnitPrice(Defaulted)";
				sb.append (pll.getPricelist_Line_Key()).append ("[PLH=").append (pll.getPricelist_Header_Key()).append ("]").append("[PriceType=").append(sPriceType).append("]").append (":");
			}
			_cat.verbose (sb.toString ());
		}
		
		// The user exit may drop or reorder lines, and only lines it returns that equal a loaded
		// line survive; with no user exit configured the list comes back unchanged.
		List<YPM_Pricelist_Line> postUEplLineList  = applyPriceListLineListUE (oCtx, pricedEntity, plLineList);
		if (null == postUEplLineList || postUEplLineList.size() == 0) {
			_cat.verbose("No pricelist line was returned from pricelist line selection UE");
			return pricedEntity;
		}
		if (_cat.isVerboseEnabled()) {
			_cat.verbose("Pricelist lines obtained from pricelist line selection UE are:");
			StringBuffer sb = new StringBuffer ();
			for (int i = 0; i < postUEplLineList.size(); i++) {
				YPM_Pricelist_Line pll = postUEplLineList.get (i);
				String sPriceType = !YFCCommon.isVoid(pll.getPrice_Type_Name()) ?  pll.getPrice_Type_Name() : "UnitPrice(Defaulted)";
				sb.append (pll.getPricelist_Line_Key()).append ("[PLH=").append (pll.getPricelist_Header_Key()).append ("]").append("[PriceType=").append(sPriceType).append("]").append (":");
			}
			_cat.verbose (sb.toString ());
		}
		// The grouping is stored on the priced entity and also passed straight to findUnitPrices,
		// so both see the same map instance.
		Map<ItemUOMStruct, Map<String, List<YPM_Pricelist_Line>>> groupedPricelistLine =  getPricelistLineGrouping(postUEplLineList);
		pricedEntity.setGroupedPricelistLine(groupedPricelistLine);
		//For each item line, find its price
		pricedEntity =  findUnitPrices (oCtx, priceEntity, groupedPricelistLine, pricedEntity, plHdrList, plsearch);
		
		return pricedEntity;		
	}
	
	/**
	 * Buckets lines first by item, UOM and the Has_Item_Attributes flag, then by price type name.
	 * A null price type name is a valid HashMap key and stands for the default unit price. An
	 * empty or null input yields an empty map, never null.
	 */
	private  Map<ItemUOMStruct, Map<String, List<YPM_Pricelist_Line>>> getPricelistLineGrouping(List<YPM_Pricelist_Line> pricelistLineList) {
		HashMap<ItemUOMStruct, Map<String, List<YPM_Pricelist_Line>>> plLineGroupMap = new HashMap<ItemUOMStruct, Map<String, List<YPM_Pricelist_Line>>>();
		if(pricelistLineList == null || pricelistLineList.isEmpty()) {
			return plLineGroupMap;
		}		
		for(YPM_Pricelist_Line plLine : pricelistLineList) {
			// The third constructor argument is true only for lines flagged "Y", so an
			// attribute-priced line and a plain line for the same item and UOM land under
			// different keys.
			ItemUOMStruct sku_uom = new ItemUOMStruct(plLine.getItem_ID(), plLine.getUnit_Of_Measure(),YFCCommon.equals(plLine.getHas_Item_Attributes(),"Y"));
			Map<String, List<YPM_Pricelist_Line>> priceTypeToPLLMap = plLineGroupMap.get(sku_uom);
			// Both branches build the same two-level map; only the attribute branch also appends
			// wrappers for the line's attribute rows.
			if(!sku_uom.getHasItemAttributes()) {
				if(null == priceTypeToPLLMap) {
					priceTypeToPLLMap = new HashMap<String, List<YPM_Pricelist_Line>>();
					plLineGroupMap.put(sku_uom, priceTypeToPLLMap);
				}
				List<YPM_Pricelist_Line> plLineList = priceTypeToPLLMap.get(plLine.getPrice_Type_Name());
				if(null == plLineList) {
					plLineList = new ArrayList<YPM_Pricelist_Line>();
					priceTypeToPLLMap.put(plLine.getPrice_Type_Name(), plLineList);
				}
				plLineList.add(plLine);
				
			}else{			
				if(null == priceTypeToPLLMap) {
					priceTypeToPLLMap = new HashMap<String, List<YPM_Pricelist_Line>>();
					plLineGroupMap.put(sku_uom, priceTypeToPLLMap);
				}
				List<YPM_Pricelist_Line> plLineList = priceTypeToPLLMap.get(plLine.getPrice_Type_Name());
				if(null == plLineList) {
					plLineList = new ArrayList<YPM_Pricelist_Line>();
					priceTypeToPLLMap.put(plLine.getPrice_Type_Name(), plLineList);
				}	
				plLineList.add(plLine);
				// A line with two attribute rows a1 and a2 contributes three entries to its list:
				// the line L itself, then wrapper(L, a1) and wrapper(L, a2);
				// stampPriceToLineItemsForPriceTypes later separates these again.
				for (YPM_Pricelist_Line_Attr attr : plLine.getPricelistLineAttrList()) {
					plLineList.add(new YPMPricelistAttributeLineWrapper(plLine, attr));
				} 
			}	
		}
		return plLineGroupMap;	
	}
	
	/**
	 * For each item line, calculates the price for this line
	 * PriceLists which are considered for finding the price are all inheritedPricelists + the original pricelist
	 * 
	 * The price is chosen based on 
	 *    1) quantity
	 *    2) date range
	 *    3) the price type
	 * 
	 * @param oCtx
	 * @param priceEntity
	 * @param groupedPricelistLine
	 * @param pricedEntity
	 * @param selectedPLHList
	 * @param plsearch
	 */
	private YPMPricedEntity findUnitPrices (YFSContext oCtx, 
							IYPMPriceableEntity priceEntity, 
							Map <ItemUOMStruct, Map<String,List<YPM_Pricelist_Line>>> groupedPricelistLine, 
							YPMPricedEntity pricedEntity,
							List <YPM_Pricelist_Header> selectedPLHList,
							PriceListSearch plsearch) {
		
		//Using map to reduce search
		
		Map <AggregatedQuantityMapKey, AggregatedQuantityMapValue> aggQtyMap = pricedEntity.getAggregatedQuantityMap();
		// Each key was created while the item query was built: either one key per item and UOM
		// with a null index (aggregated lines) or one key per line index.
		Set <AggregatedQuantityMapKey> aggrQtyMapKeySet = aggQtyMap.keySet ();
		if (aggrQtyMapKeySet != null && aggrQtyMapKeySet.size () > 0) {
			for (AggregatedQuantityMapKey mapKey : aggrQtyMapKeySet) {
				AggregatedQuantityMapValue mapValue = aggQtyMap.get (mapKey);				
				
				ItemUOMStruct sku_uom = mapKey.getSku_Uom();		
				if (_cat.isVerboseEnabled()) {
					if (_cat.isVerboseEnabled()) {
						_cat.verbose("Finding prices for " + sku_uom);
					}
				}			
				// This lookup is null when no loaded line matched the key's item and UOM; the
				// stamping method then does nothing for this key.
				Map<String, List<YPM_Pricelist_Line>> priceTypesToPLLs = groupedPricelistLine.get(sku_uom);	
				stampPriceToLineItemsForPriceTypes (oCtx, priceEntity, mapKey, mapValue, priceTypesToPLLs, pricedEntity, selectedPLHList, plsearch);

			}
		}
		return pricedEntity;
	}
	
	private void stampPriceToLineItemsForPriceTypes (YFSContext oCtx, 
			IYPMPriceableEntity priceEntity, 
			AggregatedQuantityMapKey mapKey,
			AggregatedQuantityMapValue mapValue,
			Map<String, List<YPM_Pricelist_Line>> priceTypesToPLLs, 
			YPMPricedEntity pricedEntity,
			List <YPM_Pricelist_Header> selectedPLHList,
			PriceListSearch plsearch){
		// For each price type group of one aggregated key, finds the lowest plain line and stamps
		// it onto the key's line or lines, then applies any attribute wrapper prices. A null or
		// empty group map leaves every line unpriced.
		if(priceTypesToPLLs != null && !priceTypesToPLLs.isEmpty()) {
			for(Map.Entry<String,List<YPM_Pricelist_Line>> entry : priceTypesToPLLs.entrySet()) {		
				List<YPM_Pricelist_Line> applicablePricelistLines = entry.getValue(); 
				String sPriceTypeName = entry.getKey();
				if (_cat.isVerboseEnabled()) {
					_cat.verbose("Finding prices for PriceType: " + (sPriceTypeName != null ? sPriceTypeName : "UnitPrice (default)"));
				}
				
				if (null == applicablePricelistLines || applicablePricelistLines.size() == 0) {
					if (_cat.isVerboseEnabled()) {
						_cat.verbose("No pricelist found");
					}
				}else{
					
					// A null index marks an aggregated key whose line indexes live in the sibling
					// list; a non-null index is a single, unaggregated line.
					Integer lineIndex = mapKey.getIndex();
					
					Double aggQty = mapValue.getAggregatedQuantity();
					
					if (_cat.isVerboseEnabled()) {
						if (_cat.isVerboseEnabled()) {
							_cat.verbose("Line index =" + lineIndex + " aggregated quantity = " + aggQty);
						}
					}						
					List<YPM_Pricelist_Line> oPLList = new ArrayList<YPM_Pricelist_Line>();
					List<YPMPricelistAttributeLineWrapper> oWrapList = new ArrayList<YPMPricelistAttributeLineWrapper>();
					// With attribute pricing on, wrappers go to oWrapList and the base lines
					// flagged "Y" are dropped, so only lines without attributes compete on the
					// plain path. Without it, every entry, wrappers included, competes as an
					// ordinary line.
					if (priceEntity.useItemAttrPricing()) {
						//separate the two
						Iterator<YPM_Pricelist_Line> oPLIter = applicablePricelistLines.iterator();
						while (oPLIter.hasNext()) {
							YPM_Pricelist_Line oPLL =  oPLIter.next();
							if (oPLL instanceof YPMPricelistAttributeLineWrapper) {
								oWrapList.add((YPMPricelistAttributeLineWrapper)oPLL);
							}else if (!YFCCommon.equals(oPLL.getHas_Item_Attributes(), "Y")){
								oPLList.add(oPLL);
							}
						}
						if (_cat.isDebugEnabled()) {
							_cat.debug("PricelistlineAttr size is " + oWrapList.size() + " Pricelistline size is " + oPLList.size());
						}
					}else{
						oPLList.addAll(applicablePricelistLines);				
					}
					
	
					// Returns null when oPLList is empty or nothing applies;
					// stampPriceForPriceType ignores a void struct, so the line keeps its earlier
					// price.
					PricelistLineHeaderStruct plHdrStruct = findLowestPriceForPriceType (oCtx, priceEntity, aggQty, oPLList, pricedEntity, selectedPLHList, plsearch);
					
					// For an aggregated key the same winning struct is stamped onto every sibling
					// index, so all lines of one item and UOM share one price per price type.
					if (null == lineIndex) {
						List <Integer> siblingList = mapValue.getSiblingList();
						Iterator<Integer> siblingListIter = siblingList.iterator();
						while (siblingListIter.hasNext()) {
							int index = siblingListIter.next();
							stampPriceForPriceType (index, pricedEntity, plHdrStruct);
						}
					}else{
						stampPriceForPriceType (lineIndex, pricedEntity, plHdrStruct);
					}
					
					// Attribute prices are applied after the plain price so that
					// calculatePriceForItemAttributes can compare against the price just stamped
					// and keep the lower one.
					if (!oWrapList.isEmpty()) {
						
						List <PricelistLineHeaderStruct > oPLHAttrStructList = findLowestPriceForWrapperList (oCtx, priceEntity, aggQty, oWrapList, pricedEntity, selectedPLHList, plsearch);
						
						// Every pricing line of the entity is visited, not only this key's lines;
						// calculatePriceForItemAttributes skips lines whose item or UOM differ
						// from the wrapper's.
						List<IYPMPriceableEntityLine> lineItemList = priceEntity.getPricingLineList();
						for (int i=0; i < lineItemList.size(); i++) {
							IYPMPriceableEntityLine lineItem = lineItemList.get(i);							
							if (!YFCCommon.isVoid(lineItem.getPriceableLineItemAttribute()) && !YFCCommon.isVoid(oPLHAttrStructList)) {
								Iterator<PricelistLineHeaderStruct> oPLLHAttrStructListIter = oPLHAttrStructList.iterator(); 	
							while(oPLLHAttrStructListIter.hasNext()) {
								PricelistLineHeaderStruct oWrapHdrStruct = oPLLHAttrStructListIter.next();
								if(!YFCCommon.isVoid(oWrapHdrStruct)){
									YPMPricelistAttributeLineWrapper oWrap = oWrapHdrStruct.getWrapper(); 
									calculatePriceForItemAttributes (pricedEntity, lineItem, mapKey, oWrap);
							   }
					        }
							}
						}
						
					}	
					
				}
			}
		}
		_cat.verbose("No Price Types found.");
	}
	
	/**
	 * 
	 * @param pricedEntity
	 * @param lineItem
	 * @param mapKey
	 * @param oWrap
	 */
	private void calculatePriceForItemAttributes (YPMPricedEntity pricedEntity, IYPMPriceableEntityLine lineItem, AggregatedQuantityMapKey mapKey, YPMPricelistAttributeLineWrapper oWrap) {
		// A wrapper matches a line when the item and UOM are equal and at least one attribute
		// matches, because each test below only ever sets the flag to true. Decimals must be
		// equal, strings equal ignoring case, and ranges hold when min <= value < max.
		boolean useOWrapListPrice = false;
		IYPMPriceableEntityLineItemAttribute priceableAttr = lineItem.getPriceableLineItemAttribute();
		YPM_Pricelist_Line_Attr attrObj = oWrap.getAttrObj();
		
		if (YFCCommon.equals(oWrap.getItem_ID(), lineItem.getItem_Id()) && 
				YFCCommon.equals(oWrap.getUnit_Of_Measure(), lineItem.getUom())) {
			if (!YFCCommon.isVoid(attrObj.getDecimal_Attr1()) && !YFCCommon.isVoid(priceableAttr.getDecimalAttr1())){
				if (YFCDoubleUtils.equalDoubles(attrObj.getDecimal_Attr1(), priceableAttr.getDecimalAttr1())) {
					useOWrapListPrice = true;
				}
			}
			if (!YFCCommon.isVoid(attrObj.getDecimal_Attr2()) && !YFCCommon.isVoid(priceableAttr.getDecimalAttr2())){
				if (YFCDoubleUtils.equalDoubles(attrObj.getDecimal_Attr2(), priceableAttr.getDecimalAttr2())) {
					useOWrapListPrice = true;
				}
			}
			if (!YFCCommon.isVoid(attrObj.getDecimal_Attr3()) && !YFCCommon.isVoid(priceableAttr.getDecimalAttr3())){
				if (YFCDoubleUtils.equalDoubles(attrObj.getDecimal_Attr3(), priceableAttr.getDecimalAttr3())) {
					useOWrapListPrice = true;
				}
			}
			if (!YFCCommon.isVoid(attrObj.getDecimal_Attr4()) && !YFCCommon.isVoid(priceableAttr.getDecimalAttr4())){
				if (YFCDoubleUtils.equalDoubles(attrObj.getDecimal_Attr4(), priceableAttr.getDecimalAttr4())) {
					useOWrapListPrice = true;
				}
			}
			if (!YFCCommon.isVoid(attrObj.getDecimal_Attr5()) && !YFCCommon.isVoid(priceableAttr.getDecimalAttr5())){
				if (YFCDoubleUtils.equalDoubles(attrObj.getDecimal_Attr5(), priceableAttr.getDecimalAttr5())) {
					useOWrapListPrice = true;
				}
			}
			if (!YFCCommon.isVoid(attrObj.getString_Attr1()) && !YFCCommon.isVoid(priceableAttr.getStringAttr1())){
				if (YFCCommon.equalsIgnoreCase (attrObj.getString_Attr1(), priceableAttr.getStringAttr1())) {
					useOWrapListPrice = true;
				}
			}
			if (!YFCCommon.isVoid(attrObj.getString_Attr2()) && !YFCCommon.isVoid(priceableAttr.getStringAttr2())){
				if (YFCCommon.equalsIgnoreCase (attrObj.getString_Attr2(), priceableAttr.getStringAttr2())) {
					useOWrapListPrice = true;
				}
			}
			if (!YFCCommon.isVoid(attrObj.getString_Attr3()) && !YFCCommon.isVoid(priceableAttr.getStringAttr3())){
				if (YFCCommon.equalsIgnoreCase (attrObj.getString_Attr3(), priceableAttr.getStringAttr3())) {
					useOWrapListPrice = true;
				}
			}
			if (!YFCCommon.isVoid(attrObj.getString_Attr4()) && !YFCCommon.isVoid(priceableAttr.getStringAttr4())){
				if (YFCCommon.equalsIgnoreCase (attrObj.getString_Attr4(), priceableAttr.getStringAttr4())) {
					useOWrapListPrice = true;
				}
			}
			if (!YFCCommon.isVoid(attrObj.getString_Attr5()) && !YFCCommon.isVoid(priceableAttr.getStringAttr5())){
				if (YFCCommon.equalsIgnoreCase (attrObj.getString_Attr5(), priceableAttr.getStringAttr5())) {
					useOWrapListPrice = true;
				}
			}
			// A range matches only when both bounds and the line's value are present. For example,
			// min 10 and max 20 match 10 and 15 but not 20.
			if (!YFCCommon.isVoid(attrObj.getMin_Attr1()) && !YFCCommon.isVoid(attrObj.getMax_Attr1()) && !YFCCommon.isVoid(priceableAttr.getRangeAttr1())){
				if (YFCDoubleUtils.lessThanEqualTo(attrObj.getMin_Attr1(),priceableAttr.getRangeAttr1()) &&
					YFCDoubleUtils.greaterThan(attrObj.getMax_Attr1(),priceableAttr.getRangeAttr1())) { 
						useOWrapListPrice = true;
				}
			}
			if (!YFCCommon.isVoid(attrObj.getMin_Attr2()) && !YFCCommon.isVoid(attrObj.getMax_Attr2()) && !YFCCommon.isVoid(priceableAttr.getRangeAttr2())){
				if (YFCDoubleUtils.lessThanEqualTo(attrObj.getMin_Attr2(),priceableAttr.getRangeAttr2()) &&
					YFCDoubleUtils.greaterThan(attrObj.getMax_Attr2(),priceableAttr.getRangeAttr2())) {
						useOWrapListPrice = true;
				}
			}
			if (!YFCCommon.isVoid(attrObj.getMin_Attr3()) && !YFCCommon.isVoid(attrObj.getMax_Attr3()) && !YFCCommon.isVoid(priceableAttr.getRangeAttr3())){
				if (YFCDoubleUtils.lessThanEqualTo(attrObj.getMin_Attr3(),priceableAttr.getRangeAttr3()) &&
					YFCDoubleUtils.greaterThan(attrObj.getMax_Attr3(),priceableAttr.getRangeAttr3())) {
						useOWrapListPrice = true;
				}
			}
			if (!YFCCommon.isVoid(attrObj.getMin_Attr4()) && !YFCCommon.isVoid(attrObj.getMax_Attr4()) && !YFCCommon.isVoid(priceableAttr.getRangeAttr4())){
				if (YFCDoubleUtils.lessThanEqualTo(attrObj.getMin_Attr4(),priceableAttr.getRangeAttr4()) &&
					YFCDoubleUtils.greaterThan(attrObj.getMax_Attr4(),priceableAttr.getRangeAttr4())) {
						useOWrapListPrice = true;
				}
			}
			if (!YFCCommon.isVoid(attrObj.getMin_Attr5()) && !YFCCommon.isVoid(attrObj.getMax_Attr5()) && !YFCCommon.isVoid(priceableAttr.getRangeAttr5())){
				if (YFCDoubleUtils.lessThanEqualTo(attrObj.getMin_Attr5(),priceableAttr.getRangeAttr5()) &&
					YFCDoubleUtils.greaterThan(attrObj.getMax_Attr5(),priceableAttr.getRangeAttr5())) {
						useOWrapListPrice = true;
				}
			}
			// A matched wrapper replaces the current price when the priced line has no selected
			// line, when that line's list price is null, or when it is higher than the attribute's
			// price. For example, a current 12.0 is replaced by an attribute price of 9.5 but kept
			// against 15.0.
			if (useOWrapListPrice && ((((YPMPricedItemLineImpl)pricedEntity.getPricedLineList().get(lineItem.getLineIndex()) != null) &&((YPMPricedItemLineImpl)pricedEntity.getPricedLineList().get(lineItem.getLineIndex())).getSelected_Pricelist_Line() == null) || (((YPMPricedItemLineImpl)pricedEntity.getPricedLineList().get(lineItem.getLineIndex())).getSelected_Pricelist_Line().getList_Price() == null)|| (((YPMPricedItemLineImpl)pricedEntity.getPricedLineList().get(lineItem.getLineIndex())).getSelected_Pricelist_Line().getList_Price() > attrObj.getList_Price()))) {					
					// The unit price, the priced line's list price and the selected line are all
					// set from the attribute row, and the selected line becomes the wrapper itself
					// so later comparisons on this line use the attribute price.
					pricedEntity.setPricelistLine (lineItem.getLineIndex(), oWrap.getPLLObj());
					pricedEntity.setUnitPrice (lineItem.getLineIndex(), attrObj.getList_Price());					
					((YPMPricedItemLineImpl)pricedEntity.getPricedLineList().get(lineItem.getLineIndex())).setList_Price(attrObj.getList_Price());
					((YPMPricedItemLineImpl)pricedEntity.getPricedLineList().get(lineItem.getLineIndex())).setSelected_Pricelist_Line(oWrap);
					((YPMPricedItemLineImpl)pricedEntity.getPricedLineList().get(lineItem.getLineIndex())).getSelected_Pricelist_Line().setList_Price(attrObj.getList_Price());
					if (_cat.isVerboseEnabled()) {
						_cat.verbose("Assigned attribute based price to " + lineItem.getItem_Id() + "::" + lineItem.getUom() + " of " + ((YPMPricedItemLineImpl)pricedEntity.getPricedLineList().get(lineItem.getLineIndex())).getSelected_Pricelist_Line().getList_Price() + " with line index " +lineItem.getLineIndex());
					}
					
			}
		}
	}
	private void stampPriceForPriceType (int lineIndex, 
								YPMPricedEntity pricedEntity,
								PricelistLineHeaderStruct plHdrStruct) {
		
		// A struct whose line has a null price type sets the default unit price, together with the
		// header it was inherited from and the line. Any other price type goes to
		// setPriceForPriceType, as does a struct whose line is void.
		if (!YFCCommon.isVoid(plHdrStruct)) {
			YPM_Pricelist_Line  plLine = plHdrStruct.getPricelist_Line();				
			if((!YFCCommon.isVoid(plLine))&&(null == plLine.getPrice_Type_Name())) {
				pricedEntity.setInheritedPricelistHeader (lineIndex, plHdrStruct.getPricelist_Header());
				pricedEntity.setPricelistLine (lineIndex, plHdrStruct.getPricelist_Line());
				pricedEntity.setUnitPrice (lineIndex, plHdrStruct.getUnitPrice ());
			}else{
				pricedEntity.setPriceForPriceType (lineIndex, plHdrStruct);
			}
		}
	}
	
	private List<PricelistLineHeaderStruct> findLowestPriceForWrapperList (YFSContext oCtx, 
			IYPMPriceableEntity priceEntity, 
			Double aggregatedQuantity, 
			List <YPMPricelistAttributeLineWrapper> oWrapList, 
			YPMPricedEntity pricedEntity,
			List <YPM_Pricelist_Header> selectedPLHList,
			PriceListSearch plsearch) {
		
		
		// Splits the wrappers into quantity-tiered ones (both From and To quantity set) and the
		// rest, builds structs for each set, and returns them. A null or empty input gives null.
		if (null == oWrapList || oWrapList.size() == 0) return null;		
		
		PricelistLineHeaderStruct oPLLHStruct;		
		List<PricelistLineHeaderStruct> oPLHStructList = new ArrayList<PricelistLineHeaderStruct>();		
		List<PricelistLineHeaderStruct> oPLHTierStructList = new ArrayList<PricelistLineHeaderStruct>();
				
		Iterator<YPMPricelistAttributeLineWrapper> oPLLIter = oWrapList.iterator();
		YPMPricelistAttributeLineWrapper  oWrap = null;
		
		YTimestamp pricingDate = priceEntity.getPricing_Date();	
		List<YPMPricelistAttributeLineWrapper> removeQtyWrapLst = new ArrayList<YPMPricelistAttributeLineWrapper>();
		List<YPMPricelistAttributeLineWrapper> oWrapList2 = new ArrayList<YPMPricelistAttributeLineWrapper>();
		
		// The first pass handles tiered wrappers. A lone wrapper gets a struct with its own
		// header; with several, addOAttrForCompare adds a struct to the tier list.
		while (oPLLIter.hasNext()) {
			
			oWrap = oPLLIter.next();
			if (isApplicablePricelistLine(aggregatedQuantity, pricingDate, oWrap)) {				
				if (!YFCCommon.isVoid(oWrap.getPLLObj().getFrom_Quantity())&&!YFCCommon.isVoid(oWrap.getPLLObj().getTo_Quantity())) {										
					removeQtyWrapLst.add(oWrap);	
					// oWrapList2 works as a one-slot memory of the most recently seen wrapper. The
					// first call finds it empty, adds a struct and returns false, so the wrapper
					// is appended. Every later call returns true, so the held wrapper is swapped
					// for the current one.
					if (oWrapList.size()>1) {						
						boolean bOAttrCompare = addOAttrForCompare(oCtx, oWrap, oWrapList2, priceEntity, oPLHTierStructList);						
						if (bOAttrCompare){
							oWrapList2.remove(0);
							oWrapList2.add(oWrap);									
						}else{
							oWrapList2.add(oWrap);		
						}											
					}else{
						oPLLHStruct = new PricelistLineHeaderStruct (oCtx, oWrap, oWrap.getPricelist_Header(), priceEntity);
						oPLHTierStructList.add(oPLLHStruct);
					}				
				}
			}
		}		
		//remove the from and to
		oWrapList.removeAll(removeQtyWrapLst);
		if (null != oWrapList &&  oWrapList.size() > 0) {			
			
			// The one-slot memory is reset so that untiered wrappers are never compared with
			// tiered ones.
			oWrapList2 = new ArrayList<YPMPricelistAttributeLineWrapper> ();
			Iterator<YPMPricelistAttributeLineWrapper> oPLLIter1 = oWrapList.iterator();
			while (oPLLIter1.hasNext()) {
				
				oWrap = oPLLIter1.next();
				// This pass tests applicability on the underlying line object, while the first
				// pass tests the wrapper itself.
				if (isApplicablePricelistLine(aggregatedQuantity, pricingDate, oWrap.getPLLObj())) {					
					// The size test here uses the list after the tiered wrappers were removed, so
					// a single remaining untiered wrapper takes the direct path even if the
					// original list was larger.
					if (oWrapList.size()>1) {
					
						boolean bOAttrCompare = addOAttrForCompare(oCtx, oWrap, oWrapList2, priceEntity, oPLHStructList);						
						if (bOAttrCompare){
							oWrapList2.remove(0);
							oWrapList2.add(oWrap);									
						}else{
							oWrapList2.add(oWrap);						
						}						
						
					}else{
						// Untiered structs are built with a null header, unlike the single tiered
						// struct above.
						oPLLHStruct = new PricelistLineHeaderStruct (oCtx, oWrap, null, priceEntity);
						oPLHStructList.add(oPLLHStruct);
					}			
					
				}
					
			}			 
		}

		// Untiered and tier structs are returned together; if only tier structs were built,
		// those alone are returned, and null when neither was built.
		if(null != oPLHStructList && oPLHStructList.size() > 0) {
			if (null != oPLHTierStructList && oPLHTierStructList.size() > 0) {
				oPLHStructList.addAll(oPLHTierStructList);
				return oPLHStructList;
			}else{
				return oPLHStructList;
			}
		}
		if (oPLHTierStructList.size() > 0) {
			return oPLHTierStructList;
		}
		return null;
	}
	/**
	 * 
	 * @param oCtx
	 * @param oWrap
	 * @param oWrapList2
	 * @param priceEntity
	 * @param oPLHStructList
	 */
	public boolean addOAttrForCompare(YFSContext oCtx, YPMPricelistAttributeLineWrapper oWrap, List <YPMPricelistAttributeLineWrapper> oWrapList2, IYPMPriceableEntity priceEntity, List <PricelistLineHeaderStruct> oPLHStructList) {
		//for comparison
		Iterator <YPMPricelistAttributeLineWrapper> oWrap2Iter = oWrapList2.iterator();
		// Compares oWrap with the wrapper held in oWrapList2 and adds exactly one struct to
		// oPLHStructList per call while the slot is occupied. The caller uses the returned boolean
		// to decide whether to replace the held wrapper.
		if(oWrap2Iter.hasNext()){
			YPMPricelistAttributeLineWrapper oWrapper = oWrap2Iter.next();
			PricelistLineHeaderStruct oPLLHStruct1 = null;
			PricelistLineHeaderStruct oPLLHStruct2 = null;
			if (YFCCommon.isVoid(oWrap.getPLLObj().getItem_ID().equalsIgnoreCase(oWrapper.getPLLObj().getItem_ID())) || YFCCommon.isVoid(oWrap.getPLLObj().getUnit_Of_Measure().equalsIgnoreCase(oWrapper.getPLLObj().getUnit_Of_Measure()) )) {
				oPLLHStruct2 = new PricelistLineHeaderStruct (oCtx, oWrap, null, priceEntity);	 																			
				oPLHStructList.add(oPLLHStruct2);
				return true;
			}
			
				PricelistLineAttrComparator oAttrComparator = new PricelistLineAttrComparator();					
				// When the comparator finds the two attribute rows equal and their keys differ,
				// only the cheaper one is kept: the held wrapper if oWrap's list price is greater,
				// otherwise oWrap. For example, prices of 8.0 and 7.5 keep the 7.5 wrapper.
				int  bAttr= oAttrComparator.compare(oWrap.getAttrObj(), oWrapper.getAttrObj());															
				if (bAttr == 0) {													
					if (!YFCCommon.equals(oWrap.getAttrObj().getPricelist_Line_Attr_Key(),oWrapper.getAttrObj().getPricelist_Line_Attr_Key())){
						oPLLHStruct1 = new PricelistLineHeaderStruct (oCtx, oWrap, null, priceEntity);
						oPLLHStruct2 = new PricelistLineHeaderStruct (oCtx, oWrapper, null, priceEntity);
					  										
						if (oWrap.getList_Price()>oWrapper.getList_Price()) {
							oPLHStructList.add(oPLLHStruct2);
						}else{
							oPLHStructList.add(oPLLHStruct1);
						}	
						return true;
					}else{
						oPLLHStruct2 = new PricelistLineHeaderStruct (oCtx, oWrap, null, priceEntity);	 																			
						oPLHStructList.add(oPLLHStruct2);					
						return true;
					}						
				
				}else{
					oPLLHStruct2 = new PricelistLineHeaderStruct (oCtx, oWrap, null, priceEntity);	 																			
					oPLHStructList.add (oPLLHStruct2);
					return true;
				}				
			
		}else{
			// With an empty slot the current wrapper always gets a struct, and false tells the
			// caller to store it in the slot.
			if (oWrapList2.isEmpty()) {
				//for compare with recent object
				PricelistLineHeaderStruct  oPLLHStruct = new PricelistLineHeaderStruct(oCtx, oWrap, null, priceEntity);
				oPLHStructList.add(oPLLHStruct);
			}
		}	
		return false;
	}
	
	private  PricelistLineHeaderStruct findLowestPriceForPriceType (YFSContext oCtx, 
			IYPMPriceableEntity priceEntity, 
			Double aggregatedQuantity, 
			List<YPM_Pricelist_Line> applicablePricelistLines, 
			YPMPricedEntity pricedEntity,
			List <YPM_Pricelist_Header> selectedPLHList,
			PriceListSearch plsearch) {
		
		
		// An empty or null candidate list returns null without creating a search action.
		if (null == applicablePricelistLines || applicablePricelistLines.size() == 0) return null;
		
		PricelistLineHeaderStruct selectedPlLineHdr = null;
		YTimestamp pricingDate = priceEntity.getPricing_Date();	
		// The inheritance map was filled by getPriceListHeaderQuery and maps a parent header to
		// the child headers that inherit from it. Loaded lines carry the parent header because the
		// query used parent headers.
		Map <YPM_Pricelist_Header, List<YPM_Pricelist_Header>> pricelistInheritanceMap = pricedEntity.getPricelistInheritanceMap();
		if (_cat.isVerboseEnabled()) {
			_cat.verbose("Iterating through all applicable pricelist lines");
		}
		
		// Candidate structs are collected in the search action, and execute() makes the final
		// choice among them once every line has been checked.
		PricelistLineStructSearchAction oAction = new PricelistLineStructSearchAction(oCtx, priceEntity, plsearch);
		Iterator<YPM_Pricelist_Line> pricelistLineIter = applicablePricelistLines.iterator();
		while (pricelistLineIter.hasNext()) {
			YPM_Pricelist_Line pricelistLine = pricelistLineIter.next();
			if (_cat.isVerboseEnabled()) {
				if (_cat.isVerboseEnabled()) {
					_cat.verbose("Current pricelist line is " + pricelistLine.getPricelist_Line_Key());
				}
			}
			// Lines outside the aggregated quantity tier or the pricing date window are skipped
			// and never reach the search action.
			if (isApplicablePricelistLine(aggregatedQuantity, pricingDate, pricelistLine)){
				YPM_Pricelist_Header plHdr = pricelistLine.getPricelist_Header();
				// The null header argument leaves the struct to use the line's own header;
				// inherited headers are substituted in findLowestUnitPriceFromInheritedPriceList.
				PricelistLineHeaderStruct currPlLineHdr = new PricelistLineHeaderStruct(oCtx, pricelistLine, null, priceEntity);
				if (pricelistInheritanceMap.containsKey(plHdr)) {
					if (_cat.isVerboseEnabled()) {
						if (_cat.isVerboseEnabled()) {
							_cat.verbose("Pricelist " + plHdr.getPricelist_Header_Key() + " has inherited pricelists");
						}
					}
					List<YPM_Pricelist_Header> childPricelist_list = pricelistInheritanceMap.get(plHdr);
					// For a parent with inheriting children, only the best of the parent and its
					// children is offered to the search action, not every one of them.
					PricelistLineHeaderStruct lowestInheritedPriceStruct = findLowestUnitPriceFromInheritedPriceList (currPlLineHdr, childPricelist_list, selectedPLHList, priceEntity);
					oAction.addPricelistLine (lowestInheritedPriceStruct);
				}else{
					if (_cat.isVerboseEnabled()) {
						if (_cat.isVerboseEnabled()) {
							_cat.verbose("Pricelist " + plHdr.getPricelist_Header_Key() + " has no inherited pricelists");
						}
					}
					oAction.addPricelistLine(currPlLineHdr);
				}					
			}else{
				if (_cat.isVerboseEnabled()) {
					_cat.verbose("Current pricelist line is not applicable");
				}
			}
		}		
		selectedPlLineHdr = oAction.execute(); 
		if (_cat.isVerboseEnabled()) {
			if (_cat.isVerboseEnabled()) {
				_cat.verbose("SelectedPlLineHdr is " + selectedPlLineHdr);
			}
		}
		return selectedPlLineHdr;
	}
	
	private  PricelistLineHeaderStruct findLowestUnitPriceFromInheritedPriceList (PricelistLineHeaderStruct  parentStruct,
			List<YPM_Pricelist_Header> inheritedPL_List, 
			List <YPM_Pricelist_Header> selectedPLHList,
			IYPMPriceableEntity priceEntity) {
		
		// Chooses, for one parent line, the struct with the smallest compareTo order among the
		// parent and each child header that inherits from it.
		if (_cat.isVerboseEnabled()) {
			_cat.verbose("Finding inherited pricelist which can result in lowest unit price");
			if (_cat.isVerboseEnabled()) {
				_cat.verbose("Parent pricelist & line info: " + parentStruct.toString());
			}
		}
		
		// A null or empty child list returns the parent unchanged.
		if (null == inheritedPL_List || inheritedPL_List.size() == 0) return parentStruct;
		
		YPM_Pricelist_Line plLine = parentStruct.getPricelist_Line();
		PricelistLineHeaderStruct selectedStruct = null;
		// The parent is a candidate only when its own header was among the selected headers. When
		// only child lists were selected, the parent price is never chosen, and the first child is
		// taken as the starting point.
		if (selectedPLHList.contains(plLine.getPricelist_Header())) {
			selectedStruct = parentStruct;
		}
		
		Iterator<YPM_Pricelist_Header> childPLListIter = inheritedPL_List.iterator();
		while (childPLListIter.hasNext()) {
			YPM_Pricelist_Header plHdr = childPLListIter.next();
			// Each child candidate reuses the parent's line with the child header, so the price
			// difference comes from how the struct derives a price for that header.
			PricelistLineHeaderStruct currStruct = new PricelistLineHeaderStruct(parentStruct.getContext(), plLine, plHdr, priceEntity);
			if (_cat.isVerboseEnabled()) {
				if (_cat.isVerboseEnabled()) {
					_cat.verbose("Inherited pricelist & line info: " + currStruct.toString());
				}
			}
			// Replacement happens only when the held struct compares greater, so the earlier
			// candidate wins a tie.
			if (selectedStruct == null || selectedStruct.compareTo (currStruct) >  0) {
				selectedStruct = currStruct;
			}
		}
		if (_cat.isVerboseEnabled()) {
			if (_cat.isVerboseEnabled()) {
				_cat.verbose("Selected pricelist & line info: " + selectedStruct.toString());
			}
		}

		return selectedStruct;
	}
	
	private boolean isApplicablePricelistLine (Double itemQty, YTimestamp pricingDate, YPM_Pricelist_Line plLine) {
		
		boolean valid = true;
		
		Double frmQty = plLine.getFrom_Quantity();
		Double toQty = plLine.getTo_Quantity();	
		YTimestamp startDate = plLine.getStart_Date_Active();
		YTimestamp endDate = plLine.getEnd_Date_Active();
		
		// A line applies when quantity lies in [From, To) and the pricing date lies in [Start,
		// End], both date ends inclusive; null bounds are open. For From 10 and To 50, quantities
		// 10 and 49.5 apply but 50 does not. A null quantity never applies, and pricingDate must
		// be non-null whenever the line has a start or end date.
		if (((null != itemQty) && 
				((null == frmQty || (itemQty >= frmQty)) 
				&& ((null == toQty) || (itemQty < toQty))))
				&& ((null == startDate) || (!pricingDate.before(startDate)))	
				&& ((null == endDate) || (!pricingDate.after(endDate)))) {
			valid = true;
		}else{
			valid = false;
		}		
		return valid;
	}
	
	/**
	 * Filled by getPriceListLineListForItemAttr through addPLListWrapper. Nothing in this class
	 * removes entries, so wrappers accumulate across calls on the same PricingEngine instance.
	 */
	private List<YPMPricelistAttributeLineWrapper> pLListWrapper = new ArrayList<YPMPricelistAttributeLineWrapper>();
	public List<YPMPricelistAttributeLineWrapper> getPLListWrapper() {
		return pLListWrapper;
	}
	public void addPLListWrapper(YPMPricelistAttributeLineWrapper oWrap) {
		pLListWrapper.add(oWrap);
	}
	/**
	 * 
	 * @param ctx
	 * @param priceEntity
	 * @param plHdrList
	 * @param state
	 * @return
	 */
	protected List<YPM_Pricelist_Line> getPriceListLineList (YFSContext ctx, IYPMPriceableEntity priceEntity, List<YPM_Pricelist_Header> plHdrList, YPMPricedEntity state) {
		// The sets are filled as side effects of the two query builders below and are what the
		// Cassandra path reads instead of the SQL query.
		Set<YPM_Pricelist_Header> hdrSet = new HashSet<YPM_Pricelist_Header>();
		Set<ItemUOMStruct> itemSet = new HashSet<ItemUOMStruct>();  

		// The header query runs first because it also fills the inheritance map and hdrSet on
		// which later steps depend. It returns null only for an empty header list.
		PLTQueryBuilder hdrKeyQuery = getPriceListHeaderQuery(ctx, priceEntity, plHdrList, state, hdrSet);
		PLTQueryBuilder whereClause = getPricelistLineWhereClause (ctx, priceEntity);
		
		if (!priceEntity.useItemAttrPricing()) {
			PLTQueryBuilder itemQuery = getPriceableItemQuery(ctx, priceEntity, state, itemSet);
			// A null item query means no line needed repricing; calculatePrice then ends early
			// because the returned list is null.
			if (null == itemQuery) {
				return null;
			}
			String orderByClause = getOrderByClause ();
			PLTQueryBuilder    finalQuery;
			YPM_Pricelist_LineDBHome plLineDBHome = YPM_Pricelist_LineDBHome.getInstance();
			if (YFCObject.isVoid(hdrKeyQuery)) {
				// Without a header filter, the lines are restricted only by the where clause and
				// the item conditions.
				finalQuery = whereClause.appendAND().appendQueryBuilder(itemQuery).appendOrderBy(orderByClause);
			}else{
				finalQuery = whereClause.appendAND().appendQueryBuilder(hdrKeyQuery).appendAND().appendQueryBuilder(itemQuery).appendOrderBy(orderByClause);
			}
			List<YPM_Pricelist_Line> pricelistLineList = null;
			// The Cassandra path reads by header set, item set and pricing date, and ignores
			// finalQuery and its ordering.
			if(YPMUtils.isPricelistOnCassandraEnabled()){
				if (_cat.isVerboseEnabled()) {
					_cat.verbose("hdrSet size " + hdrSet.size());
				}
				pricelistLineList = YPM_Pricelist_LineCustomDBHome.getInstance().getPricelistLines(ctx, hdrSet, itemSet, priceEntity.getPricing_Date());
			}else{
				// Integer.MAX_VALUE is passed as the record limit so every matching line is read.
				pricelistLineList = plLineDBHome.listWithWhere(ctx,finalQuery,Integer.MAX_VALUE);
			}
			setPricingHeaderObject(ctx, pricelistLineList, plHdrList, priceEntity);
			return pricelistLineList;
		}else{
			//Get Attributes related for all the PLLs and save it in a Wrapper
			return getPriceListLineListForItemAttr (ctx, priceEntity, hdrKeyQuery, whereClause, itemSet, state, plHdrList, hdrSet);
			
			
	   }	
		
	}
	/**
	 * 
	 * @param ctx
	 * @param priceEntity
	 * @param hdrKeyQuery
	 * @param whereClause
	 * @param itemSet
	 * @param state
	 * @param plHdrList
	 * @param hdrSet the headers whose lines are read, as getPriceListHeaderQuery filled it
	 * @return
	 */
	private  List<YPM_Pricelist_Line> getPriceListLineListForItemAttr(YFSContext ctx, IYPMPriceableEntity priceEntity, PLTQueryBuilder hdrKeyQuery, PLTQueryBuilder whereClause, Set<ItemUOMStruct> itemSet, YPMPricedEntity state, List<YPM_Pricelist_Header> plHdrList, Set<YPM_Pricelist_Header> hdrSet) {

		// Builds the line query from the aggregated per-item conditions and a separate attribute
		// query. It then loads the lines and, for those with attribute rows matching the line's
		// attributes, wraps each row.
		PLTQueryBuilder  finalQuery;
		List <YPM_Pricelist_Line_Attr> oPLALst = null;
		YPM_Pricelist_Line_Attr oPLAObj = null;
		YPM_Pricelist_LineDBHome oPLLDBHome = YPM_Pricelist_LineDBHome.getInstance();
	    YPM_Pricelist_Line_AttrDBHome oPLLADBHome = YPM_Pricelist_Line_AttrDBHome.getInstance();
		PLTQueryBuilder queryPLL = new PLTQueryBuilder(oPLLDBHome, false);
		PLTQueryBuilder queryPLLA = new PLTQueryBuilder(oPLLADBHome, true);
		Map <String, PLTQueryBuilder> mSkuStruct = null;
		
		mSkuStruct = getPriceableItemQueryForAttr (ctx, priceEntity, state, itemSet);		
		String orderByClause = getOrderByClause ();
		YPM_Pricelist_LineDBHome plLineDBHome = YPM_Pricelist_LineDBHome.getInstance();		
		
	
		// Each builder in mSkuStruct targets either the line table or the attribute table; the DB
		// home it reports decides which combined query it joins, and builders of the same kind are
		// ORed together.
		if(null != mSkuStruct && mSkuStruct.size() > 0)	{		
			
				boolean firstEntryPLLA = true;
				boolean firstEntryPLL = true;
				for (PLTQueryBuilder oQryBldr: mSkuStruct.values()) {
					YFCEntityDBHome dbHome = oQryBldr.getDBHomeForColumn("");
					if (dbHome instanceof YPM_Pricelist_LineDBHome) {
						if (!firstEntryPLL) {
							if (!YFCCommon.isVoid(oQryBldr)){
								queryPLL.appendOR();
							}			
						}
						queryPLL.appendQueryBuilder(oQryBldr);
						firstEntryPLL = false;
					}else{
						if (!firstEntryPLLA) {
							if (!YFCCommon.isVoid(oQryBldr)){
								queryPLLA.appendOR();
							}			
						}
						queryPLLA.appendQueryBuilder(oQryBldr);	
						firstEntryPLLA = false;
					}
				}			
		}
			
		// When no per-item line condition was built, for example because no line was aggregated,
		// the lines are restricted only by the where clause and, if present, the header filter.
		if (YFCObject.isVoid(hdrKeyQuery)) {
			if (queryPLL.hasQueryAdded()) {
				finalQuery = whereClause.appendAND().appendQueryBuilder(queryPLL).appendOrderBy(orderByClause);
			}else{
				finalQuery =whereClause.appendOrderBy(orderByClause);
			}
		}else if (queryPLL.hasQueryAdded()) {
				finalQuery = whereClause.appendAND().appendQueryBuilder(hdrKeyQuery).appendAND().appendQueryBuilder(queryPLL).appendOrderBy(orderByClause);
		}else{
			finalQuery = whereClause.appendAND().appendQueryBuilder(hdrKeyQuery).appendOrderBy(orderByClause);
		}
		List<YPM_Pricelist_Line> pricelistLineList = null;
		if(YPMUtils.isPricelistOnCassandraEnabled()){
			if (_cat.isVerboseEnabled()) {
				_cat.verbose("hdrSet size " + hdrSet.size());
			}
			pricelistLineList = YPM_Pricelist_LineCustomDBHome.getInstance().getPricelistLines(ctx, hdrSet, itemSet, priceEntity.getPricing_Date());
		}else{
			pricelistLineList = plLineDBHome.listWithWhere(ctx,finalQuery,Integer.MAX_VALUE);
		}
		// The keys of the loaded lines restrict the attribute query, so attribute rows are only
		// read for lines that were actually returned.
		String[] arr = new String[pricelistLineList.size()];		
		Iterator<YPM_Pricelist_Line> oPLIter = pricelistLineList.iterator();
		String sPLLKey = null;
		Set <String>setPLLKey = new  HashSet<String>();
		while (oPLIter.hasNext()) {					
			YPM_Pricelist_Line oPLL = oPLIter.next();
			sPLLKey = oPLL.getPricelist_Line_Key();									
			setPLLKey.add(sPLLKey);			
		}	
		
		
		// Attribute rows are read only when some line had attributes and at least one line was
		// loaded; otherwise oPLALst stays null and no wrapper is made.
		if (queryPLLA.hasQueryAdded()) {
			if (setPLLKey.size()>0 ) {
				queryPLLA.appendAND();		 			
		 		queryPLLA.appendStringForIN("PRICELIST_LINE_KEY" , setPLLKey.toArray(arr));
		 		oPLALst = oPLLADBHome.listWithWhere(ctx, queryPLLA, Integer.MAX_VALUE);
		 	}
			
			//create a wrapper for each attribute line
			if (!YFCCommon.isVoid(oPLALst)) {
				oPLIter = pricelistLineList.iterator();
				Iterator <YPM_Pricelist_Line_Attr> oPLAIter = oPLALst.iterator(); 
				 while (oPLAIter.hasNext()) {
					 oPLAObj =  oPLAIter.next();	
					 // These wrappers carry the attribute row's list price but are only stored in
					 // pLListWrapper. The returned list holds plain lines, and
					 // getPricelistLineGrouping builds its own wrappers from each line's attribute
					 // list.
					 YPMPricelistAttributeLineWrapper wrapperPLL = new YPMPricelistAttributeLineWrapper(oPLAObj.getPricelist_Line(), oPLAObj);
					 wrapperPLL.setList_Price(oPLAObj.getList_Price());
					 addPLListWrapper(wrapperPLL);	 					
				 }
			}						
		}
					
		if (_cat.isVerboseEnabled()) {
			_cat.verbose ("Returned Pricelist lines:");
			Iterator <YPM_Pricelist_Line> oPLIt = pricelistLineList.iterator();
			while (oPLIt.hasNext()) {
				
				YPM_Pricelist_Line pll = oPLIt.next();
				_cat.verbose("PricelistKey:" + pll.getPricelist_Line_Key());
				
			}
			Iterator<YPMPricelistAttributeLineWrapper> oWrapIt = pLListWrapper.iterator();
			while (oWrapIt.hasNext()) {				
				YPMPricelistAttributeLineWrapper plaw = oWrapIt.next();
				_cat.verbose("AttributeLineKey:" + plaw.getAttributeKey());				
			}
		}

		// Headers are attached only after both the line and attribute reads, so the attribute step
		// sees lines as loaded.
		setPricingHeaderObject(ctx, pricelistLineList, plHdrList, priceEntity);
	
		
		return pricelistLineList;		
			
	}


	private void setPricingHeaderObject(YFSContext oCtx, List<YPM_Pricelist_Line> pricelistLineList, List<YPM_Pricelist_Header> plHdrList, IYPMPriceableEntity priceEntity) {
		// Attaches header objects to lines only when header caching is on for the pricing date.
		// Lines are grouped by header key and each group gets the matching header from plHdrList.
		// Lines whose header key matches no header in the list keep the header they had.
		if(YPMFactory.getInstance().getCache(oCtx).isPriceListHeaderCachingEnabled(oCtx, priceEntity.getPricing_Date()))
		{
			HashMap<String, List<YPM_Pricelist_Line>> priceListLineMap = new HashMap<String, List<YPM_Pricelist_Line>>();
			for(YPM_Pricelist_Line pricelistline : pricelistLineList)
			{
				List<YPM_Pricelist_Line> listLineByPriceListHeaderKey = priceListLineMap.get(pricelistline.getPricelist_Header_Key());
				if(listLineByPriceListHeaderKey==null)
				{
					listLineByPriceListHeaderKey = new ArrayList<YPM_Pricelist_Line>();
					priceListLineMap.put(pricelistline.getPricelist_Header_Key(), listLineByPriceListHeaderKey);
				}
				listLineByPriceListHeaderKey.add(pricelistline);
			}

			for(YPM_Pricelist_Header pricelistHeader : plHdrList)
			{
				if(priceListLineMap.containsKey(pricelistHeader.getPricelist_Header_Key()))
					setPriceListHeadersOnLines(pricelistHeader, priceListLineMap.get(pricelistHeader.getPricelist_Header_Key()));
			}
		}
	}

	private void setPriceListHeadersOnLines(YPM_Pricelist_Header pricelistHeader, List<YPM_Pricelist_Line> pricelistline) {
		for(YPM_Pricelist_Line attr : pricelistline)
			attr.setPricelist_Header(pricelistHeader);
	}

	/**
	 * 
	 * @return
	 */
	protected String getOrderByClause () {
		// Orders SQL results by item and UOM; the Cassandra path does not use it.
		return "ITEM_ID,UOM";
	}

	/**
	 * 
	 * @param ctx
	 * @param priceEntity
	 * @return
	 */
	protected PLTQueryBuilder getPricelistLineWhereClause (YFSContext ctx, IYPMPriceableEntity priceEntity) {
		
		// Supplies the enterprise and pricing date conditions that every SQL line query starts
		// from.
		return YPM_Pricelist_LineCustomDBHome.getInstance().getLineWhereClause(ctx, priceEntity.getEnterprise_Code(), priceEntity.getPricing_Date());
		
	}
	


	private  PLTQueryBuilder getPriceableItemQuery(YFSContext oCtx, IYPMPriceableEntity priceEntity, YPMPricedEntity state, Set<ItemUOMStruct> itemSet) {
		
		// Builds "((item = X AND uom = Y) OR ...)" with one term per distinct item and UOM, and
		// records quantities in the aggregated map as it goes. An empty or null line list returns
		// null before the map is touched.
		List<IYPMPriceableEntityLine> lineItems = priceEntity.getPricingLineList();
		if (null == lineItems || lineItems.size() == 0)	return null;
		
		boolean qtyAggregationEnabled = priceEntity.aggregateLineQuantityEnabled();
		
		YPM_Pricelist_LineDBHome plLineDBHome = YPM_Pricelist_LineDBHome.getInstance();
		PLTQueryBuilder query = new PLTQueryBuilder(plLineDBHome, false);
		
		String itemIdColumnName = plLineDBHome.getColumnName("ItemID");
		String uomColumnName = plLineDBHome.getColumnName("UnitOfMeasure");

		Map<ItemUOMStruct, String> itemCheckMap = new HashMap<ItemUOMStruct, String>();
		Map <AggregatedQuantityMapKey, AggregatedQuantityMapValue> aggQtyMap = state.getAggregatedQuantityMap();
		boolean firstEntry = true;		
		query.appendOpenParenthesis();									
		for (int i=0; i < lineItems.size(); i++) {
			
			IYPMPriceableEntityLine lineItem = lineItems.get (i);
			//multiple price types feature
			if(lineItem.isPriceLocked() && !YPMUtils.areMultiplePriceTypesEnabled(oCtx, priceEntity.getEnterprise_Code()))
			{
				continue;
			}
			// Only lines marked for repricing take part, unless the entity asks for all lines to
			// be repriced.
			if (lineItem.repriceLine() || priceEntity.repriceAllLines()){
				ItemUOMStruct sku_uom = new ItemUOMStruct (lineItem.getItem_Id(), lineItem.getUom());
				Double lineQty = lineItem.getQuantity ();
				AggregatedQuantityMapKey aggQtyMapKey = null;
				AggregatedQuantityMapValue aggQtyMapValue = null;
				
				if (qtyAggregationEnabled && !lineItem.isLinePriceForInformationOnly()) {
					aggQtyMapKey = new AggregatedQuantityMapKey(sku_uom, null);
					
					if (aggQtyMap.containsKey(aggQtyMapKey)) {
						aggQtyMapValue = aggQtyMap.get(aggQtyMapKey);
						Double previousTotal = aggQtyMapValue.getAggregatedQuantity();
						Double newTotal = previousTotal + lineQty;
						aggQtyMapValue.setAggregatedQuantity(newTotal);
						aggQtyMapValue.addToSiblingList(i);
					}else{					
						aggQtyMapValue = new AggregatedQuantityMapValue();
						aggQtyMapValue.addToSiblingList (i);
						aggQtyMapValue.setAggregatedQuantity(lineQty);
						aggQtyMap.put(aggQtyMapKey, aggQtyMapValue);
					}
				}else{					
					aggQtyMapKey = new AggregatedQuantityMapKey(sku_uom, Integer.valueOf(i));
					aggQtyMapValue = new AggregatedQuantityMapValue();
					aggQtyMapValue.setAggregatedQuantity(lineQty);
					aggQtyMap.put(aggQtyMapKey, aggQtyMapValue);
				}
	
				// The map only serves to add each item and UOM once to the query, however many
				// lines share it.
				if (!itemCheckMap.containsKey(sku_uom)) {
					itemCheckMap.put(sku_uom, null);
					if (!firstEntry) {
						query.appendOR();
					}	
					query.appendOpenParenthesis();
					query.appendString(itemIdColumnName, "=", lineItem.getItem_Id());
					query.appendAND();
					// A void UOM is compared against a single space rather than left empty.
					query.appendString(uomColumnName, "=", YFCObject.isVoid(lineItem.getUom()) ? " ": lineItem.getUom());
					query.appendCloseParenthesis();
					firstEntry = false;					
				}
			}
		}		
		query.appendCloseParenthesis();
		state.setAggregatedQuantityMap (aggQtyMap);		
		// Returns null when the aggregated map is empty, meaning no line qualified; otherwise the
		// distinct items feed itemSet for the Cassandra path.
		if (aggQtyMap.size() == 0) {
			query = null;
		}else{
			itemSet.addAll(itemCheckMap.keySet());
		}
		return query;
	}

	
	private Map<String, PLTQueryBuilder> getPriceableItemQueryForAttr(YFSContext oCtx, IYPMPriceableEntity priceEntity, YPMPricedEntity state, Set<ItemUOMStruct> itemSet) {
		
		
		// Works like getPriceableItemQuery, but returns separate builders keyed by the
		// ItemUOMStruct key string: line-table conditions for aggregated plain lines, and
		// attribute-table conditions for lines that carry attributes.
		List<IYPMPriceableEntityLine> lineItems = priceEntity.getPricingLineList();
		if (null == lineItems || lineItems.size() == 0)	return null;
		YPM_Pricelist_LineDBHome plLineDBHome = YPM_Pricelist_LineDBHome.getInstance();
		String itemIdColumnName = plLineDBHome.getColumnName("ItemID");		
		String uomColumnName = plLineDBHome.getColumnName("UnitOfMeasure");		
		boolean qtyAggregationEnabled = priceEntity.aggregateLineQuantityEnabled();
		
		YPM_Pricelist_Line_AttrDBHome oPLLADBHome = YPM_Pricelist_Line_AttrDBHome.getInstance();
		Map<String, PLTQueryBuilder> mSkuStruct = new HashMap<String, PLTQueryBuilder>();
		
		Map <AggregatedQuantityMapKey, AggregatedQuantityMapValue> aggQtyMap = state.getAggregatedQuantityMap();
		
		for (int i=0; i < lineItems.size(); i++) {
			
			IYPMPriceableEntityLine lineItem = lineItems.get (i);
			//multiple price types feature
			if(lineItem.isPriceLocked() && !YPMUtils.areMultiplePriceTypesEnabled(oCtx, priceEntity.getEnterprise_Code()))
			{
				continue;
			}
			
			if (lineItem.repriceLine() || priceEntity.repriceAllLines()){ //no need to check items in order line, we need not refetch the price for other lines
				ItemUOMStruct sku_uom = new ItemUOMStruct (lineItem.getItem_Id(), lineItem.getUom());
				// Plain keys go into itemSet only for lines without attributes; lines with
				// attributes add the flagged key below instead.
				if (YFCCommon.isVoid(lineItem.getPriceableLineItemAttribute())) {
					itemSet.add(sku_uom);
				}
				Double lineQty = lineItem.getQuantity ();
				AggregatedQuantityMapKey aggQtyMapKey = null;
				AggregatedQuantityMapValue aggQtyMapValue = null;
				
				if (qtyAggregationEnabled && !lineItem.isLinePriceForInformationOnly()) {
					aggQtyMapKey = new AggregatedQuantityMapKey(sku_uom, null);
					if (aggQtyMap.containsKey(aggQtyMapKey)) {
						aggQtyMapValue = aggQtyMap.get(aggQtyMapKey);
						Double previousTotal = aggQtyMapValue.getAggregatedQuantity();
						Double newTotal = previousTotal + lineQty;
						aggQtyMapValue.setAggregatedQuantity(newTotal);
						aggQtyMapValue.addToSiblingList(i);
					}else{					
						aggQtyMapValue = new AggregatedQuantityMapValue();
						aggQtyMapValue.addToSiblingList (i);
						aggQtyMapValue.setAggregatedQuantity(lineQty);
						aggQtyMap.put(aggQtyMapKey, aggQtyMapValue);
					}					
					// Only aggregated lines get a line-table condition here; a non-aggregated line
					// only adds its own indexed entry to the quantity map.
					PLTQueryBuilder queryPLL = new PLTQueryBuilder(plLineDBHome, false);
					queryPLL.appendString(itemIdColumnName, "=", lineItem.getItem_Id());
					queryPLL.appendAND();
					queryPLL.appendString(uomColumnName, "=", YFCObject.isVoid(lineItem.getUom()) ? " ": lineItem.getUom());					
					mSkuStruct.put(sku_uom.getKey(), queryPLL);					
				}else{					
					aggQtyMapKey = new AggregatedQuantityMapKey(sku_uom, Integer.valueOf(i));
					aggQtyMapValue = new AggregatedQuantityMapValue();
					aggQtyMapValue.setAggregatedQuantity (lineQty);
					aggQtyMap.put(aggQtyMapKey, aggQtyMapValue);
				}
				//now for item attributes; the attribute conditions are combined as (a) or (b) or (c)
				if (!YFCCommon.isVoid(lineItem.getPriceableLineItemAttribute())) {					
					
					// The key is built with true, like the grouping key for lines flagged "Y", so
					// findUnitPrices finds the attribute-priced group for this entry.
					ItemUOMStruct attr_sku_uom = new ItemUOMStruct(lineItem.getItem_Id(), lineItem.getUom(), true);			
					itemSet.add(attr_sku_uom);
					PLTQueryBuilder queryPLLA = new PLTQueryBuilder(oPLLADBHome, false);				
					addSkuAttrsToPriceableItemQuery (lineItem.getPriceableLineItemAttribute(), oPLLADBHome, queryPLLA);				
					if (queryPLLA.hasQueryAdded()) {															
						if (!mSkuStruct.containsKey(attr_sku_uom.getKey())) {	
							mSkuStruct.put(attr_sku_uom.getKey(), queryPLLA);
						}else{						
							// A second line with the same item and UOM but different attribute
							// values has its conditions ORed into the builder already stored under
							// that key.
							mSkuStruct.get(attr_sku_uom.getKey()).appendOR().appendQueryBuilder(queryPLLA);						
							
						}		
						// The attribute object is part of this aggregated key, so lines of the
						// same item and UOM with different attribute values keep separate totals
						// and sibling lists.
						aggQtyMapKey = new AggregatedQuantityMapKey(attr_sku_uom, null, lineItem.getPriceableLineItemAttribute());
						if (aggQtyMap.containsKey(aggQtyMapKey)) {
							aggQtyMapValue = aggQtyMap.get(aggQtyMapKey);
							Double previousTotal = aggQtyMapValue.getAggregatedQuantity();
							Double newTotal = previousTotal + lineQty;
							aggQtyMapValue.setAggregatedQuantity(newTotal);
							aggQtyMapValue.addToSiblingList(i);
						}else{					
							aggQtyMapValue = new AggregatedQuantityMapValue();
							aggQtyMapValue.addToSiblingList (i);
							aggQtyMapValue.setAggregatedQuantity(lineQty);
							aggQtyMap.put(aggQtyMapKey, aggQtyMapValue);
						}
					}
							
				}
			}
		}		
		
		state.setAggregatedQuantityMap(aggQtyMap);
		// A null return, when the quantity map is empty, leaves getPriceListLineListForItemAttr
		// with no per-item conditions.
		if (aggQtyMap.size() == 0) {
			return null;
		}else{			
			return mSkuStruct;
		}
	}
	
	private void addSkuAttrsToPriceableItemQuery (IYPMPriceableEntityLineItemAttribute eLineItemAttrs, YPM_Pricelist_Line_AttrDBHome oPLLADBHome, PLTQueryBuilder queryPLLA) {
		// Each non-null attribute adds one condition and all are joined with OR. Ranges become
		// "min <= value AND max > value". For DecimalAttr1 2.5 and RangeAttr1 15, this builds
		// "DecimalAttr1 = 2.5 OR MinAttr1 <= 15 AND MaxAttr1 > 15". With no attribute set, the
		// builder stays empty and the caller skips it.
		boolean firstEntry = true;
	
		if (eLineItemAttrs.getDecimalAttr1() !=null) {
			queryPLLA.appendDouble(oPLLADBHome.getColumnName("DecimalAttr1"), "=", eLineItemAttrs.getDecimalAttr1());
			firstEntry = false;
		}
		
		if (eLineItemAttrs.getDecimalAttr2() !=null) {
			if (!firstEntry) {
				queryPLLA.appendOR();
			}
			queryPLLA.appendDouble(oPLLADBHome.getColumnName("DecimalAttr2"), "=", eLineItemAttrs.getDecimalAttr2());
			firstEntry = false;
		}
		
		if (eLineItemAttrs.getDecimalAttr3() !=null) {
			if (!firstEntry) {
				queryPLLA.appendOR();
			}
			queryPLLA.appendDouble(oPLLADBHome.getColumnName("DecimalAttr3"), "=", eLineItemAttrs.getDecimalAttr3());
			firstEntry = false;
		}
		
		if (eLineItemAttrs.getDecimalAttr4() !=null) {
			if (!firstEntry) {
				queryPLLA.appendOR();
			}
			queryPLLA.appendDouble(oPLLADBHome.getColumnName("DecimalAttr4"), "=", eLineItemAttrs.getDecimalAttr4());
			firstEntry = false;
		}
		
		if (eLineItemAttrs.getDecimalAttr5() !=null) {
			if (!firstEntry) {
				queryPLLA.appendOR();
			}
			queryPLLA.appendDouble(oPLLADBHome.getColumnName("DecimalAttr5"), "=", eLineItemAttrs.getDecimalAttr5());
			firstEntry = false;
		}
		
		if (eLineItemAttrs.getStringAttr1() !=null) {
			if (!firstEntry) {
				queryPLLA.appendOR();
			}
			queryPLLA.appendString(oPLLADBHome.getColumnName("StringAttr1"), "=", eLineItemAttrs.getStringAttr1());
			firstEntry = false;
		}
		
		if (eLineItemAttrs.getStringAttr2() !=null) {
			if (!firstEntry) {
				queryPLLA.appendOR();
			}
			queryPLLA.appendString(oPLLADBHome.getColumnName("StringAttr2"), "=", eLineItemAttrs.getStringAttr2());
			firstEntry = false;
		}
		
		if (eLineItemAttrs.getStringAttr3() !=null) {
			if (!firstEntry) {
				queryPLLA.appendOR();
			}
			queryPLLA.appendString(oPLLADBHome.getColumnName("StringAttr3"), "=", eLineItemAttrs.getStringAttr3());
			firstEntry = false;
		}
		
		if (eLineItemAttrs.getStringAttr4() !=null) {
			if (!firstEntry) {
				queryPLLA.appendOR();
			}
			queryPLLA.appendString(oPLLADBHome.getColumnName("StringAttr4"), "=", eLineItemAttrs.getStringAttr4());
			firstEntry = false;
		}
		
		if (eLineItemAttrs.getStringAttr5() !=null) {
			if (!firstEntry) {
				queryPLLA.appendOR();
			}
			queryPLLA.appendString(oPLLADBHome.getColumnName("StringAttr5"), "=", eLineItemAttrs.getStringAttr5());
			firstEntry = false;
		}
		
		if (eLineItemAttrs.getRangeAttr1() !=null) {
			if (!firstEntry) {
				queryPLLA.appendOR();
			}
			queryPLLA.appendDouble(oPLLADBHome.getColumnName("MinAttr1"), "<=", eLineItemAttrs.getRangeAttr1());
			queryPLLA.appendAND();
			queryPLLA.appendDouble(oPLLADBHome.getColumnName("MaxAttr1"), ">", eLineItemAttrs.getRangeAttr1());
			firstEntry = false;
		}
		
		if (eLineItemAttrs.getRangeAttr2() !=null) {
			if (!firstEntry) {
				queryPLLA.appendOR();
			}
			queryPLLA.appendDouble(oPLLADBHome.getColumnName("MinAttr2"), "<=", eLineItemAttrs.getRangeAttr2());
			queryPLLA.appendAND();
			queryPLLA.appendDouble(oPLLADBHome.getColumnName("MaxAttr2"), ">", eLineItemAttrs.getRangeAttr2());
			firstEntry = false;
		}
		
		if (eLineItemAttrs.getRangeAttr3() !=null) {
			if (!firstEntry) {
				queryPLLA.appendOR();
			}
			queryPLLA.appendDouble(oPLLADBHome.getColumnName("MinAttr3"), "<=", eLineItemAttrs.getRangeAttr3());
			queryPLLA.appendAND();
			queryPLLA.appendDouble(oPLLADBHome.getColumnName("MaxAttr3"), ">", eLineItemAttrs.getRangeAttr3());
			firstEntry = false;
		}
		
		if (eLineItemAttrs.getRangeAttr4() !=null) {
			if (!firstEntry) {
				queryPLLA.appendOR();
			}
			queryPLLA.appendDouble(oPLLADBHome.getColumnName("MinAttr4"), "<=", eLineItemAttrs.getRangeAttr4());
			queryPLLA.appendAND();
			queryPLLA.appendDouble(oPLLADBHome.getColumnName("MaxAttr4"), ">", eLineItemAttrs.getRangeAttr4());
			firstEntry = false;
		}
		
		if (eLineItemAttrs.getRangeAttr5() !=null) {
			if (!firstEntry) {
				queryPLLA.appendOR();
			}
			queryPLLA.appendDouble(oPLLADBHome.getColumnName("MinAttr5"), "<=", eLineItemAttrs.getRangeAttr5());
			queryPLLA.appendAND();
			queryPLLA.appendDouble(oPLLADBHome.getColumnName("MaxAttr5"), ">", eLineItemAttrs.getRangeAttr5());
			firstEntry = false;
		}

	}
	
	private  PLTQueryBuilder getPriceListHeaderQuery (YFSContext ctx, IYPMPriceableEntity priceEntity, List <YPM_Pricelist_Header> plHdrList, 
																					YPMPricedEntity state, Set <YPM_Pricelist_Header> hdrSet) {
		// Builds the header filter and the inheritance map. A child price list is replaced by its
		// parent for the query and recorded under that parent. Headers C1 and C2 inheriting from P
		// plus a standalone S give a query over {P, S} and the map entry P -> [C1, C2].
		boolean isHeaderAddedInQuery = false;		
		if (_cat.isVerboseEnabled()) {
			_cat.verbose("Constructing pricelist inheritance map");
		}
		
		Map <YPM_Pricelist_Header, List<YPM_Pricelist_Header>> inheritanceMap = state.getPricelistInheritanceMap();
		
		// The check comes after the map is read, so an empty list returns null without writing the
		// map back.
		if  (null == plHdrList || plHdrList.size() == 0) {
			return null;
		}
		Map<YPM_Pricelist_Header, String> headerlist = new HashMap<YPM_Pricelist_Header, String>(); 
		Iterator<YPM_Pricelist_Header> plHdrListIter = plHdrList.iterator();
		while (plHdrListIter.hasNext()) {
			
			YPM_Pricelist_Header plHdr = plHdrListIter.next();			
			
			YPM_Pricelist_Header currentPLHdr = plHdr;
			if (_cat.isVerboseEnabled()) {
				if (_cat.isVerboseEnabled()) {
					_cat.verbose("Evaluating pricelist header " + plHdr.getPricelist_Header_Key());
				}
			}
			
			if (plHdr.isChildPricelist()){
				currentPLHdr = plHdr.getInherit_From_Pricelist_Header();
				if (_cat.isVerboseEnabled()) {
					_cat.verbose("Price list " + plHdr.getPricelist_Header_Key() + " is inherited pricelist and its parent is " + currentPLHdr.getPricelist_Header_Key());
				}
			
				List<YPM_Pricelist_Header> childPl_list = inheritanceMap.get(currentPLHdr);
				if (null != childPl_list) {
					childPl_list.add(plHdr);
					if (_cat.isVerboseEnabled()) {
						_cat.verbose("Inherited pricelist " + plHdr.getPricelist_Header_Key() + " added to existing list in inheritance map");
					}
				}else{
					childPl_list = new ArrayList<YPM_Pricelist_Header>();
					childPl_list.add(plHdr);
					inheritanceMap.put(currentPLHdr, childPl_list);
					if (_cat.isVerboseEnabled()) {
						_cat.verbose("Inherited pricelist " + plHdr.getPricelist_Header_Key() + " added to new list in inheritance map");
					}
				}				
			}else{
				if (_cat.isVerboseEnabled()) {
					if (_cat.isVerboseEnabled()) {
						_cat.verbose(" Pricelist " + plHdr.getPricelist_Header_Key() + " is not inherited pricelist");
					}
				}
			}
			// Each parent or standalone header enters the query once, however many children point
			// to it.
			if(!headerlist.containsKey(currentPLHdr)) {
				headerlist.put(currentPLHdr, null);
				isHeaderAddedInQuery = true;
			}
		}
		// The map is written back to the priced entity, where findLowestPriceForPriceType reads
		// it.
		state.setPricelistInheritanceMap(inheritanceMap);	
		if (!isHeaderAddedInQuery) {
			return null;
		}
		if(_cat.isVerboseEnabled())
			_cat.verbose("headerlist size "+ headerlist.size());
		// hdrSet receives the same deduplicated headers that the SQL filter uses, so both storage
		// paths read the same price lists.
		hdrSet.addAll(headerlist.keySet());
		if(_cat.isVerboseEnabled())
			_cat.verbose("hdrSet size "+ hdrSet.size());
		return YPM_Pricelist_LineCustomDBHome.getInstance().getPricelistHeaderQuery(ctx,headerlist.keySet());
	}
	
	/**
	 * 
	 * @param oCtx
	 * @param pricedEntity
	 * @param plLineList
	 * @return
	 */
	protected List<YPM_Pricelist_Line> applyPriceListLineListUE (YFSContext oCtx, YPMPricedEntity pricedEntity, List<YPM_Pricelist_Line> plLineList) {
		// Sends the priced entity and its candidate lines to the configured selection user exit
		// and keeps only the lines it returns. Without a user exit, the input list comes back
		// unchanged.
		List <YPM_Pricelist_Line> modifiedList = plLineList;
		YFCDocument userExitDoc = null;
		
		try {
			_cat.beginTimer("applyPriceListLineListUE");
			
			YPMPricelistLineSelectionUE oUserExit = (YPMPricelistLineSelectionUE) oCtx.getUserExit ("ypm.ue.selectPricelistLine.class");
			
			if(YFCObject.isVoid(oUserExit)){
				return plLineList;				
			}else{
				
				userExitDoc = YFCDocument.createDocument();
				// The user exit template is required; without it the YCP0048 error is thrown
				// before the user exit is called.
				YFCDocument templateDoc = YCPTemplateManager.getInstance().getUserExitTemplate(oCtx, "ypm.ue.selectPricelistLine.class");
				if(YFCObject.isVoid(templateDoc)){				
					YFCException yex = new YFCException ("YCP0048");							
					throw yex;
				}
				// The root element comes from the priced entity's XML per the template, and the
				// candidate lines are rendered under PricelistLineListToSelect using the
				// template's PricelistLine element when one exists.
				YFCElement userExitDocElem = pricedEntity.getXML(userExitDoc,templateDoc.getDocumentElement());
				YFCElement pricelistLinesToSelectElem = userExitDocElem.createChild("PricelistLineListToSelect");
				YFCElement pricelistLinesToSelectElemTemplate = templateDoc.getDocumentElement().getChildElement("PricelistLineListToSelect");
				YFCElement pricelistLineTemplate = (pricelistLinesToSelectElemTemplate != null) ? pricelistLinesToSelectElemTemplate.getChildElement("PricelistLine") : null;
				if (plLineList != null) {
					Iterator<YPM_Pricelist_Line> iterator = plLineList.iterator();
					while(iterator.hasNext()){
						pricelistLinesToSelectElem.appendChild(iterator.next().getXML(userExitDoc,pricelistLineTemplate));
					}
				}
				userExitDocElem.appendChild(pricelistLinesToSelectElem);
				userExitDoc.appendChild(userExitDocElem);
		
				if (_cat.isDebugEnabled()) {
					_cat.debug("<<<<<------ selectPricelistLineListUE input : " + userExitDoc.getDocumentElement());
				}

				Document ueOutDoc = oUserExit.selectPricelistLine(oCtx, userExitDoc.getDocument());
				YFCDocument outDoc = YFCDocument.getDocumentFor(ueOutDoc);
				modifiedList = selectedPricelistLineList(oCtx, outDoc, plLineList);
				return modifiedList;
			}
			
		}catch (YFSUserExitException ex) {	
			// User exit failures are rethrown as YFCException tagged with the user exit name, so
			// callers see a single exception type.
			YFCException yex = new YFCException(ex, ex.getMessage ());
			yex.setAttribute ("UserExit", "ypm.ue.selectPricelistLine.class");
			throw yex;
			
		}finally{
			// The timer ends in finally, so it also ends on the early return and when an exception
			// is thrown.
			_cat.endTimer("applyPriceListLineListUE");
		}		
	}
	
	/**
	 * 
	 * @param oCtx
	 * @param ueDoc
	 * @param originalList
	 * @return
	 */
	private List <YPM_Pricelist_Line> selectedPricelistLineList (YFSContext oCtx, YFCDocument ueDoc, List <YPM_Pricelist_Line> originalList) {
		
		// Each child of the output root is read into a fresh line and matched back to a loaded
		// line by equals. Children that match nothing are dropped, the order follows the output,
		// and a repeated child adds the same line twice.
		YFCElement ueElement = ueDoc.getDocumentElement ();
		List <YPM_Pricelist_Line> selectedList = new ArrayList <YPM_Pricelist_Line> ();
		
		for (Iterator<YFCElement> iter = ueElement.getChildren ().iterator (); iter.hasNext();) {
			
			YFCElement childElem = iter.next ();
			YPM_Pricelist_Line plLine = YPM_Pricelist_Line.newInstance(oCtx);
			plLine.basicReadXML(childElem);			
			int nIndex = originalList.indexOf(plLine);
			if (nIndex > -1) {
				selectedList.add(originalList.get(nIndex));
			}
		}
		
		return selectedList;
		
	}
	
	

}
