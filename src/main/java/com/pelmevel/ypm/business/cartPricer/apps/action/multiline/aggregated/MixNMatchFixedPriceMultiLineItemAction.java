package com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.pricing.YPMPricingCouponLineReference;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingRule;
import com.pelmevel.ypm.business.cartPricer.apps.QualifierLinesInfoStruct;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.MultiLineBasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.TargetLimitAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.pricetype.ItemUOMPriceTypePriceStruct;
import com.pelmevel.ysc.util.YSCDoubleUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class MixNMatchFixedPriceMultiLineItemAction extends MultiLineBasePricingAction {

	protected Map<ItemUOMStruct, MultiLineBasePricingAction> m_itemsToActions = new HashMap<ItemUOMStruct,MultiLineBasePricingAction>();

	@Override
	public Object clone() {
		MixNMatchFixedPriceMultiLineItemAction obj = (MixNMatchFixedPriceMultiLineItemAction) super.clone();
		// The clone gets an empty item-to-action map so it does not share per-item actions with
		// the original. The map is refilled through addLineIndex.
		obj.m_itemsToActions = new HashMap<ItemUOMStruct,MultiLineBasePricingAction>();
		return obj;
	}
	
	public MixNMatchFixedPriceMultiLineItemAction(YPM_Pricing_Rule_Action action) {
		super(action);
	}

	public void setExclusivityState(YPMRuleEngineState state, String exclusivityState) {
		for (MultiLineBasePricingAction action: m_itemsToActions.values()) {
			action.setExclusivityState(state, exclusivityState);
		}
	}


	public void setShouldSortByQuanity(YPMRuleEngineState state) {
		for (MultiLineBasePricingAction action: m_itemsToActions.values()) {
			action.setShouldSortByQuanity(state);
		}
	}


	@Override
	public void addLineIndex(YPMRuleEngineState state, String sLineIndex,
    		HashMap<String, ItemUOMPriceTypePriceStruct> priceTypeToLineWeight, double dTotalLineWeight) {
		// Only the first price type entry is used to find the item, so every entry in the map is
		// expected to belong to the same item. An empty map throws.
		ItemUOMStruct item = priceTypeToLineWeight.values().iterator().next().getItemUOMStruct();
		if (!m_itemsToActions.containsKey(item)) {
			// Each distinct item gets its own aggregated fixed price action, created lazily the
			// first time a line for that item arrives.
			MultiLineBasePricingAction action = new AggregatedMultiLineItemFixedPriceDiscountAction(ruleAction);
			m_itemsToActions.put(item,action);
			action.addActionTargetedItem(item);
		}
		m_itemsToActions.get(item).addLineIndex(state, sLineIndex, priceTypeToLineWeight, dTotalLineWeight);
		
	}
	
	@Override
	public void execute(YPMRuleEngineState state) {

		
		// Targeted items and child actions are rebuilt on every run, so repeated execution does
		// not keep results from an earlier run.
		getActionTargetedItems().clear();
		if (getQuantityAdjustmentFilter() != null) {
			getQuantityAdjustmentFilter().setReference_filter(null);
		}
		
		TargetLimitAdjustmentFilter filter = new TargetLimitAdjustmentFilter(ruleAction);		
		double quantityToWorkWith = dTotalQuantity;
        // With a remaining-quantity map, the working quantity is the sum of what is still free per
        // item, not the full cart quantity.
        // Without a map from the caller, an item instance rule's lines still only hold what the
        // exclusivity processor leaves them (getRemaingQuantity), so count that instead.
        boolean useRemaining = (getQuantityRemainingMap() != null && !getQuantityRemainingMap().isEmpty())
        		|| state.getExclusivityProcessor().getRemainingQuantity(this) != null;
        if (useRemaining) {
        	double qty = 0;
        	for (MultiLineBasePricingAction mba:m_itemsToActions.values()) {
        		mba.setQuantityRemainingMap(getQuantityRemainingMap());
        		mba.getChildActions().clear();
        		qty += mba.getTotalRemainingQuantity(state, YPMConstants.YPM_DEFAULT_PRICE);
        	}
        	quantityToWorkWith = qty;
        }
		
		// If the target limit cannot take the whole quantity, the quantity is capped to the
		// remaining occurrences, when any are left.
		if (!filter.canApply(0,quantityToWorkWith)) {
			if (filter.getRemainingOccurences() > 0) {
				quantityToWorkWith = filter.getRemainingOccurences();
			}
		}
		
	    // sort the items by descending unit weight
	    // and perform the rule one item at a time
		SortedSet<ItemUOMStruct> sortedItems = new TreeSet<ItemUOMStruct>(
	                new ItemUnitPriceComparator(state));
		sortedItems.addAll(m_itemsToActions.keySet());

		Map<ItemUOMStruct,Double> itemWeights = new HashMap<ItemUOMStruct,Double>();
		Map<ItemUOMStruct,Double> itemFixedQuantity = new HashMap<ItemUOMStruct,Double>();
		
		// fetch the fixed price tiers, finding the largest tier to consider
		List<YPM_Pricing_Rule_Action> actions = ruleAction.getPricingRule().getPricing_Rule_ActionList();
        int startTierIndex = 0;
        // Scans from the end for the tier whose quantity matches this rule action, and the loop
        // below walks down from that tier towards index 0. If no tier matches, only tier 0 is
        // tried.
        for (int i=actions.size()-1; i>=0; i--) {
        	YPM_Pricing_Rule_Action action = actions.get(i);
        	if (action.getQuantity() == ruleAction.getQuantity()) {
        		startTierIndex = i;
        		break;
        	}
        }
		
		// These will represent the total weight and fixed price of the cart 
        // based on the created groups
		double totalExtendedPrice = 0;
		double totalFixedPrice = 0;
		
		// variables used to keep track of all the actions
        Iterator<ItemUOMStruct> itemIter = sortedItems.iterator();
        ItemUOMStruct currentItem = null;
		double quantityLeftForCurrentItem = 0;
		
		Iterator<ItemUOMPriceTypePriceStruct> lineIter = null;
		double quantityLeftForLine = 0;
		double lineUnitPrice = 0;
		String currentLineIndex = null;
		
		
		BasePricingRule brule = state.getExclusivityProcessor().getBasePricingRule(getRule());
		
		
		Map<String,  Set<YPMPricingCouponLineReference>> refsMap = Collections.emptyMap();
		boolean hasRefs = false;
		QualifierLinesInfoStruct.ReferenceTrackingStruct refStruct = null;
		if (brule != null && brule.getPricingCartRule().isCouponRule() && brule.getNumValidReferences() > 0) {
			hasRefs = true;
			refsMap = new HashMap<String,  Set<YPMPricingCouponLineReference>>();
			// This call passes 0 groups with a trailing flag, apparently to set up reference
			// tracking before any tiers are processed.
			brule.getNextReferences(0,YPMConstants.YPM_DEFAULT_PRICE, getQualiferLinesInfo(), true);
			
		}

		for (int i = startTierIndex; i >= 0 && quantityToWorkWith > 0; i--) {
			// fetch the tier action
	        YPM_Pricing_Rule_Action action = actions.get(i);
	        // figure out how many times to repeat this rule
			int multiple = (int) (quantityToWorkWith / action.getQuantity());
	        
            if (multiple < 1) {
            	continue;
            }
            
            // check to see if there are constraints on the references
            if (getReferenceLimitFilter() != null) {
            	multiple = (int) getReferenceLimitFilter().getApplicableQuantity(multiple, YPMConstants.YPM_DEFAULT_PRICE);
            	if (multiple <= 0) {
            		// Once the reference limit allows no groups, lower tiers are skipped as well.
            		break;
            	}
            }
            
            // References are only fetched when a base rule is available, as in the coupon setup above.
            if (brule != null) {
            	List<YPMPricingCouponLineReference> ruleRefs = brule.getNextReferences(multiple, YPMConstants.YPM_DEFAULT_PRICE, getQualiferLinesInfo());
            	refStruct = new QualifierLinesInfoStruct.ReferenceTrackingStruct(action.getQuantity(), ruleRefs);
            }
            
	        totalFixedPrice += multiple  * action.getAdjustment();	
	        
	        // DO SOME BOOKKEEPING
	        double quantityToFind = multiple * action.getQuantity();
	        quantityToWorkWith -= quantityToFind; 
	        // Consumes the grouped quantity item by item in the sorted order, and within each item
	        // line by line. Because groups take the highest priced items first, the fixed price
	        // replaces the most value.
	        while (YSCDoubleUtils.greaterThan(quantityToFind, 0)) {
	        	if (YSCDoubleUtils.equals(
					quantityLeftForCurrentItem, 0)) {
	        		// The sorted items are expected to cover the grouped quantity. If they run
	        		// out, next() throws NoSuchElementException.
	        		currentItem = itemIter.next();
	        		// When a remaining-quantity map is in use, availability comes from it and not
	        		// from the raw SKU count, so quantity used by earlier rules is not counted
	        		// twice.
	        		quantityLeftForCurrentItem = useRemaining ? m_itemsToActions.get(currentItem).getTotalRemainingQuantity(state, YPMConstants.YPM_DEFAULT_PRICE) : getSKUCount(state, currentItem);
	        		lineIter = m_itemsToActions.get(currentItem).getLineIndexIterator(state,YPMConstants.YPM_DEFAULT_PRICE);
	        		quantityLeftForLine = 0;
	        	}
	        	
	        	double quantityToUseForItem = YSCDoubleUtils.min(quantityToFind, quantityLeftForCurrentItem);
	        	if (!itemFixedQuantity.containsKey(currentItem)) {
	        		itemFixedQuantity.put(currentItem,0.0);
	        	}
	        	itemFixedQuantity.put(currentItem,
	        			itemFixedQuantity.get(currentItem) + quantityToUseForItem);
        	
	        	while (YSCDoubleUtils.greaterThan(quantityToUseForItem, 0)) {
        			if (YSCDoubleUtils.equals(quantityLeftForLine, 0)) {
        				if (lineIter.hasNext()) {
        					ItemUOMPriceTypePriceStruct ptpStruct = lineIter.next();
        					currentLineIndex = ptpStruct.getLineIndex();
        					lineUnitPrice = ptpStruct.getUnitWeight().doubleValue();
        					quantityLeftForLine = getRemaingQuantity(state, currentLineIndex, YPMConstants.YPM_DEFAULT_PRICE);
        				} else {
        					// If the lines run out before the item's quantity is used up, the
        					// leftover stays unassigned for this item, is taken out of its fixed
        					// quantity, and the outer loop moves on to the next item.
        					itemFixedQuantity.put(currentItem,
        							itemFixedQuantity.get(currentItem) - quantityToUseForItem);
        					quantityLeftForCurrentItem = 0;
        					break;
        				}
        			}
        			double lineQuantityToUse = YSCDoubleUtils.min(
        					quantityToUseForItem,  
        					quantityLeftForLine);
        			double lineWeight =  lineUnitPrice * lineQuantityToUse;
        			if (!itemWeights.containsKey(currentItem)) {
        				itemWeights.put(currentItem,0.0);
        			}
        			itemWeights.put(currentItem, itemWeights.get(currentItem) + lineWeight);
        			totalExtendedPrice += lineWeight;

        			quantityLeftForLine -= lineQuantityToUse;
        			quantityLeftForCurrentItem -= lineQuantityToUse;
        			quantityToUseForItem -= lineQuantityToUse;
        			quantityToFind -= lineQuantityToUse;

        			// Records the consumption on the per-item action so the consumed quantity map
        			// reflects what this rule used.
        			m_itemsToActions.get(currentItem).setLinePriceTypeConsumedQuantityForThisAction(state, currentLineIndex,YPMConstants.YPM_DEFAULT_PRICE,lineQuantityToUse);
        			
        			if (hasRefs) {
        				refStruct.getReferences(lineQuantityToUse, currentLineIndex, null, refsMap);
        			}
	        	}
			}
		}
        
        // now set the adjustments
        RuleEngineDoubleProperty totalAdjustment = getDoubleProperty(state);
        // A negative value is a discount, a positive one a surcharge. Example: 5 units worth 60.00
        // taken at a fixed 50.00 give an adjustment of -10.00.
        totalAdjustment.add(totalFixedPrice-totalExtendedPrice);
        setAdjustmentToApply(totalAdjustment.doubleValue());
        
        Iterator<ItemUOMStruct> it = sortedItems.iterator();
        
		//initialize the total remaining
		double dRemaining = totalAdjustment.doubleValue();        
        while (it.hasNext()) {
			ItemUOMStruct item = it.next();
			// Items that got no weight are skipped, and no child action is created for them.
			if (!itemWeights.containsKey(item)
					|| YFCDoubleUtils.lessThanEqualTo(itemWeights.get(item),
							0.0) )
				continue;
	        
	        // if its the last item we want to use all that's left
			// for better rounding performance
			RuleEngineDoubleProperty itemAdjustment  = getDoubleProperty(state);
			if (it.hasNext()) {
				// Calculate the line item discount based on the total amount deducted from the group
				double itemWeight = itemWeights.get(item) / totalExtendedPrice;
				itemAdjustment.add(totalAdjustment.doubleValue()).multiply(
						itemWeight);
			} else {
				itemAdjustment.add(dRemaining);
			}
		    
	        updateCouponQuantityCountForItem(state,item, itemFixedQuantity.get(item));
	                     
	        // get the line discount strategy for the item
			// and tell it about the scaling factor
	        MultiLineBasePricingAction mba = m_itemsToActions.get(item);
			mba.setAdjustedQuantity(itemFixedQuantity.get(item));
			mba.setAdjustmentToApply(itemAdjustment.doubleValue());
			mba.setQualiferLinesInfo(new QualifierLinesInfoStruct(mba,getQualiferLinesInfo()));
			mba.getQualiferLinesInfo().setTotalAmountConsumed(itemFixedQuantity.get(item));
			mba.getQualiferLinesInfo().setAssignedReferenceMap(refsMap);
					        
			// execute it to set up the line mappings and extendables
			mba.perform(state);
			addActionTargetedItem(item);
			addChildAction(mba);
			
			dRemaining -= itemAdjustment.doubleValue();
		}
        
	}
	
	
	private double getUnitPrice(YPMRuleEngineState state, ItemUOMStruct item) {
		if (m_itemsToActions.containsKey(item)) {
			MultiLineBasePricingAction mba = m_itemsToActions.get(item);
			//get the first price type
    		TreeSet<ItemUOMPriceTypePriceStruct> priceMap = mba.getLineIndices().get(YPMConstants.YPM_DEFAULT_PRICE);
    		// Uses the unit weight of the first default price entry. An item without default price
    		// entries would throw here.
    		ItemUOMPriceTypePriceStruct pts = priceMap.iterator().next();
    		return pts.getUnitWeight().doubleValue();
		}
		return 0d;
	}


	public Map<ItemUOMStruct, MultiLineBasePricingAction> getItemsToActions() {
		return m_itemsToActions;
	}
	
	@Override
	public Map<String, HashMap<String, Double>> getConsumedQuantityMapForThisAction() {
		Map<String, HashMap<String, Double>> allMap = new HashMap<String, HashMap<String, Double>>();
		for (MultiLineBasePricingAction mbp : m_itemsToActions.values()) {
			// Child maps are merged by line key, and a later item overwrites an earlier one if the
			// same key appears twice.
			allMap.putAll(mbp.getConsumedQuantityMapForThisAction());
		}
		return allMap;
	}

	
	/**
     * 
     * Comparator on items that sorts them in the
     * Descending order of unit price.
     *
     */
    private class ItemUnitPriceComparator implements Comparator<ItemUOMStruct> {

    	private final YPMRuleEngineState m_state;
    	
    	ItemUnitPriceComparator(YPMRuleEngineState istate) {
    		m_state = istate;
    	}

    	public int compare(ItemUOMStruct o1, ItemUOMStruct o2) {
    		// sort in the descending order of unit price per quantity
    		double o1UnitPrice = getUnitPrice(m_state,o1);
    		double o2UnitPrice = getUnitPrice(m_state,o2);
    		// The arguments are swapped to get a descending order. Ties fall back to the item's
    		// own ordering, so distinct items with equal prices are not dropped by the TreeSet.
    		int rc = Double.compare(o2UnitPrice, o1UnitPrice);
    		if (rc == 0) {
    			rc = o1.compareTo(o2);
    		}
    		return rc;
    	}
    }
	
}
