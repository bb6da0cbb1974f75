/*
 * Abstract base for a priced result that holds state shared across a pricing pass. That state is a
 * pricelist inheritance map, a lazily created aggregated quantity map, pricelist lines grouped by
 * item and UOM, the lowest-price line per time slot, and an order reference. The per-line setters
 * index into the list from the subclass's getPricedLineList and cast each element to
 * YPMPricedItemLineImpl, so that list must hold such objects and the index must be in range. Rule
 * state and the selection of price list headers are left to subclasses.
 */
package com.pelmevel.ypm.business.price;

import com.pelmevel.shared.dbi.YPM_Pricelist_Header;
import com.pelmevel.shared.dbi.YPM_Pricelist_Line;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.ypm.business.cartPricer.apps.PricelistLineHeaderStruct;
import com.pelmevel.ypm.business.cartPricer.apps.TimeSlotStruct;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.price.item.priced.YPMPricedItemLineImpl;
import com.pelmevel.ypm.business.pricingMgr.apps.pmComergent.core.AggregatedQuantityMapKey;
import com.pelmevel.ypm.business.pricingMgr.apps.pmComergent.core.AggregatedQuantityMapValue;
import com.pelmevel.ypm.util.YPMXMLAwareSupport;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class YPMPricedEntity extends YPMXMLAwareSupport {
	
	/**
	 * Starts as an empty HashMap. The setter stores the caller's map by reference, so edits made
	 * through the getter reach that same map.
	 */
	private Map<YPM_Pricelist_Header, List<YPM_Pricelist_Header>>pricelistInheritanceMap = new HashMap<YPM_Pricelist_Header, List<YPM_Pricelist_Header>>();
	
	public void setPricelistInheritanceMap(Map<YPM_Pricelist_Header, List<YPM_Pricelist_Header>> pricelistInheritanceMap){
		this.pricelistInheritanceMap = pricelistInheritanceMap; 
	}
	
	public Map<YPM_Pricelist_Header, List<YPM_Pricelist_Header>> getPricelistInheritanceMap(){
		return this.pricelistInheritanceMap;
	}
	public abstract void setPriceListHeaderListToSelect (List<YPM_Pricelist_Header> priceListHeaderList); 
		

	public abstract List getPricedLineList();
	
	
	/**
	 * This will hold Amount and quantity mapping for different UOM.
	 */
	
	private Map<AggregatedQuantityMapKey ,AggregatedQuantityMapValue > aggQtyMap = null;
	
	/**
	 * Created on first access, so this never returns null. After setAggregatedQuantityMap(null),
	 * the next call creates a new empty map.
	 */
	public Map <AggregatedQuantityMapKey ,AggregatedQuantityMapValue >getAggregatedQuantityMap(){
		if( this.aggQtyMap == null )
			this.aggQtyMap = new HashMap<AggregatedQuantityMapKey ,AggregatedQuantityMapValue >();
		
		return this.aggQtyMap;
	}
	
	public void setAggregatedQuantityMap(Map <AggregatedQuantityMapKey ,AggregatedQuantityMapValue > aggQtyMap){
		this.aggQtyMap = aggQtyMap;
	}
	
	/**
	 * i is a position in getPricedLineList(). An out-of-range index throws
	 * IndexOutOfBoundsException from List.get, and an element of another type throws
	 * ClassCastException.
	 */
	public void setInheritedPricelistHeader(int i, YPM_Pricelist_Header plHdr)
	{
		((YPMPricedItemLineImpl)getPricedLineList().get(i)).setChild_Pricelist_Header(plHdr);  
		
	}
	
	/**
	 * Records the chosen pricelist line on the priced line at position i, under the same index and
	 * type rules as the other per-line setters.
	 */
	public void setPricelistLine(int i, YPM_Pricelist_Line pricelistLine){
		((YPMPricedItemLineImpl)getPricedLineList().get(i)).setSelected_Pricelist_Line(pricelistLine); 
	}
	
	/**
	 * A null unitPrice is stored as given, since the parameter is a boxed Double.
	 */
	public void setUnitPrice(int i, Double unitPrice){
		((YPMPricedItemLineImpl)getPricedLineList().get(i)).setUnit_Price(unitPrice); 
	}
	
	/**
	 * Adds a price for an additional price type to line i, rather than setting its unit price.
	 */
	public void setPriceForPriceType(int i, PricelistLineHeaderStruct pllHeadStruct){
			((YPMPricedItemLineImpl)getPricedLineList().get(i)).setAddnlPriceForPriceType(pllHeadStruct); 		
	}
	
	public abstract YPMRuleEngineState getRuleState();
	
	
	public abstract void setRuleState (YPMRuleEngineState ruleState) ;
	
	/**
	 * Item and UOM to pricelist line lists grouped by a string key
	 */
	Map <ItemUOMStruct ,Map<String,List<YPM_Pricelist_Line>>> groupedPricelistLine = null;

	public void setGroupedPricelistLine(
			Map<ItemUOMStruct, Map<String, List<YPM_Pricelist_Line>>> groupedPricelistLine) {
		this.groupedPricelistLine = groupedPricelistLine;
	}

	/**
	 * Unlike the aggregated quantity map, this returns null until the setter has been called.
	 */
	public Map<ItemUOMStruct, Map<String, List<YPM_Pricelist_Line>>> getGroupedPricelistLine() {
		return groupedPricelistLine;
	}
	/**
	 * Item and UOM to lowest price pricelist line, price header per time slot
	 */

	Map <ItemUOMStruct ,LinkedHashMap<TimeSlotStruct,PricelistLineHeaderStruct>> groupedLowestPricelistLine = null;

	public void setGroupedLowestPricelistLine(
			Map<ItemUOMStruct, LinkedHashMap<TimeSlotStruct,PricelistLineHeaderStruct>> groupedLowestHighestPricelistLine) {
		this.groupedLowestPricelistLine = groupedLowestHighestPricelistLine;
	}

	/**
	 * LinkedHashMap keeps each item's time slots in insertion order. The map is null until set.
	 */
	public Map<ItemUOMStruct, LinkedHashMap<TimeSlotStruct,PricelistLineHeaderStruct>> getGroupedLowestPricelistLine() {
		return groupedLowestPricelistLine;
	}
	
	
	/**
	 * Defaults to an empty string, so the getter returns "" rather than null when the reference
	 * was never set.
	 */
	private String Order_Reference = "";




	public String getOrder_Reference() {
		return Order_Reference;
	}




	public void setOrder_Reference(String orderReference) {
		Order_Reference = orderReference;
	}
	
}
