/*
 * Works out, for each item and unit of measure, which pricelist line prices it on each date within
 * the pricing range, and records the lowest-priced line on the matching priceable lines.
 * calculatePrice narrows the candidates in stages: pricelist headers from the search, lines from
 * the database, an optional item-attribute filter, then the selection user exit, returning the
 * entity untouched if any stage yields nothing. The surviving lines are sorted by item, unit,
 * start date and end date, then fed one by one into per-item date slot maps, where overlapping
 * slots are split so the cheaper line keeps its dates. The sort must come first because each new
 * line is compared only with the most recently added slot for its item. All working state lives in
 * maps passed between the private methods; the class holds no instance state besides the logger.
 */
package com.pelmevel.ypm.business.pricingMgr.apps.pmComergent.core;

import com.pelmevel.shared.dbclasses.YPM_Pricelist_LineDBHome;
import com.pelmevel.shared.dbi.YPM_Pricelist_Header;
import com.pelmevel.shared.dbi.YPM_Pricelist_Line;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntityLine;
import com.pelmevel.ypm.business.cartPricer.apps.PricelistLineHeaderStruct;
import com.pelmevel.ypm.business.cartPricer.apps.TimeSlotStruct;
import com.pelmevel.ypm.business.price.YPMPricedEntity;
import com.pelmevel.ypm.business.pricingMgr.apps.pmComergent.bizAPI.LowestItemPriceListSearch;
import com.pelmevel.ypm.customdb.YPM_Pricelist_LineCustomDBHome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The result of this engine is the grouped slot map set on the priced entity, plus the unit price,
 * line and inherited header written onto each priceable line.
 */
public class LowestItemPricingEngine extends PricingEngine {

    /**
     * The category is taken from the parent class, so this engine's verbose output is logged under
     * the PricingEngine category.
     */
    private static final YFCLogCategory _cat = YFCLogCategory.instance(PricingEngine.class);

    @Override
    public YPMPricedEntity calculatePrice(YFSContext oCtx, IYPMPriceableEntity priceEntity) {

        // Get a reference to the input PricedEntity data
        YPMPricedEntity pricedEntity = priceEntity.getPricedEntity();

        // Nothing to price
        if (YFCObject.isVoid(priceEntity)) {
            return pricedEntity;
        }

        // locate the pricelists
        LowestItemPriceListSearch plsearch =  new LowestItemPriceListSearch(oCtx, priceEntity); 
        List<YPM_Pricelist_Header> plHdrList = plsearch.selectPricelistHeaderList();

        if (plHdrList == null || plHdrList.size() == 0) {
            _cat.verbose("No pricelist is obtained from PriceListSearch.");
            return pricedEntity;
        }

        if ( _cat.isVerboseEnabled() ) {
            _cat.verbose("Pricelists obtained from pricelist search are:");

            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < plHdrList.size(); i++) {
                sb.append(plHdrList.get(i).getPricelist_Header_Key()).append(":");
            }

            _cat.verbose(sb.toString());
        }

        // Get a list of pricelist lines applicable for the PriceEntity 
        PricingEngine aPricingEngine =  new PricingEngine();
        // getPriceListLineList comes from PricingEngine; this class overrides the where clause and
        // order by hooks further down.
        List<YPM_Pricelist_Line> plLineList = getPriceListLineList(oCtx, priceEntity, plHdrList, pricedEntity);

        if (priceEntity.useItemAttrPricing()) {
            // With item attribute pricing on, lines flagged as having item attributes are dropped
            // and the wrapper lines are appended, so the list order from the database no longer
            // holds.
            plLineList = getPLLForItemAttr(plLineList);
        }
        
        // Validate if any pricelist line was returned from the previous step (DB)
        if (plLineList == null || plLineList.size() == 0) {
            _cat.verbose("No pricelist line is found in database.");
            return pricedEntity;
        }

        if ( _cat.isVerboseEnabled() ) {
            _cat.verbose("Pricelist lines obtained from database are:");

            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < plLineList.size(); i++) {
                sb.append(plLineList.get(i).getPricelist_Line_Key())
                  .append("[PLH=")
                  .append(plLineList.get(i).getPricelist_Header_Key())
                  .append("]")
                  .append(":");
            }

            _cat.verbose(sb.toString());
        }

        // Allow user the ability to manipulate the pricelist line list
        List<YPM_Pricelist_Line> postUEplLineList = applyPriceListLineListUE(oCtx, pricedEntity, plLineList);

        // Validate if any pricelist line was returned from the previous step (UE)
        if (postUEplLineList == null || postUEplLineList.size() == 0) {
            _cat.verbose("No pricelist line was returned from pricelist line selection UE");
            return pricedEntity;
        }

        if ( _cat.isVerboseEnabled() ) {
            _cat.verbose("Pricelist lines obtained from pricelist line selection UE are:");

            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < postUEplLineList.size(); i++) {
                sb.append(postUEplLineList.get(i).getPricelist_Line_Key())
                  .append("[PLH=")
                  .append(postUEplLineList.get(i).getPricelist_Header_Key())
                  .append("]")
                  .append(":");
            }

            _cat.verbose(sb.toString());
        }

        // Besides building the slot map, this call writes the lowest unit price, line and header
        // onto each priceable line as a side effect.
        Map<ItemUOMStruct,LinkedHashMap<TimeSlotStruct,PricelistLineHeaderStruct>> groupedPricelistLine = getPLLTimeSlotGrouping(priceEntity, postUEplLineList,oCtx);
        
        pricedEntity.setGroupedLowestPricelistLine(groupedPricelistLine);
        
        return pricedEntity;
    }
    
    /**
     * Keeps lines whose Has_Item_Attributes is null or "N"; any other value drops the line. For
     * flags null, "N" and "Y", the first two are kept. The result of getPLListWrapper is appended
     * after the filtered lines.
     */
    private List<YPM_Pricelist_Line> getPLLForItemAttr(List<YPM_Pricelist_Line> plLineList) {
        List<YPM_Pricelist_Line> lineList = new ArrayList<YPM_Pricelist_Line>();
        for (YPM_Pricelist_Line plLine : plLineList) {
          if(plLine.getHas_Item_Attributes() != null 
                  && !YFCCommon.equals(plLine.getHas_Item_Attributes(), "N")) {
              continue;
          }
          lineList.add(plLine);
        }

        lineList.addAll(getPLListWrapper());
        return lineList;
    }

    /**
     * Sorts the caller's list in place, then builds the per-item slot map and the per-item
     * minimum. When the list is empty it returns an empty map and no priceable line is updated.
     */
    private Map<ItemUOMStruct,LinkedHashMap<TimeSlotStruct,PricelistLineHeaderStruct>> getPLLTimeSlotGrouping(IYPMPriceableEntity priceEntity, List<YPM_Pricelist_Line> pricelistLineList,YFSContext oCtx) {
       
        Map<ItemUOMStruct,PricelistLineHeaderStruct> sku_uomMinPrice = new HashMap<ItemUOMStruct,PricelistLineHeaderStruct>();
        
        Map<ItemUOMStruct,Double> sku_uomAggQty=getSkuAggregatedQtyMap(priceEntity);
        
        Map<ItemUOMStruct,LinkedHashMap<TimeSlotStruct,PricelistLineHeaderStruct>> sku_uomPLLMap = new HashMap<ItemUOMStruct,LinkedHashMap<TimeSlotStruct,PricelistLineHeaderStruct>>();
        
        if(pricelistLineList == null || pricelistLineList.size() == 0){
            return sku_uomPLLMap;
        }
        
        
        // The comparator orders by item, unit, start date and end date. updateDateSlotMap only
        // checks the last slot added for an item, so lines of one item must arrive together and in
        // date order for overlaps to be found.
        Comparator comparator = new PriceListLineComparator();
        Collections.sort(pricelistLineList, comparator);
                
        populatePriceListSlots(priceEntity, pricelistLineList,oCtx,sku_uomMinPrice,sku_uomAggQty,sku_uomPLLMap);
        
        updatePriceableWithLowestPrice(priceEntity,sku_uomMinPrice);

        return sku_uomPLLMap;        
    }

    /**
     * For each line that passes the quantity tier check, fills void dates from the header, picks
     * the cheapest of the header and its child headers, clips the dates to the pricing range and
     * merges the resulting slot into the item's slot map. It also keeps the cheapest line per item
     * in sku_uomMinPrice.
     */
    private void populatePriceListSlots(IYPMPriceableEntity priceEntity,
            List<YPM_Pricelist_Line> pricelistLineList, YFSContext oCtx,
            Map<ItemUOMStruct, PricelistLineHeaderStruct> sku_uomMinPrice,
            Map<ItemUOMStruct, Double> sku_uomAggQty,
            Map<ItemUOMStruct, LinkedHashMap<TimeSlotStruct, PricelistLineHeaderStruct>> sku_uomPLLMap) {
     
        // The start pricing date is the lower bound of the range and the pricing date is the upper
        // bound.
        YTimestamp pricingDate = priceEntity.getStart_Pricing_Date();
        YTimestamp pricingEndDate = priceEntity.getPricing_Date();

        YPM_Pricelist_Line currPLLine = null;
        PricelistLineHeaderStruct currPLLineStruct = null;
        for (YPM_Pricelist_Line pPLLine : pricelistLineList){

            currPLLine=pPLLine;
            ItemUOMStruct sku_uom=new ItemUOMStruct(currPLLine.getItem_ID(), currPLLine.getUnit_Of_Measure());
       
            // An item with no aggregated quantity gets null from the map, which makes
            // isApplicablePriceListLine return false, so such lines only pass when quantity tiers
            // are ignored.
            if(priceEntity.ignorePriceListQuantityTiers() || isApplicablePriceListLine(pPLLine,sku_uomAggQty.get(sku_uom)) ){
                
                // If either of the start/end date active 
                // was void on the line, set it from the header.
                if(YFCObject.isVoid(currPLLine.getStart_Date_Active())){
                    currPLLine.setStart_Date_Active(currPLLine.getPricelist_Header().getStart_Date_Active());
                }
                
                                
                if(YFCObject.isVoid(currPLLine.getEnd_Date_Active())){
                    currPLLine.setEnd_Date_Active(currPLLine.getPricelist_Header().getEnd_Date_Active());
                }                

                // Take the lowest unit price among the line's header and its child pricelist headers.
                currPLLineStruct = new PricelistLineHeaderStruct(oCtx,currPLLine,currPLLine.getPricelist_Header(),priceEntity);
                // A header with no child headers returns the same struct, so the line's own header
                // price is used.
                currPLLineStruct = findLowestUnitPriceFromInheritedPriceList(currPLLineStruct, currPLLineStruct.getPricelist_Header().getChildPricelistHeaderList() ,priceEntity);

                // Clip the line's active dates to the pricing date range
                YTimestamp startDate=currPLLine.getStart_Date_Active();
                YTimestamp endDate=currPLLine.getEnd_Date_Active();
                // Clipping only narrows the slot: with a line active from 1 to 100 and a pricing
                // range of 30 to 60, the slot becomes 30 to 60. A void bound leaves that side of
                // the line's dates unchanged.
                if(!YFCObject.isVoid(pricingDate) && pricingDate.gt(startDate)){
                    startDate=pricingDate;
                }
                
                if(!YFCObject.isVoid(pricingEndDate) && pricingEndDate.lt(endDate)){
                    endDate=pricingEndDate;
                }
                
                TimeSlotStruct currentTSlot = new TimeSlotStruct(startDate,endDate);
                
                if(_cat.isVerboseEnabled()){
                    if (_cat.isVerboseEnabled()) _cat.verbose("Pricelist_Line_Key::"+ currPLLine.getPricelist_Line_Key()
                            +"::PriceListTSlot::"+currentTSlot.toString());
                }
                
                // The first line for an item creates its map with a single slot; later lines are
                // merged against the last slot in insertion order.
                if(sku_uomPLLMap.containsKey(sku_uom)){
                    // For given item/sku update the date slot hash map
                    LinkedHashMap<TimeSlotStruct,PricelistLineHeaderStruct> dateSlotsMap=sku_uomPLLMap.get(sku_uom);
                    updateDateSlotMap(currPLLineStruct,currentTSlot,dateSlotsMap);
                    
                    if( _cat.isVerboseEnabled() ){
                        if (_cat.isVerboseEnabled()) _cat.verbose("current slots for SKU_UOM::"+sku_uom.toString());
                        for(TimeSlotStruct timeslot:dateSlotsMap.keySet()) {
                            if (_cat.isVerboseEnabled()) _cat.verbose(timeslot.toString()+" selected PriceList::"+
                                   dateSlotsMap.get(timeslot).toString()+
                                   " FromQty:: "+dateSlotsMap.get(timeslot).getPricelist_Line().getFrom_Quantity()+
                                   " ToQty::"+dateSlotsMap.get(timeslot).getPricelist_Line().getTo_Quantity()+
                                   " UnitPrice::"+dateSlotsMap.get(timeslot).getUnitPrice());
                        }
                        _cat.verbose("--------------------------------------------");
                    }
                }else{
                    LinkedHashMap<TimeSlotStruct,PricelistLineHeaderStruct> dateSlotsMap=
                        new LinkedHashMap<TimeSlotStruct,PricelistLineHeaderStruct>();
                    dateSlotsMap.put(currentTSlot, currPLLineStruct);
                    sku_uomPLLMap.put(sku_uom, dateSlotsMap);
                }
                
                // For each item/sku, keep the minimum price pricelist line
                if(sku_uomMinPrice.containsKey(sku_uom)){
                    PricelistLineHeaderStruct lastPLLineStruct = sku_uomMinPrice.get(sku_uom);
                    // Replaces the stored line only when compareTo is positive, so on a tie the
                    // line that came earlier in sorted order stays the minimum.
                    if(lastPLLineStruct.compareTo(currPLLineStruct)>0){
                        sku_uomMinPrice.put(sku_uom, currPLLineStruct);
                        
                    }
                }
                else{                    
                    sku_uomMinPrice.put(sku_uom, currPLLineStruct);
                }
            }
        }
        
        
    }
    
    /**
     * Each item/UOM that had at least one applicable line has its lowest-priced line written onto
     * all of its priceable lines.
     */
    private void updatePriceableWithLowestPrice(IYPMPriceableEntity priceEntity,
            Map<ItemUOMStruct, PricelistLineHeaderStruct> sku_uomMinPrice) {
       ItemUOMStruct sku_uom=null;
       for(Iterator<ItemUOMStruct> itr =sku_uomMinPrice.keySet().iterator();itr.hasNext();)
        {
            sku_uom=itr.next();
            updateLinesPriceableEntity(priceEntity,sku_uomMinPrice.get(sku_uom),sku_uom);
        }
   }

    /**
     * Copies the entries into an array to reach the last inserted slot, since a LinkedHashMap
     * keeps insertion order. The map is never empty here, because the caller only calls this once
     * the item already has a map holding at least one slot.
     */
    private void updateDateSlotMap(PricelistLineHeaderStruct currPLLineStruct,
            TimeSlotStruct currentTSlot,
            LinkedHashMap<TimeSlotStruct, PricelistLineHeaderStruct> dateSlotsMap) {
     
        if(_cat.isVerboseEnabled()) _cat.verbose("updateDateSlotMap:START ");

        Set <Map.Entry <TimeSlotStruct,PricelistLineHeaderStruct>> mapValues = dateSlotsMap.entrySet();
        int maplength = mapValues.size();
        Map.Entry<TimeSlotStruct,PricelistLineHeaderStruct>[]  slotsList = new Map.Entry[maplength];
        
        mapValues.toArray(slotsList);
        if(_cat.isVerboseEnabled() && _cat.isVerboseEnabled()) _cat.verbose("slotsList[maplength-1]: "+slotsList[maplength-1].getKey());
        TimeSlotStruct lastSlot = slotsList[maplength-1].getKey();
        
        // On overlap the last slot is removed and replaced by the split slots, which putAll
        // appends at the end. Without overlap the new slot is simply appended, keeping the slots
        // in date order for sorted input.
        if(currentTSlot.checkOverlapping(lastSlot)){
            PricelistLineHeaderStruct lastPLLStruct = slotsList[maplength-1].getValue();
            LinkedHashMap<TimeSlotStruct,PricelistLineHeaderStruct> newSlotsMap=getSlotsForPriceLists(lastSlot, lastPLLStruct, currentTSlot, currPLLineStruct);
            dateSlotsMap.remove(lastSlot);
            dateSlotsMap.putAll(newSlotsMap);
        
        }else{
            dateSlotsMap.put(currentTSlot, currPLLineStruct);
        }
        if(_cat.isVerboseEnabled()) _cat.verbose("updateDateSlotMap:ENDS ");
        
    }

    /**
     * Sums the aggregated quantities of every key that shares the same item and unit. For example,
     * two keys for one item and unit holding 3 and 4 give 7, which is the quantity later checked
     * against the line's tier.
     */
    private Map<ItemUOMStruct,Double> getSkuAggregatedQtyMap( IYPMPriceableEntity priceEntity) {
     
          
        if(_cat.isVerboseEnabled()) _cat.verbose("getSkuAggregatedQtyMap:START ");

        Map<ItemUOMStruct,Double> skuAggQtyMap = new HashMap<ItemUOMStruct, Double>();
        Map<AggregatedQuantityMapKey, AggregatedQuantityMapValue> aggQtyMap = priceEntity.getPricedEntity().getAggregatedQuantityMap();
        Set<AggregatedQuantityMapKey> aggrQtyMapKeySet = aggQtyMap.keySet();
        if(aggrQtyMapKeySet!=null && aggrQtyMapKeySet.size()>0){
            AggregatedQuantityMapKey mapKey = null;
            AggregatedQuantityMapValue mapValue = null;
            Iterator<AggregatedQuantityMapKey> itr = aggrQtyMapKeySet.iterator();
            while(itr.hasNext()){
                
                mapKey=itr.next();
                mapValue=aggQtyMap.get(mapKey);
                ItemUOMStruct sku_uom=mapKey.getSku_Uom();
                Double qty=mapValue.getAggregatedQuantity();                
                if(!YFCObject.isVoid(skuAggQtyMap.get(sku_uom))){
                    qty=qty+skuAggQtyMap.get(sku_uom);
                }
                skuAggQtyMap.put(sku_uom, qty); 
            }
                
        }
        if(_cat.isVerboseEnabled()) _cat.verbose("getSkuAggregatedQtyMap:END ");
        return skuAggQtyMap;
    }


    /**
     * A tier covers from-quantity inclusive up to to-quantity exclusive, and a null bound is open
     * on that side. With from 10 and to 50, quantities 10 and 49 apply while 9 and 50 do not. A
     * null quantity never applies.
     */
    private boolean isApplicablePriceListLine(YPM_Pricelist_Line plLine, Double itemQty){
        boolean valid = true;
        Double frmQty = plLine.getFrom_Quantity();
        Double toQty = plLine.getTo_Quantity();
               
        // The line applies only when the aggregated quantity falls within its quantity tier.
        if ( itemQty == null || (frmQty != null && itemQty < frmQty) ||  (toQty != null && itemQty >= toQty))
            valid = false;
         
        return valid;

    }

    // Lines are selected by the start pricing date and the pricing date.
    @Override
    protected PLTQueryBuilder getPricelistLineWhereClause(YFSContext ctx, IYPMPriceableEntity priceEntity){
        return YPM_Pricelist_LineCustomDBHome.getInstance().getLineWhereClause(ctx,priceEntity.getStart_Pricing_Date(),
                priceEntity.getPricing_Date());
    }

    /**
     * Orders the database query by the same four columns the comparator uses. The in-memory sort
     * is still needed because the user exit and the item-attribute wrapper lines can change the
     * order.
     */
    @Override
    protected String getOrderByClause(){
        YPM_Pricelist_LineDBHome plLineDBHome = YPM_Pricelist_LineDBHome.getInstance();
        
        String itemIdColumnName = plLineDBHome.getColumnName("ItemID");
        String uomColumnName = plLineDBHome.getColumnName("UnitOfMeasure");
        String startDateActive = plLineDBHome.getColumnName("StartDateActive");
        String endDateActive = plLineDBHome.getColumnName("EndDateActive");
        
        return itemIdColumnName + "," + uomColumnName + "," + startDateActive + "," + endDateActive ;
    }

    /**
     * Looks up the priceable lines for the item and unit and sets the header, line and unit price
     * at each line's index. It returns the last index set, or -1 when the list is empty. The
     * item/UOM is expected to have an entry in the item line map, because the loop iterates the
     * lookup result directly.
     */
    protected Integer updateLinesPriceableEntity(IYPMPriceableEntity priceable, PricelistLineHeaderStruct pLLStruct, ItemUOMStruct aSkuStruct){


        Integer sLineIndex = -1;
        List<IYPMPriceableEntityLine> lineList = (List) priceable.getItemLineMap().get(aSkuStruct);

        for (IYPMPriceableEntityLine lineItem : lineList)
        {
            sLineIndex = lineItem.getLineIndex();
            priceable.getPricedEntity().setInheritedPricelistHeader(sLineIndex, pLLStruct.getPricelist_Header());
            priceable.getPricedEntity().setPricelistLine(sLineIndex, pLLStruct.getPricelist_Line());
            priceable.getPricedEntity().setUnitPrice(sLineIndex, pLLStruct.getUnitPrice());
        }

        return sLineIndex;
    }

    /**
     * Builds one struct per child header using the parent's pricelist line, and switches to it
     * only when it compares strictly lower than the current choice. Ties therefore keep the parent
     * or the earlier child. With an empty or null child list, the parent struct is returned
     * unchanged.
     */
    private PricelistLineHeaderStruct findLowestUnitPriceFromInheritedPriceList(
                                PricelistLineHeaderStruct parentStruct, List inheritedPL_List,IYPMPriceableEntity priceEntity)
    {
        if (_cat.isVerboseEnabled()) _cat.verbose("Finding inherited pricelist which can result in lowest unit price");
        if (_cat.isVerboseEnabled())
        {
            if (_cat.isVerboseEnabled()) _cat.verbose("Parent pricelist & line info: " + parentStruct.toString());
        }

        if(inheritedPL_List == null || inheritedPL_List.size() == 0)
            return parentStruct;

        List<YPM_Pricelist_Header> inheritedPL_List1 = inheritedPL_List;
        PricelistLineHeaderStruct currStruct;
        
        // Reuse the parent's pricelist line for each inherited header.
        YPM_Pricelist_Line plLine = parentStruct.getPricelist_Line();
        PricelistLineHeaderStruct selectedStruct = parentStruct;
        for (YPM_Pricelist_Header plHdr : inheritedPL_List1)
        {
            
            
            currStruct = new PricelistLineHeaderStruct(parentStruct.getContext(),plLine,plHdr, priceEntity);
            if (_cat.isVerboseEnabled() && _cat.isVerboseEnabled()) _cat.verbose("Inherited pricelist & line info: " + currStruct.toString());

            if(selectedStruct!=null && selectedStruct.compareTo(currStruct)<=0) {
              continue;

            }
            selectedStruct=currStruct;


        }

        if( _cat.isVerboseEnabled() && _cat.isVerboseEnabled()) _cat.verbose("Selected pricelist & line info: " + selectedStruct.toString());
        return selectedStruct;
    }

  /**
   * Compares by item ID, then unit of measure, then start date, then end date. Before comparing
   * dates it fills void line dates from the header, so the lines are changed during sorting and
   * the later fill in populatePriceListSlots finds them already set.
   */
  class PriceListLineComparator implements Comparator{
    @Override
    public int compare(Object obj1, Object obj2){
      YPM_Pricelist_Line pll1 = (YPM_Pricelist_Line)obj1;
      YPM_Pricelist_Line pll2 = (YPM_Pricelist_Line)obj2;
      
      if(pll1.getItem_ID().equals(pll2.getItem_ID())){
        if(pll1.getUnit_Of_Measure().equals(pll2.getUnit_Of_Measure())){
        
            
            // If either of the start/end date active 
            // was void on the line, set it from the header.
            if(YFCObject.isVoid(pll1.getStart_Date_Active())){
                pll1.setStart_Date_Active(pll1.getPricelist_Header().getStart_Date_Active());
            }
        
            if(YFCObject.isVoid(pll1.getEnd_Date_Active())){
                pll1.setEnd_Date_Active(pll1.getPricelist_Header().getEnd_Date_Active());
            }
        
            
            if(YFCObject.isVoid(pll2.getStart_Date_Active())){
                pll2.setStart_Date_Active(pll2.getPricelist_Header().getStart_Date_Active());
            }
        
            if(YFCObject.isVoid(pll2.getEnd_Date_Active())){
                pll2.setEnd_Date_Active(pll2.getPricelist_Header().getEnd_Date_Active());
            }                        
              if(pll1.getStart_Date_Active().equals(pll2.getStart_Date_Active())){
                
                return pll1.getEnd_Date_Active().compareTo(pll2.getEnd_Date_Active());
              }else{
                return pll1.getStart_Date_Active().compareTo(pll2.getStart_Date_Active());
              }
          
            
        }else{
          return pll1.getUnit_Of_Measure().compareTo( pll2.getUnit_Of_Measure());
        }
      
        
      }else{
        return pll1.getItem_ID().compareTo(pll2.getItem_ID());
      }
    }
  }
    
    // Splits two overlapping slots; the lower priced pricelist keeps its whole slot
    // and the other one fills the remaining dates.
    public LinkedHashMap<TimeSlotStruct,PricelistLineHeaderStruct> getSlotsForPriceLists(TimeSlotStruct a, PricelistLineHeaderStruct pla, TimeSlotStruct b, PricelistLineHeaderStruct plb){
      
        if(_cat.isVerboseEnabled()) _cat.verbose("getSlotsForPriceLists:START ");
        LinkedHashMap<TimeSlotStruct,PricelistLineHeaderStruct> dateSlotsMap=null;
    
        // Only the two structs are compared; the slots themselves play no part in choosing the
        // winner.
        int i=CompareSlots(a,pla,b,plb);
    
        // updateDateSlotMap passes the last stored slot as a and the new line as b. A tie
        // therefore goes to the new line, which keeps its whole slot.
        if(i<0){
            // pla is lower priced than plb
            dateSlotsMap=getSlots(a, pla,b, plb);
        }else if(i>=0){
            // plb is lower priced than or equal to pla
            dateSlotsMap=getSlots(b, plb,a, pla);
        }
        
        if(_cat.isVerboseEnabled()) _cat.verbose("getSlotsForPriceLists:END ");
        
        return dateSlotsMap;
    }
    
    /**
     * Here a and pla are the winner, whose slot is kept whole, and b and plb are the loser, which
     * gets only the dates outside a. If a starts no later than b, b keeps only the part after a2.
     * For a = 10..20 and b = 15..30, that gives a for 10..20 and b from the step after 20 up to
     * 30. If b lies inside a, b disappears.
     */
    private LinkedHashMap<TimeSlotStruct,PricelistLineHeaderStruct> getSlots(TimeSlotStruct a, PricelistLineHeaderStruct pla, TimeSlotStruct b, PricelistLineHeaderStruct plb){
    
        LinkedHashMap<TimeSlotStruct,PricelistLineHeaderStruct> dateSlotsMap=new LinkedHashMap<TimeSlotStruct,PricelistLineHeaderStruct>();
        if(_cat.isVerboseEnabled()) _cat.verbose("LinkedHashMap:START ");

        YTimestamp a1=a.getStartDate();    
        YTimestamp a2=a.getEndDate();
        YTimestamp b1=b.getStartDate();
        YTimestamp b2=b.getEndDate();
        
        if(a1.lte(b1)){
            
            TimeSlotStruct slot1=new TimeSlotStruct(a1,a2);
            dateSlotsMap.put(slot1, pla);
            if(b2.gt(a2)){
                YTimestamp ts=a2.getNewDate(1).getYTimestamp();
                TimeSlotStruct slot2=new TimeSlotStruct(ts,b2);
                dateSlotsMap.put(slot2, plb);
            }
        
        }else{
            // b starts before a, so b first gets b1 up to the step before a1. For b = 10..30 and a
            // = 15..20, the result is b for 10 up to the step before 15, a for 15..20, and b from
            // the step after 20 up to 30.
            YTimestamp ts=a1.getNewDate(-1).getYTimestamp();
            TimeSlotStruct slot1=new TimeSlotStruct(b1,ts);
            dateSlotsMap.put(slot1, plb);
            
            TimeSlotStruct slot2=new TimeSlotStruct(a1,a2);
            dateSlotsMap.put(slot2, pla);
            
            // The tail after a2 is added only when b runs past a; otherwise a's end already covers
            // the rest of b.
            if(b2.gt(a2)){
             
                YTimestamp ts3=a2.getNewDate(1).getYTimestamp();
                TimeSlotStruct slot3=new TimeSlotStruct(ts3,b2);
                dateSlotsMap.put(slot3, plb);
            }
            
        }
        if(_cat.isVerboseEnabled()) _cat.verbose("LinkedHashMap:END ");
        return dateSlotsMap;
    }
    
    /**
     * Delegates to the struct's compareTo, where a negative result means pla is the lower-priced
     * line.
     */
    private int CompareSlots(TimeSlotStruct a, PricelistLineHeaderStruct pla, TimeSlotStruct b, PricelistLineHeaderStruct plb){
        return pla.compareTo(plb);
    }
        
}
