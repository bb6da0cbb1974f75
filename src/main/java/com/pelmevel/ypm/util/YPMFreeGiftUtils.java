/*
 * Helpers for free-gift pricing rules that read and extend the rule engine state, where each entry
 * is looked up by a path ("cart" or "line[i]") and a property name. The cart's item-to-line-index
 * map decides which lines a rule may trigger on or target, and the cart's price-ordered item set
 * picks which items get free-gift actions and in what order. createNewFreeGiftLine prices a new
 * gift line, either from an existing gift line for the item or by a separate engine run. It then
 * appends the line to the priceable and priced orders at the same index, registers it in the line
 * state and hands that index to the pricing action.
 */
package com.pelmevel.ypm.util;

import com.comergent.api.appservices.rulesEngine.IStateEntry;
import com.comergent.api.appservices.rulesEngine.RuleEngineProperty;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.struct.ItemUOMPriceStruct;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntityLine;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.YPMPricingStateFactory;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.MultiLineBasePricingAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.price.YPMPricedEntity;
import com.pelmevel.ypm.business.price.item.priceable.YPMPriceableItem;
import com.pelmevel.ypm.business.price.item.priced.YPMPricedItemLineImpl;
import com.pelmevel.ypm.business.price.item.pricing.YPMPricingItemImpl;
import com.pelmevel.ypm.business.price.item.pricing.YPMPricingItemLineImpl;
import com.pelmevel.ypm.business.price.order.priceable.YPMPriceableOrder;
import com.pelmevel.ypm.business.price.order.priceable.YPMPriceableOrderLine;
import com.pelmevel.ypm.business.price.order.priced.YPMPricedOrderImpl;
import com.pelmevel.ypm.business.price.order.priced.YPMPricedOrderLineImpl;
import com.pelmevel.ypm.business.price.order.pricing.YPMPricingOrderLineImpl;
import com.pelmevel.ypm.business.pricetype.YPMPriceTypeUtils;
import com.pelmevel.ypm.business.pricingMgr.apps.pmComergent.core.PricingEngine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class YPMFreeGiftUtils {
    /**
     * Private so the class is used only through its static methods.
     */
    private YPMFreeGiftUtils(){
    
    }
    
    /**
     * Logger for the order reference debug messages written while gift lines are created and
     * priced.
     */
    private static YFCLogCategory cat = YFCLogCategory.instance(YPMFreeGiftUtils.class);
    
    /**
     * For a trigger, any non-gift line holding the item is enough. Otherwise a line counts only
     * when its gift flag equals the rule's gift flag. An item absent from the map yields false.
     */
    public static boolean itemExistsOnCorrectLineType(YPMRuleEngineState state,YPM_Pricing_Rule m_dbRule,ItemUOMStruct item, boolean isForTrigger){
        Map<ItemUOMStruct,List<String>> itemLineIndexMap = (Map <ItemUOMStruct,List<String>>)getString(state,"cart","itemLineIndexMap").getProperty().getValue();
        
        if (itemLineIndexMap.get(item) != null){
            for (String lineIndex : itemLineIndexMap.get(item)){
                String path = "line["+lineIndex+"]";
                
                if (isForTrigger){
                    if (!isFreeGiftLine(state,path)){
                        return true;
                    }
                } else {
                    boolean matches = doesBothRuleAndLineMatchForFreeItem(state,m_dbRule,path);
                    
                    if (matches){
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Collects, in map order, the line indices of this item whose gift flag agrees with the rule,
     * for example ["0","3"] when those two lines match.
     */
    public static List<String> getLinesMatchingFreeGiftRuleType(YPMRuleEngineState state,YPM_Pricing_Rule m_dbRule, ItemUOMStruct item){
        List ret = new ArrayList();
        Map<ItemUOMStruct,List<String>> itemLineIndexMap = (Map <ItemUOMStruct,List<String>>)getString(state,"cart","itemLineIndexMap").getProperty().getValue();
        
        for (String lineIndex : itemLineIndexMap.get(item)){
            boolean matches = doesBothRuleAndLineMatchForFreeItem(state,m_dbRule,"line["+lineIndex+"]");
            
            if (matches){
                ret.add(lineIndex);
            }
        }
        
        return ret;
    }
    
    /**
     * True when both flags agree: a gift rule with a gift line, or a non-gift rule with a non-gift
     * line.
     */
    public static boolean doesBothRuleAndLineMatchForFreeItem(YPMRuleEngineState state,YPM_Pricing_Rule m_dbRule, String path){
        return (m_dbRule.isFreeGiftRule() == isFreeGiftLine(state,path));
    }
    
    /**
     * Only the exact value "Y" marks a gift line; a line without the property gets an empty entry
     * created by getString and so reads as not a gift.
     */
    public static boolean isFreeGiftLine(YPMRuleEngineState state, String path){
        return YFCCommon.equals("Y",getString(state,path,"isFreeGiftLine").getProperty().getValue());
    }
    
    /**
     * Returns the targeted items in the iteration order of the cart's price-ordered set, so
     * callers receive them ranked by that order.
     */
    public static List<ItemUOMStruct> getFreeGiftItemsToCreateActionsFor(YPMRuleEngineState state,YPM_Pricing_Rule m_dbRule, BasePricingAction action,Set<ItemUOMStruct> itemsToTarget){
        List<ItemUOMStruct> itemList = new ArrayList<ItemUOMStruct>(itemsToTarget.size());
        
        TreeSet<ItemUOMPriceStruct> itemHighLowLineIndexSet = (TreeSet<ItemUOMPriceStruct>)getString(state,"cart","itemHighLowIndexMap").getProperty().getValue();
        
        Iterator<ItemUOMPriceStruct> it;
        
        // The set's own order is used unless the action asks for the lowest price, in which case
        // the set is walked in reverse.
        if (action == null || !action.isTargetLowestPrice()){
            it = itemHighLowLineIndexSet.iterator();
        } else {
            it = itemHighLowLineIndexSet.descendingIterator();
        }
        
        while (it.hasNext()){
            ItemUOMPriceStruct item = it.next();
            
            if (itemsToTarget.contains(item.getItemUOMStruct())){
                // A price-locked item is skipped only when the rule is set to ignore locked
                // prices.
                if (!item.isPriceLocked() || !m_dbRule.ignoreRuleOnPriceLock()){
                    // The set can hold several price entries for one item, so each item is added
                    // once, at its first position.
                    if (!itemList.contains(item.getItemUOMStruct())){
                        itemList.add(item.getItemUOMStruct());
                    }
                }
            }
        }
        
        return itemList;
    }
    
    /**
     * Looks up a state entry and, when it is missing, adds an empty-string property under that
     * path first, so callers always get a non-null entry.
     */
    protected static IStateEntry getString(YPMRuleEngineState state,String path,String propName){
        IStateEntry ret = state.getStateEntry(path,propName);
        
        if (ret == null){
            state.add(path,new RuleEngineProperty(propName,new String(""),0));
            ret = state.getStateEntry(path,propName);
        }
        
        return ret;
    }
    
    
    /**
     * Returns the new line's index, or null when no price could be found for the item; in that
     * case no line has yet been added to either order.
     */
    public static Integer createNewFreeGiftLine(YPMRuleEngineState state, ItemUOMStruct freeGiftTargetItem,MultiLineBasePricingAction basePricingAction) {
        YPMPriceableOrder priceable = (YPMPriceableOrder)state.getPriceable();
        cat.debug("OrderReference from createNewFreeGiftLine: "+priceable.getOrder_Reference());
        // Quantity starts at the action's remaining free-gift quantity and may be lowered further
        // down.
        YPMPricingOrderLineImpl newFreeGiftLine = createFreeGiftPricingOrderLine(state, priceable.getPricingLineList().size(), freeGiftTargetItem,basePricingAction);
        
        // The line id comes from the priced order so the gift line gets an id of its own within
        // the order.
        newFreeGiftLine.setLine_Id(((YPMPricedOrderImpl)priceable.getPricedEntity()).getNewLineIdForOrder());
        
        YPMPricedItemLineImpl applicablePricedItemLine = getPricedItemLine(state, newFreeGiftLine, freeGiftTargetItem,basePricingAction);
        
        if (applicablePricedItemLine == null){
            return null;
        }
        
        newFreeGiftLine.setUnit_Price(applicablePricedItemLine.getUnit_Price());
        
        // The quantity is trimmed only after the unit price is set, because the filter checks
        // quantity times unit price.
        filterQuantityByRemainingAdjustment(newFreeGiftLine,basePricingAction); 
        
        // The index is the list size before the add, so it equals the new line's position once
        // appended.
        YPMPriceableOrderLine priceableLine = new YPMPriceableOrderLine(newFreeGiftLine, priceable.getPricingLineList().size(), priceable);

        // To add the free gift line to the priceable order
        priceable.addLineToPricingLineList(priceableLine);
        
        // size()-1 now points at the line just appended, keeping the priced line's index equal to
        // the priceable line's index.
        YPMPricedOrderLineImpl pricedOrderLine = getPricedOrderLine((YFSContext)basePricingAction.getRuleAction().getDBContext(),priceable.getPricingLineList().size()-1, priceableLine, priceable.getPricedEntity());
        
        ((YPMPricedOrderImpl)priceable.getPricedEntity()).addFreeGiftLineToPricedLineList(pricedOrderLine);
        
        pricedOrderLine.setList_Price(newFreeGiftLine.getList_Price());
        pricedOrderLine.setUnit_Price(newFreeGiftLine.getUnit_Price());
        pricedOrderLine.setLine_Id(newFreeGiftLine.getLine_Id());
        pricedOrderLine.setSelected_Pricelist_Line(applicablePricedItemLine.getSelected_Pricelist_Line());
        
        YPMPricingStateFactory pricingStateFactory = new YPMPricingStateFactory();
        
        // Adds the new line to the rule engine line state so later lookups by "line[i]" can find
        // it.
        pricingStateFactory.addFreeGiftLineToLineState(state, newFreeGiftLine, priceable);
        
        // Price-type weights are computed for the new line's path so the action can spread its
        // adjustment over it like any other target line.
        YPMPriceTypeUtils.PriceTypeLineStruct ptls = YPMPriceTypeUtils.createPriceTypeLineStruct(state,"line["+Integer.toString(priceableLine.getLineIndex())+"]", Integer.toString(priceableLine.getLineIndex()), new ItemUOMStruct(newFreeGiftLine.getItem_Id(),newFreeGiftLine.getUom()), state.getTargetPriceTypeNames(basePricingAction.getRule()));
        
        basePricingAction.addLineIndex(state,Integer.toString(priceableLine.getLineIndex()), ptls.getPriceTypeToUnitWeight(), ptls.getTotalLineWeight());
        
        return priceableLine.getLineIndex();
    }

    // Lowers the quantity one unit at a time until the adjustment filter accepts the total.
    private static void filterQuantityByRemainingAdjustment(YPMPricingOrderLineImpl newFreeGiftLine,MultiLineBasePricingAction basePricingAction){
        // Example: quantity 3 at unit price 10 gives 30; if the filter accepts at most 20, the
        // quantity drops to 2, giving 20, and the loop stops.
        Double totalAdjustment = newFreeGiftLine.getQuantity()*newFreeGiftLine.getUnit_Price();
        
        // Without a filter the quantity stays as created.
        if (basePricingAction.getDiscountAdjustmentFilter() != null){
            while (!basePricingAction.getDiscountAdjustmentFilter().canApply(totalAdjustment)){
                newFreeGiftLine.setQuantity(newFreeGiftLine.getQuantity()-1.0);    
                
                totalAdjustment = newFreeGiftLine.getQuantity()*newFreeGiftLine.getUnit_Price();
            }
        }
    }
    
    private static YPMPricedItemLineImpl getPricedItemLine(YPMRuleEngineState state, YPMPricingOrderLineImpl newFreeGiftLine, ItemUOMStruct freeGiftTargetItem,MultiLineBasePricingAction basePricingAction) {
        // reuse the priced line of an existing free gift line for this item, if there is one

        Map <ItemUOMStruct,List<String>>skuIndexMap = (Map <ItemUOMStruct,List<String>>)state.getStateEntry("cart","itemLineIndexMap").getProperty().getValue();
        
        // Holds the first gift line found for this item in map order, if any.
        String existingFreeGiftLineIndex=null;
        
        if (!YFCCommon.isVoid(skuIndexMap.get(freeGiftTargetItem))){
            for (Iterator lineIndexIterator=skuIndexMap.get(freeGiftTargetItem).iterator();lineIndexIterator.hasNext();){
                String lineIndex = (String)lineIndexIterator.next();
                
                if (isFreeGiftLine(state,"line["+lineIndex+"]")){
                    existingFreeGiftLineIndex=lineIndex;
                    break;
                }
            }
        }
        
        if (!YFCCommon.isVoid(existingFreeGiftLineIndex)){
            YPMPriceableOrder priceable = (YPMPriceableOrder)state.getPriceable();
            
            // The line index string is used directly as a position in the priced line list, which
            // relies on line index and list position being the same.
            return (YPMPricedItemLineImpl)priceable.getPricedEntity().getPricedLineList().get(Integer.valueOf(existingFreeGiftLineIndex));
        }
        
        // Used when the item has no gift line yet, including items not on the order at all.
        return getPricedLineForItemNotOnOrder(state,newFreeGiftLine,basePricingAction);
    }
    
    /**
     * Prices the gift line on its own through a new engine run and returns the first priced line,
     * or null when the engine prices no lines.
     */
    private static YPMPricedItemLineImpl getPricedLineForItemNotOnOrder(YPMRuleEngineState state, YPMPricingOrderLineImpl newFreeGiftLine,MultiLineBasePricingAction basePricingAction){
        YFSContext oCtx = state.getContext();
        IYPMPriceableEntity priceable = state.getPriceable();
        
        YPMPricingItemImpl itemImpl = new YPMPricingItemImpl(oCtx);
        
        // Header values are copied from the order so the separate run prices under the same
        // organizations, date, currency, customer and selection criteria.
        itemImpl.setOrder_Reference(priceable.getOrder_Reference());
        itemImpl.setEnterprise_Code(priceable.getEnterprise_Code());
        itemImpl.setOrganization_Code(priceable.getOrganization_Code());
        itemImpl.setSeller_Organization_Code(priceable.getSeller_Organization_Code());
        itemImpl.setPricing_Date(priceable.getPricing_Date());
        itemImpl.setCurrency(priceable.getCurrency());
        itemImpl.setCustomer_Id(priceable.getCustomer_Id());
        itemImpl.setSelection_Criteria(priceable.getSelection_Criteria());

        List<YPMPricingItemLineImpl> pricingLines = new ArrayList();
        pricingLines.add(newFreeGiftLine);
        itemImpl.setPricingLineList(pricingLines);
        
        PricingEngine engine = new PricingEngine();
        YPMPriceableItem priceableItem = new YPMPriceableItem(oCtx,itemImpl);
        cat.debug("Created priceableItem with OrderReference: "+priceableItem.getOrder_Reference());
        
        YPMPricedEntity pricedEntity = engine.calculatePrice(oCtx, priceableItem);
        
        //run pricing engine & get first line item
        
        if (!YFCCommon.isVoid(pricedEntity.getPricedLineList())){
            cat.debug("pricedEntity had a void PricedLineList");
            return (YPMPricedItemLineImpl)pricedEntity.getPricedLineList().get(0);
        } else {
        
            return null;
        }
    }
    
    /**
     * Builds an unpriced gift line holding only item, unit of measure, quantity and gift flag;
     * price and line id are set by the caller.
     */
    private static YPMPricingOrderLineImpl createFreeGiftPricingOrderLine(
        YPMRuleEngineState state,
        int lineId,
        ItemUOMStruct freeGiftTargetItem,
        MultiLineBasePricingAction basePricingAction) {
        YPMPricingOrderLineImpl newFreeGiftLine = new YPMPricingOrderLineImpl();
        newFreeGiftLine.setItem_Id(freeGiftTargetItem.getItemID());
        newFreeGiftLine.setUom(freeGiftTargetItem.getUOM());
        newFreeGiftLine.setQuantity(basePricingAction.getRemainderStruct().getRemainingFreeGiftQuantity());
        newFreeGiftLine.setIsFreeGiftLine(true);
        
        return newFreeGiftLine;
    }

    /**
     * Wraps the priced line constructor with the context, the line's index, the priceable line and
     * the priced order it belongs to.
     */
    public static YPMPricedOrderLineImpl getPricedOrderLine(YFSContext oCtx,int lineIndex,IYPMPriceableEntityLine lineItem, YPMPricedEntity pricedEntity) {
        return new YPMPricedOrderLineImpl(oCtx,lineIndex,lineItem,pricedEntity);
    }
    
}
