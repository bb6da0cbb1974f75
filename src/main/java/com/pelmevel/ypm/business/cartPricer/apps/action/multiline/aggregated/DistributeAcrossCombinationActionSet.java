package com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated;

import com.comergent.api.appservices.rulesEngine.IAction;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.pricing.YPMPricingCouponLineReference;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingRule;
import com.pelmevel.ypm.business.cartPricer.apps.QualifierLinesInfoStruct;
import com.pelmevel.ypm.business.cartPricer.apps.action.DeferredAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.TargetLimitAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.MultiLineBasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.ComboCountSolution;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.ItemBean;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.ItemBeanState;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.ItemComboCount;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.PromotionRule;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.RuleCriteriaState;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.pricetype.ItemUOMPriceTypePriceStruct;
import com.pelmevel.ypm.business.pricetype.YPMPriceTypeUtils;
import com.pelmevel.ysc.util.YSCDoubleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Bundles the per-item actions of one multi-line rule and spreads a single flat adjustment, scaled
 * by the combination count, across the target lines in proportion to their price weight.
 */
public class DistributeAcrossCombinationActionSet extends BundledActionSet {    

    private static final YFCLogCategory _cat = YFCLogCategory.instance(DistributeAcrossCombinationActionSet.class);
    
    private final ComboCountSolution m_triggerComboSolution;
    private final YPM_Pricing_Rule_Action m_dbAction;
    private final double m_adjustment;
    private final boolean m_associateTargetCategories;
    private Map<ItemUOMStruct,DistributeAdjustmentAction> m_distributeActions = null;
    
    
    /**
     * Creates a BundleActionSet with the flat adjustment amount that will be 
     * distributed across the target items of the given actions.
     * 
     * @param itemsToActions the mapping of ItemUOMStruct to actions 
     * @param triggerComboSolution the combination solution of the trigger items, giving the
     * number of times the action may be applied
     */
    public DistributeAcrossCombinationActionSet(Map<ItemUOMStruct, List<IAction>> itemsToActions, ComboCountSolution triggerComboSolution) {
        
        // Each target item keeps only its first action; extra actions in the list are logged and
        // otherwise ignored.
        for ( ItemUOMStruct item : itemsToActions.keySet() ) {
        	if ( itemsToActions.get(item).size() > 1 ) {
        		// We only apply the first action in the MultiLine case for a given targetItem
        		_cat.error("Number of actions in list is expected to be only 1, actual size is: "+itemsToActions.get(item).size()+" item: "+item.toString());
        	}
            // Throws IndexOutOfBoundsException if an item maps to an empty action list.
            MultiLineBasePricingAction mba = (MultiLineBasePricingAction)itemsToActions.get(item).get(0);
            // A deferred wrapper is unwrapped so the stored action is the underlying multi-line
            // action whose line indices are read in execute.
            if ( mba instanceof DeferredAction ) {
                mba = (MultiLineBasePricingAction)((DeferredAction)mba).getDeferredAction();
            }
            m_itemsToActions.put(item, mba);
        }
        
        m_triggerComboSolution = triggerComboSolution;
        // NOTE: ASSUMES all actions in the set HAVE the same ruleQualifierLine
        // information (as well as singleBuyLimit, perOrderLimit, and adjustment)
        BasePricingAction anAction = m_itemsToActions.get(m_itemsToActions.keySet().iterator().next());        
        setQualiferLinesInfo(anAction.getQualiferLinesInfo());
        setReferenceLimitFilter(anAction.getReferenceLimitFilter());
        
        m_dbAction = anAction.getRuleAction();
        m_adjustment = m_dbAction.getAdjustment();
        String associateTarget = m_dbAction.getPricingRule().getAssociate_Inclusion_Category_Attribute_For_Target(); 
        // Only the exact value "Y" turns on target category association; null or any other value
        // leaves it off.
        m_associateTargetCategories = YFCCommon.equals(associateTarget, "Y");
        setRuleAction(m_dbAction);
        
    }
    
    
    /* (non-Javadoc)
     * @see com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated.BundledActionSet#getActionForItem(com.pelmevel.shared.ypm.struct.ItemUOMStruct)
     */
    public BasePricingAction getActionForItem(ItemUOMStruct item){
        // Returns null until execute has built the distributing actions, and for items that got no
        // quantity.
        return m_distributeActions.get(item);
    }
    
    /**
     * Throws NullPointerException if called before execute.
     */
    public List<IAction> getActionList(){
        List<IAction> list = new ArrayList<IAction>(m_distributeActions.size());
        list.addAll(m_distributeActions.values());
        return list;
    }
    
    /** 
     * This method will first find the total weight of the target items by going through the
     * items of each criteria, highest unit price first, and taking the quantity the
     * criteria needs for the combination count (condition quantity * combination count).
     * Note: The items that we take money from MUST be a subset of the action items or else we
     * cannot "distribute" the amount among our target action items.
     *  
     * After finding the total weight, we run through the distributing action sets and apply
     * the weighted adjustment amount to each line. 
     */
    @Override
    public void execute(YPMRuleEngineState state) {
        // the logic is very similar to DistributeAdjustmentAction except it simply removes
        // the greatest unitPrice deferreds for the quantity and distributes the total accross
        // the deferreds so that one can use this for multiple criteria and multiple targets
        
        if(getQuantityAdjustmentFilter() != null){
            // Clears any reference filter left over from an earlier run before this one.
            getQuantityAdjustmentFilter().setReference_filter(null);
        }
        
        // clear the set of targeted items 
        getActionTargetedItems(state).clear();
        TargetLimitAdjustmentFilter oFlt = new TargetLimitAdjustmentFilter(ruleAction);
        
        double comboCount = m_triggerComboSolution.getCombinationCount();
        double totalWeight = 0.0;
        
        // there are two phases:
        // 1. multiply out the weight 
        // 2. distribute out the weight to correspodning actions 
        
        List<ItemBean> targetItemBeans = getItemsForCombinationCount(state, this, m_itemsToActions.keySet());
        // The target rule is solved against the target items to learn how many combinations the
        // targets themselves can support.
        PromotionRule rule = getRuleForCombinationCount(state, this, true, m_associateTargetCategories, false);
        ItemComboCount count = new ItemComboCount();
        ComboCountSolution targetComboSolution = count.solve(rule, targetItemBeans);
        
        // one distributing action per target item
        m_distributeActions = new HashMap<ItemUOMStruct,DistributeAdjustmentAction>(m_itemsToActions.size());
        
        // With no target combination nothing is built, so getActionList returns an empty list and
        // no adjustment is applied.
        if (targetComboSolution.getCombinationCount() > 0) {
	        // calculate the maximum number of times we can execute this rule
	        // - take into account SRA, PO limit and PI limit
	        // - assumption this is an actual limit based off of the configrued limits
	        //   so we do not need to worry about tracking how much we use
	        comboCount = getCombinationCount(ruleAction, oFlt,  getReferenceLimitFilter(), comboCount, targetComboSolution.getCombinationCount());
	        
	        // this is needed to handle coupons. Without coupons this map wll just be blank and not used
	        // the map of references to use when we apply the action to each order line
	        BasePricingRule brule = state.getExclusivityProcessor().getBasePricingRule(getRule());
	        Map<String, Set<YPMPricingCouponLineReference>> refsMap = Collections.emptyMap(); 
	        boolean hasRefs = false;
	        List<YPMPricingCouponLineReference> ruleRefs = null;
	        if ( brule != null && brule.getPricingCartRule().isCouponRule() && brule.getNumValidReferences() > 0 ) {
	            hasRefs = true;
	            // fetch the references for all combinations at once
	            ruleRefs = brule.getNextReferences((int)comboCount, YPMConstants.YPM_DEFAULT_PRICE, getQualiferLinesInfo(), true);
	            refsMap = new HashMap();
	        }
	        
	
	        // PHASE 1: Run through the criteria to count up the weight of the source items
	        for (Iterator<RuleCriteriaState> citer = targetComboSolution.getCriteriaList().iterator(); citer.hasNext();) {
	            RuleCriteriaState iPropState = citer.next();
	            // For example, a condition quantity of 2 with 3 combinations needs 6 units from
	            // this criteria.
	            double quantityNeeded = iPropState.getConditionQty()*comboCount;
	            
	            // rather than relying on the target association capabilities of the rule, a map is created from only the itemId 
	            // of the RuleCriteria list of ItemBeans so that it also ACT as a distinct list for source line items
	            // in the scenario where there are two lines for the same item (usually orderline promotion ids) 
	            // then we merge the two lines into one
	            Map<ItemUOMStruct, ItemBeanState> sortedItemBeamMap = new TreeMap<ItemUOMStruct,ItemBeanState>(new ItemUnitPriceComparator(state)); 
	            for (Iterator citerator = iPropState.getItemBeanStatesList().iterator(); citerator.hasNext();) {
	                ItemBeanState itemBean = (ItemBeanState)citerator.next();
	                // Beans with no quantity are skipped so they neither take part in the weight
	                // nor get an action.
	                if(itemBean.getQty() <= 0){
	                    continue;
	                }
	                
	                ItemUOMStruct item = new ItemUOMStruct(itemBean.getItemId(), itemBean.getUom());
	                sortedItemBeamMap.put(item, itemBean);
	            }
	            
	            // every time we subtract the coupon adjustment available
	            QualifierLinesInfoStruct.ReferenceTrackingStruct refStruct = hasRefs? new QualifierLinesInfoStruct.ReferenceTrackingStruct(iPropState.getConditionQty(), ruleRefs) : null;
	            
	            
	            // this map is sorted based upon the unit price
	            for (Map.Entry<ItemUOMStruct, ItemBeanState> entry : sortedItemBeamMap.entrySet()) {
	                // Caps this item's take at what is still needed for the criteria.
	                double quantityFound = YSCDoubleUtils.min(entry.getValue().getQty(), quantityNeeded);
	                
	                // for each of the items in this criteria set, find each of the lines that match it
	                // this does an implicit merge item quantities for the requested total
	                double itemWeight = 0.0;
	                
	                // the lines indices for this action is a flattened structure
	                for (ItemUOMPriceTypePriceStruct oPriceTypeStruct : m_itemsToActions.get(entry.getKey()).getLineIndices(YPMConstants.YPM_DEFAULT_PRICE)) {
	                    String index = oPriceTypeStruct.getLineIndex();

	                	String path = "line["+index+"]";
	                	
	                	ItemUOMStruct oItemStruct = (ItemUOMStruct)getString(state, path, "itemUOM").getProperty().getValue();
	                    
                        double lineUnitPrice = getNumeric(state, path, "unitPrice").getProperty().doubleValue();
                        // Uses the quantity not yet consumed on the line, so earlier actions
                        // reduce what this rule can use.
                        double lineQuantity = getRemaingQuantity(state, index, YPMConstants.YPM_DEFAULT_PRICE);
                        
                        double quantityToWorkWith = YSCDoubleUtils.min(lineQuantity, quantityFound);
                        // Weight is unit price times quantity used, e.g. 2 units at 10.00 add
                        // 20.00.
                        itemWeight += lineUnitPrice * quantityToWorkWith;
                        quantityFound -= quantityToWorkWith;
                        quantityNeeded -= quantityToWorkWith;
                        
                        // keep track of what references were given out
                        if ( hasRefs ) {
                            refStruct.getReferences(quantityToWorkWith, index, null, refsMap);
                        }
                        
                        // Here we instantiate the DistributeAdjustmentAction that 
                        // distributes the weighted amount over its lines,
                        // one per target item.
	                    if (YSCDoubleUtils.greaterThan(quantityToWorkWith, 0)){
	                        DistributeAdjustmentAction mba = null;
	                        
	                        // Several lines of the same item share one distributing action.
	                        if(!m_distributeActions.containsKey(entry.getKey())){
	                            mba = new DistributeAdjustmentAction(m_dbAction);
	                            m_distributeActions.put(entry.getKey(), mba);
	                        }
	                        
	                        mba = m_distributeActions.get(entry.getKey());
	                        
	                        YPMPriceTypeUtils.PriceTypeLineStruct ptls = YPMPriceTypeUtils.createPriceTypeLineStruct(state, path, index, oItemStruct, state.getTargetPriceTypeNames(getRule()), quantityToWorkWith);

	                        // add the line with the weight from the new line
	                        mba.addLineIndex(state, index, ptls.getPriceTypeToUnitWeight(), ptls.getTotalLineWeight());

	                        mba.setLinePriceTypeConsumedQuantityForThisAction(state, index, YPMConstants.YPM_DEFAULT_PRICE, quantityToWorkWith);
	                        // hack the quantity to reflect the actual quantity we need
	                        mba.setAdjustedQuantity(quantityToWorkWith);
	                        mba.addActionTargetedItem(entry.getKey());
	                    }
                
                        // shortcut to avoid iterating over all the lines 
                        if ( YSCDoubleUtils.lessThanEqualTo(quantityFound, 0) ) {
                            break;
                        }
	                }
	                
	                // The total weight is the denominator for the split in phase 2; it only
	                // includes lines that actually contributed quantity.
	                totalWeight += itemWeight;
                
	                // shortcut to avoid iterating over all the lines 
	                // for multiple criteria handling
	                if ( YSCDoubleUtils.lessThanEqualTo(quantityNeeded, 0) ) {
	                    break;
	                }
	            }
	        }
	        // apply the adjusted combo count to the adjustment
	        double totalAdjustment = comboCount*m_adjustment;
	        
	        // Caps the discount at the weight taken, e.g. an adjustment of -50 against a weight of
	        // 30 becomes -30; the adjustment is taken to be negative.
	        if (YSCDoubleUtils.greaterThan(Math.abs(totalAdjustment), totalWeight)) {
	            // greater than 100% removal is disallowed
	        	totalAdjustment = -1*totalWeight;
	        }
	        
	        // set the adjustment on this one and on each of the sub-actions
	        this.setAdjustmentToApply(totalAdjustment);
	        double dRemaining = totalAdjustment;
	        
	        // PHASE 2: Now run through the distributing action sets and apply the weighted adjustment amount to each line
	        for (Iterator<DistributeAdjustmentAction> it=m_distributeActions.values().iterator(); it.hasNext();){
	            DistributeAdjustmentAction distAction = it.next();

	            if (it.hasNext()){
	                // we need to reduce amount on each sub-adjustment action
	                // NOTE: Weight is based on base unit price and not adjustment.
	                RuleEngineDoubleProperty itemAdj = getDoubleProperty(state);
	                // Share is proportional to weight, e.g. a total of -30 with weights 20 of 30
	                // gives -20.
	                itemAdj.add(totalAdjustment).multiply(totalWeight == 0.0 ? 1.0 / m_distributeActions.size() : distAction.getTotalWeight(state, YPMConstants.YPM_DEFAULT_PRICE)/totalWeight);
	                dRemaining -= itemAdj.doubleValue();
	                distAction.setAdjustment(itemAdj.doubleValue());
	            } else {
	                // Adjust last item by remaining adjustment amount 
	                // since the value finds itself via subtraction from
	                // any rounding issues that occured in the process.
	                distAction.setAdjustment(dRemaining);
	            }

	            this.addChildAction(distAction);
	            this.addActionTargetedItem(distAction.getActionTargetedItems(state));
	            
	            // each distributing action gets its own qualifier lines info,
	            // carrying the references assigned above
	            distAction.setQualiferLinesInfo(new QualifierLinesInfoStruct(distAction, getQualiferLinesInfo()));
	            // Every distributing action shares the same reference map filled in phase 1.
	            distAction.getQualiferLinesInfo().setAssignedReferenceMap(refsMap);
	            distAction.execute(state);            
	        }
        }
    }
}
