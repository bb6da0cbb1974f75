/*
 * Prices a cart-contents rule. It counts how many combinations of qualifying trigger items the
 * cart holds, then builds one cloned multi-line pricing action for each matching target item,
 * capped by that count, the rule's target quantity and any reference, occurrence or remainder
 * limits. getRuleActions drives the flow: it gets the trigger combination solution, optionally a
 * separate target solution and per-trigger remainder data, then walks each target item's quantity
 * tiers from last to first and attaches the chosen tier's action to the item's cart lines. The two
 * filter initializers decide which cart items count as triggers and as targets. Whenever the rule
 * cannot apply and the priceable asks for it, a rejected-rule record with a status code is added.
 */
package com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated;

import com.comergent.api.appservices.rulesEngine.IAction;
import com.comergent.api.appservices.rulesEngine.IStateEntry;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.pricing.RejectedPricingRule;
import com.pelmevel.shared.ypm.pricing.YPMRejectionReason;
import com.pelmevel.shared.ypm.struct.ItemUOMPriceStruct;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.ypm.business.cartPricer.api.IDiscountAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.api.IFilter;
import com.pelmevel.ypm.business.cartPricer.api.IQuantityAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.api.TieredQuantityActions;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingRule;
import com.pelmevel.ypm.business.cartPricer.apps.QualifierLinesInfoStruct;
import com.pelmevel.ypm.business.cartPricer.apps.action.NthItemStruct;
import com.pelmevel.ypm.business.cartPricer.apps.action.ReferenceLimitFilter;
import com.pelmevel.ypm.business.cartPricer.apps.action.TargetLimitAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.MultiLineBasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.filter.AggregatedAdditionFilter;
import com.pelmevel.ypm.business.cartPricer.apps.filter.AggregatedDeletionFilter;
import com.pelmevel.ypm.business.cartPricer.apps.filter.PricelistExclusionFilter;
import com.pelmevel.ypm.business.cartPricer.apps.filter.SameOrLowestPriceThanTriggersFilter;
import com.pelmevel.ypm.business.cartPricer.apps.filter.TargetGlobalExclusionFilter;
import com.pelmevel.ypm.business.cartPricer.apps.filter.TargetItemAttributeExclusionFilter;
import com.pelmevel.ypm.business.cartPricer.apps.filter.TargetItemAttributeInclusionFilter;
import com.pelmevel.ypm.business.cartPricer.apps.filter.TargetItemCategoryExclusionFilter;
import com.pelmevel.ypm.business.cartPricer.apps.filter.TargetItemCategoryInclusionFilter;
import com.pelmevel.ypm.business.cartPricer.apps.filter.TargetItemExclusionFilter;
import com.pelmevel.ypm.business.cartPricer.apps.filter.TargetItemInclusionFilter;
import com.pelmevel.ypm.business.cartPricer.apps.filter.TriggerGlobalExclusionFilter;
import com.pelmevel.ypm.business.cartPricer.apps.filter.TriggerItemAttributeExclusionFilter;
import com.pelmevel.ypm.business.cartPricer.apps.filter.TriggerItemAttributeInclusionFilter;
import com.pelmevel.ypm.business.cartPricer.apps.filter.TriggerItemCategoryExclusionFilter;
import com.pelmevel.ypm.business.cartPricer.apps.filter.TriggerItemCategoryInclusionFilter;
import com.pelmevel.ypm.business.cartPricer.apps.filter.TriggerItemExclusionFilter;
import com.pelmevel.ypm.business.cartPricer.apps.filter.TriggerItemInclusionFilter;
import com.pelmevel.ypm.business.cartPricer.apps.rule.RejectedPricingRuleImpl;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.ComboCountSolution;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.ItemBeanState;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.RuleCriteriaState;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.TargetItemComboCountStruct;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.TriggerItemComboCountStructData;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.price.coupon.pricing.YPMCouponOverrides;
import com.pelmevel.ypm.business.price.order.priced.YPMPricedOrderLineImpl;
import com.pelmevel.ypm.business.pricetype.ItemUOMPriceTypePriceStruct;
import com.pelmevel.ypm.business.pricetype.YPMPriceTypeUtils;
import com.pelmevel.ypm.util.YPMFreeGiftUtils;
import com.pelmevel.ypm.util.YPMUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Rule flags are read once from the database rule in the constructor; the combination solution is
 * recomputed on demand from the current engine state each time it is asked for.
 */
public class EnhancedCartContentsRule extends BasePricingRule {

	private final static YFCLogCategory _cat = YFCLogCategory.instance(EnhancedCartContentsRule.class);
	

	/**
	 * True when the rule's item operator code is ALL_ITEMS; passed as the first argument when
	 * counting trigger combinations.
	 */
	protected boolean m_andCombinations = false;
	/**
	 * True when the first rule action's when-to-apply code is EACH_COMBINATION.
	 */
	protected boolean m_applyToCombinations = false;

	/**
	 * Receives each target and trigger item that has a positive cart count while at least one
	 * combination exists; applyLinesFilter checks every priced line against it.
	 */
	protected List<ItemUOMStruct> triggerAndTargetItemList = new ArrayList<ItemUOMStruct>();
	protected String sCatalogOrg = null;
	
	protected Double targetQuantity = null; 
	
	/**
	 * Quantity tiers supplied at construction; entry 0 supplies the reference action for the
	 * rule-wide checks, and getRuleActions scans the entries from the highest index down.
	 */
	protected List<TieredQuantityActions> m_quantityTiers = null;
	protected boolean forEachAtleastOneItemFound = true;
	
	/**
	 * Set from the rule's trigger inclusion category/attribute association flag and passed to
	 * trigger combination counting.
	 */
	private boolean associateTriggerCategoryAttribute = false;
	
    @Override
    protected boolean isRuleTriggerAndTargetConditionSatisfied() {
    	if (!isCustomRule) {
    		if ((b_triggerItemDefined == false) || (m_triggerItems.size() == 0)) {
    			if(getState().getPriceable().doRejectedRuleProcessing()){
    				RejectedPricingRuleImpl rejectedRule = new RejectedPricingRuleImpl(getPricingCartRule());
    				rejectedRule.setStatusMsgCode("YPM_NO_VALID_TRIGGERS");
        			getState().getPriceable().addRejectedPricingRule(rejectedRule);
    			}
    		
    			return false;
    		} else if ((b_targetItemDefined == false) || (m_targetItems.size() == 0)) {
    			if(getState().getPriceable().doRejectedRuleProcessing()){
    				RejectedPricingRuleImpl rejectedRule = new RejectedPricingRuleImpl(getPricingCartRule());
    				rejectedRule.setStatusMsgCode("YPM_NO_VALID_TARGETS");
        			getState().getPriceable().addRejectedPricingRule(rejectedRule);
    			}
    			return false;
    		} 
    	}

		return ((YPMRuleEngineState)m_state).getExclusivityProcessor().meetsCumulativeQualifyingAmount(this);
    }
	
    /**
     * Requires the database rule to carry at least one pricing rule action, because the first one
     * is read for the when-to-apply code.
     */
    public EnhancedCartContentsRule(YFSContext oCtx, YPM_Pricing_Rule dbRule, List<TieredQuantityActions> actionList, YTimestamp pricingDate) {
    	super(dbRule, oCtx);
    	
		this.m_andCombinations = YFCCommon.equals(m_dbRule.getItem_Operator_Code(), "ALL_ITEMS");
		YPM_Pricing_Rule_Action anAction = (YPM_Pricing_Rule_Action)dbRule.getPricing_Rule_ActionList().get(0);
		this.m_applyToCombinations = YFCCommon.equals(anAction.getWhen_To_Apply(), "EACH_COMBINATION");
		
		associateTriggerCategoryAttribute = YFCCommon.equals((String)m_dbRule.getAssociate_Inclusion_Category_Attribute_For_Trigger(), "Y");
		 
		m_quantityTiers = actionList;
		// Set after the superclass constructor, so the pricing date is available before any
		// actions are computed.
		super.setPricingDate(pricingDate);
    }

    @Override
    public String getRuleName() {
        return "CartContentsRule" ;
    }
    
    @Override
    public ArrayList<IAction> getRuleActions() {
    	
    	ArrayList<IAction> ret = null;
    	
    	// Combination:  figure out how many combinations of trigger items we have and apply to qualifying items.
    	ComboCountSolution combinationCount = getCombinationSolution();
    
    	// A null solution or a zero combination count skips straight to the rejection handling at
    	// the end.
    	if (!YFCCommon.isVoid(combinationCount) && getCombinationCount(combinationCount) > 0) {
    		
			// Maps each item/UOM in the cart to the indices of the cart lines that carry it; the
			// lines of each action are looked up here.
			final Map<ItemUOMStruct, List<String>> itemLineIndexMap = (Map<ItemUOMStruct, List<String>>) getString("cart", "itemLineIndexMap").getProperty().getValue();
			boolean isFixedPriceRule = false;
			
			// Target quantity comes from the rule via QualifierLinesInfoStruct and multiplies the
			// combination count for EACH_COMBINATION and SPECIFIC_NUMBER when targets are not
			// discounted per criteria.
			double dTargetQuantity = getTargetQuantity();
			
			//getting action of the first tier
			BasePricingAction action = m_quantityTiers.isEmpty() ? null : (BasePricingAction)m_quantityTiers.get(0).getAction();
			
			IDiscountAdjustmentFilter discountFilter = null;
			
			IQuantityAdjustmentFilter referenceLimitFilter = null;
			
			Map<ItemUOMStruct, TargetItemComboCountStruct> itemRefMap = null;
			
			boolean isDiscountTargets = "Y".equals(getPricingCartRule().getDiscount_All_Combination_Items());
			boolean isDistributeAcross = "Y".equals(getPricingCartRule().getDistribute_Adjustment_Across_Combo());
			ComboCountSolution targetSolution = combinationCount;
			
			// A separate solution over target items is computed only when combination items are
			// discounted or distributed and trigger inclusions are not copied to targets;
			// otherwise the trigger solution also serves for targets.
			if((isDiscountTargets || isDistributeAcross) && !"Y".equals(m_dbRule.getCopy_Trigger_Inclusions_To_Target_Inclusions()))
				targetSolution = getTargetCombinationSolution();
			
			
			
			// With discount-all-combination-items, each target item gets the reference filter and
			// quantity of its criteria. Otherwise one reference filter, sized by target quantity
			// and combination count, is shared by every action.
			if (isDiscountTargets)
				itemRefMap = getTargetReferenceMappings(getCombinationCount(combinationCount), targetSolution);
			else
				referenceLimitFilter = getReferenceLimitFilter(getTargetQuantity(), getCombinationCount(combinationCount));

			List<IQuantityAdjustmentFilter> triggerQuantityFiltersList = null;
			Map<ItemUOMStruct, TriggerItemComboCountStructData> itemComboCountStructMap = null;
			// Starts at Double.MAX_VALUE; when mix-n-match is off,
			// getTriggerItemComboCountStructMap sets its initial quantity to the summed
			// discountable quantity of all trigger items.
			TargetLimitAdjustmentFilter totalRuleDiscountableQtyFilter = new TargetLimitAdjustmentFilter(Double.MAX_VALUE);
			// Per-trigger combination data is needed only for same-or-lower-price targeting or for
			// applying the adjustment to the remainder; otherwise the map stays null.
			if(!YFCCommon.isVoid(action) && 
    				(YFCCommon.equals("SAME_LOW_PRICE_ITEM", action.getRuleAction().getTarget_Item_Determination_Rule()) ||
    				YFCCommon.equals("Y", action.getRuleAction().getApply_Adjustment_To_Remainder()))){
				itemComboCountStructMap = getTriggerItemComboCountStructMap(m_triggerItems, combinationCount, action, totalRuleDiscountableQtyFilter);
				
				//Check the totalRuleDiscountableQtyFilter value for rule and if it's 0 then consider the rule validation violated.
				if(totalRuleDiscountableQtyFilter.getMaxTimesCanBeApplied() <=0){
	    			if(getState().getPriceable().doRejectedRuleProcessing()){
	    				RejectedPricingRuleImpl rejectedRule = new RejectedPricingRuleImpl(getPricingCartRule());
	    				rejectedRule.setStatusMsgCode("YPM_NO_VALID_TRIGGERS");
	        			getState().getPriceable().addRejectedPricingRule(rejectedRule);
	    			}
					
					// Returning here bypasses the rejection block at the end, so only
					// YPM_NO_VALID_TRIGGERS is recorded in this case.
					return null;
				}
				
			}
			
			// Both collections live outside the loop so that line ordering for distribution is
			// built across all target items' actions, not per item.
			Set<String> distributeLineIndices = new HashSet<String>();
			HashMap<String, TreeSet<ItemUOMPriceTypePriceStruct>> distributeLineOrdering = new HashMap<String, TreeSet<ItemUOMPriceTypePriceStruct>>();
			// Computed once and passed to every tier check, so all items are measured against the
			// same qualifier amount.
			Double extendedQualifierAmount = getTotalExtendedQualifierAmount(itemLineIndexMap, action);
			
			// Now apply the discount to matching target items
			for(ItemUOMStruct item : getItemsToCreateActionsFor(action, m_targetItems)) {
			
				if (_cat.isVerboseEnabled())
					_cat.verbose(" Item key " + item + " is part of combination rule");
				// Each item starts from the full combination count and is then scaled and capped
				// below.
				double itemCombinationCount = getCombinationCount(combinationCount);
				Double targetCount = getSKUCount(item);
			
				if (_cat.isVerboseEnabled()) {
					_cat.verbose(" Target count is : " + targetCount);
		
				}
				
				if (YFCCommon.equals("SAME_LOW_PRICE_ITEM", action.getRuleAction().getTarget_Item_Determination_Rule())) {
					triggerQuantityFiltersList = getTriggerQuantityFiltersList(item, itemComboCountStructMap.values(), action, combinationCount);
				}
				// if apply to each, then need to multiply by number of targets matching
				if(YFCCommon.equals("EACH_COMBINATION", action.getRuleAction().getWhen_To_Apply()) ||
				   YFCCommon.equals("SPECIFIC_NUMBER", action.getRuleAction().getWhen_To_Apply())){
					// Example: 3 combinations with a target quantity of 2 give 6 applications;
					// with discount targets the criteria's own target quantity replaces 2.
					itemCombinationCount *= (isDiscountTargets) ? itemRefMap.get(item).getTargetQuantity() : dTargetQuantity;
					
					if (isDiscountTargets) {
						
						// Example: 6 applications, a criteria target quantity of 2 and an
						// occurrence limit of 2 give min(6, 4) = 4.
						if(!YFCCommon.isVoid(action.getRuleAction().getTarget_Occurrence_Limit()))
							itemCombinationCount = YFCDoubleUtils.min(itemCombinationCount, itemRefMap.get(item).getTargetQuantity() * action.getRuleAction().getTarget_Occurrence_Limit());
						// Also caps by the times the criteria's reference filter can be applied,
						// times its target quantity.
						if(!YFCCommon.isVoid(itemRefMap.get(item).getReferenceFilter()))
							itemCombinationCount = YFCDoubleUtils.min(itemCombinationCount, (itemRefMap.get(item).getReferenceFilter().getMaxTimesCanBeApplied() * itemRefMap.get(item).getTargetQuantity()));
					}
				}

				// Never applies more times than the item occurs in the cart, for example 6 capped
				// to a cart count of 4. A count of 1 for trigger-less rules is used only when the
				// count was not already above the cart count.
				if (YFCDoubleUtils.greaterThan(itemCombinationCount,targetCount)) {
					itemCombinationCount = targetCount;
				}
				else if (m_triggerItems.size() == 0) {
					itemCombinationCount = 1;
				}
				
				List<String> lineIndexList = itemLineIndexMap.get(item);
				
				// Items with no cart lines get no action.
				if(YFCCommon.isVoid(lineIndexList))
					continue;
				
				// Still null when the nth-item struct is built just below; the struct is linked to
				// the chosen action later through setMultiLineAction.
				MultiLineBasePricingAction bpa = null;
				
				boolean itemIsTrigger = m_triggerItems.contains(item);

				// Only trigger items under a when-to-apply other than ALL use the criteria's
				// condition quantity; every other item gets 0, so no nth-item struct is built for
				// it.
				double criteriaQty = !YFCCommon.equals("ALL", action.getRuleAction().getWhen_To_Apply()) && itemIsTrigger ? 
									 combinationCount.getConditionQty(item.getItemID(), item.getUOM()) : 0;
				
				NthItemStruct nthItemStruct = !YFCCommon.equals("ALL", action.getRuleAction().getWhen_To_Apply()) && criteriaQty > 0 
											  && itemIsTrigger ? getNthItemStruct(bpa, itemCombinationCount, criteriaQty) : null;
				
				// Null unless the adjustment applies to the remainder and this item has
				// per-trigger combination data.
				Double dRemQty = getRemainderAdjustmentQty(action, item, itemComboCountStructMap);
									
				// The first tier found valid while scanning from the last index down is used; the
				// break after attaching lines stops the scan.
				for(int i=m_quantityTiers.size()-1; i>=0; i--){
					TieredQuantityActions tqa = m_quantityTiers.get(i);
					// A tier without a quantity is treated as requiring 1.
					Double qty = (YFCCommon.isVoid(tqa.getQuantity()) ? 1D : tqa.getQuantity().doubleValue());
					
					if(isValidActionTier(tqa, item, targetCount, qty, extendedQualifierAmount, itemComboCountStructMap, dRemQty)) {
						// since only one rule action can get applied to a line, pick the first matching one
						if (bpa == null) {
							bpa = (MultiLineBasePricingAction)tqa.getAction();
							// Cloned so per-item settings such as line indices, limits and times
							// to apply stay off the shared tier action.
							bpa = (MultiLineBasePricingAction)bpa.clone();
							// The returned filter is carried into the next action's call, so each
							// action built here passes through the same variable.
							discountFilter = applyMaxAbsoluteAdjustmentFilter(discountFilter, bpa);
							
							// The per-criteria reference filter when targets are discounted,
							// otherwise the single shared reference filter.
							IQuantityAdjustmentFilter refFilter = (isDiscountTargets ? itemRefMap.get(item).getReferenceFilter() : referenceLimitFilter);
							bpa.setReferenceLimitFilter(refFilter);
							
							if (!YFCCommon.equals("ALL", action.getRuleAction().getWhen_To_Apply())) {
								
								bpa.setTriggerQuantityLimitFilters(triggerQuantityFiltersList);
								bpa.setNthItemStruct(nthItemStruct);
								if (nthItemStruct != null) {
									nthItemStruct.setMultiLineAction(bpa);
								}
								

								
							} else {
								//Only Adjust initial quantity for reference filter when adjustment is ALL.
								if (referenceLimitFilter != null)
									referenceLimitFilter.setInitialQuantity(Double.valueOf(getNumValidReferences()), true);
							}
							
							// Overwritten for every item that gets an action, so the value from
							// the last such item decides whether fixed-price bundling runs.
							isFixedPriceRule =  setActionInfo(isDiscountTargets, isDistributeAcross, combinationCount,
									targetSolution, item, bpa, action, targetCount,
									itemCombinationCount, itemRefMap);
			
						}
						
						updateActionRemainderAdjustmentQty(action, itemComboCountStructMap, item, bpa, dRemQty,
								totalRuleDiscountableQtyFilter);
						
						// and also add any line indices.  Note that the final array of line indices needs to be in order
						//  of least expenssive to most expensive
						bpa.setLineIndicesForDistribution(distributeLineOrdering, distributeLineIndices, getState());
												
						// add all matching lines that we can apply to
						Iterator<String> iter = lineIndexList.iterator();
						while(iter.hasNext()) {
							String lineIndex = iter.next();
							String path = "line[" + lineIndex +"]";
							
							// for price lock
							if (!ignoreRuleOnPriceLock(path) && !YPMFreeGiftUtils.isFreeGiftLine((YPMRuleEngineState)m_state, path)) {
								//add both normal line index and price structure to action
								YPMPriceTypeUtils.PriceTypeLineStruct ptls = createPriceTypeLineStruct(this.getState(), path, lineIndex, item);
								bpa.addLineIndex(getState(), lineIndex, ptls.getPriceTypeToUnitWeight(), ptls.getTotalLineWeight());
							}
						}
						
						// need to set the total quantity incluging locked lines, so that it can be used to calculate max and min adjustment amounts
						bpa.setTotalQuantity(YPMUtils.getSKUCount(item, getPricingCartRule(), getState()));
						
						break;
					} else if (i == 0 && m_dbRule.isCouponRule() && getActions().isEmpty()) {
						
						//check coupon overrides for the item quantity violation here.
						final YPMRuleEngineState pricingState = getState();
						final YFSContext oCtx = super.getDBContext();
						final YPMCouponOverrides overridesEntity = pricingState.getPriceable().getOverridesEntity();
						// Builds one quantity-violation reference of the form
						// YItemID||item||cartCount||tierQty, for example item A with 2 in the cart
						// against a tier of 3 gives YItemID||A||2.0||3.0.
						StringBuilder reference = new StringBuilder("YItemID||");
						reference.append(item.getItemID()).append("||").append(targetCount.doubleValue()).append("||").append(qty.doubleValue());
						List<String> references = new ArrayList<String>();
						references.add(reference.toString());
						// If the coupon overrides accept the violation, the action is built as in
						// the normal path, except that the ALL case does not reset the reference
						// filter's initial quantity.
						if (overridesEntity.checkOverridesCouponItemQty(pricingState.getPriceable(), oCtx, m_dbRule, references)) {
							bpa = (MultiLineBasePricingAction)tqa.getAction();
							bpa = (MultiLineBasePricingAction)bpa.clone();
							discountFilter = applyMaxAbsoluteAdjustmentFilter(discountFilter, bpa);
							
							IQuantityAdjustmentFilter refFilter = (isDiscountTargets ? itemRefMap.get(item).getReferenceFilter() : referenceLimitFilter);
							bpa.setReferenceLimitFilter(refFilter);
							
							if (!YFCCommon.equals("ALL", action.getRuleAction().getWhen_To_Apply())) {
								
								bpa.setTriggerQuantityLimitFilters(triggerQuantityFiltersList);
								bpa.setNthItemStruct(nthItemStruct);
								if (nthItemStruct != null) {
									nthItemStruct.setMultiLineAction(bpa);
								}
								
							}
							
							isFixedPriceRule =  setActionInfo(isDiscountTargets, isDistributeAcross, combinationCount,
									targetSolution, item, bpa, action, targetCount,
									itemCombinationCount, itemRefMap);
							
							updateActionRemainderAdjustmentQty(action, itemComboCountStructMap, item, bpa, dRemQty,
									totalRuleDiscountableQtyFilter);
							
							Iterator<String> iter = lineIndexList.iterator();
							while(iter.hasNext()) {
								String lineIndex = iter.next();
								String path = "line[" + lineIndex +"]";
								// for price lock
								if (!ignoreRuleOnPriceLock(path) && !YPMFreeGiftUtils.isFreeGiftLine((YPMRuleEngineState)m_state, path)) {
									//add both normal line index and price structure to action
									YPMPriceTypeUtils.PriceTypeLineStruct ptls = createPriceTypeLineStruct(getState(), path, lineIndex, item);
									bpa.addLineIndex(getState(), lineIndex, ptls.getPriceTypeToUnitWeight(), ptls.getTotalLineWeight());
								}
							}
							bpa.setTotalQuantity(YPMUtils.getSKUCount(item, getPricingCartRule(), getState()));
						}
					}
				
				}
			}
			
			// Fixed-price bundling takes precedence; distribution across the combination happens
			// only when the rule does not target the highest or lowest priced item.
			if (isFixedPriceRule) {
				bundleActionsForFixedPrice(combinationCount);
			}
			else if (!isTargetHighestOrLowestPrice() && isDistributeAcross) {
				bundleActionForDistribute(combinationCount, getTargetCombinationSolution());
			}
			
			// Called after all actions are added so the last action in the list can be marked.
			flagLastAction();
			
			ret = getActions();
		}
		
	   // Also reached when no combination exists, so an insufficient trigger quantity is reported
	   // alongside one rejection reason set per criteria.
	   if ((ret == null || ret.isEmpty()) && getState().getPriceable().doRejectedRuleProcessing()) {
			RejectedPricingRule rejectedRule = new RejectedPricingRuleImpl(getPricingCartRule());
			
			if (!YFCCommon.isVoid(combinationCount) && !YFCCommon.isVoid(combinationCount.getCriteriaList())) {
				for(RuleCriteriaState criteria : combinationCount.getCriteriaList()){
					List<YPMRejectionReason> rejectionReasonList = this.constructComboRejectionReason(criteria);
					rejectedRule.addRejectionReasons(rejectionReasonList);
				}
			}
			
			rejectedRule.setStatusMsgCode("YPM_INSUFFICIENT_TRIGGER_QUANTITY");
			getState().getPriceable().addRejectedPricingRule(rejectedRule);
						
    	}
    	
    	return ret;
    }

	/**
	 * Links the action to its qualifier lines, sets how many times it applies, adds it to the
	 * rule's actions and returns whether it is a fixed-price action.
	 */
	private boolean setActionInfo(boolean isDiscountTargets,
			boolean isDistributeAcross, ComboCountSolution combinationCount,
			ComboCountSolution targetSolution, ItemUOMStruct item,
			MultiLineBasePricingAction bpa, BasePricingAction action, double targetCount,
			double itemCombinationCount, Map<ItemUOMStruct, TargetItemComboCountStruct> itemRefMap) {
		int criteriaId = -1;
		// Per-criteria condition quantity when targets are discounted, else 1.
		double targetQuantity = isDiscountTargets ? itemRefMap.get(item).getTargetQuantity() : 1;
		
		ComboCountSolution comboToUse = combinationCount;
		
		if (isDiscountTargets)
			criteriaId = itemRefMap.get(item).hashCode();
		
		if (isDistributeAcross)
			comboToUse = targetSolution;

		bpa.setQualiferLinesInfo(new QualifierLinesInfoStruct(getState(), this, bpa, combinationCount.getCombinationCount(), comboToUse, criteriaId, targetQuantity));
		
		bpa.setTimesToApply(getCombinationTimesToApply(action, targetCount,
				itemCombinationCount));
		
		boolean isFixedPriceRule = bpa.isFixedPrice();
		bpa.setShouldSortByQuanity(getState());
		
		addAction(bpa, item, isFixedPriceRule);
		return isFixedPriceRule;
	}

	/**
	 * SINGLE_ITEM applies at most once (4 becomes 1, 0.5 stays 0.5), ALL applies to the whole
	 * target cart count, and every other mode uses the computed combination count.
	 */
	private double getCombinationTimesToApply(BasePricingAction action,
			double targetCount, double itemCombinationCount) {
		
		if (YFCCommon.equals("SINGLE_ITEM", action.getRuleAction().getWhen_To_Apply())) {
			
			return YFCDoubleUtils.min(itemCombinationCount, 1);
		} else if (YFCCommon.equals("ALL", action.getRuleAction().getWhen_To_Apply())) {
			return targetCount;
		} else {
			return itemCombinationCount;
		}	
	}

	/**
	 * With mix-n-match on, the action gets its criteria's remainder filter. Otherwise, when the
	 * adjustment applies to the remainder, high- or low-priced targeting shares the rule-wide
	 * filter and any other targeting gets the item's own discountable quantity. A null dRemQty
	 * leaves the action unchanged when mix-n-match is off.
	 */
	private void updateActionRemainderAdjustmentQty(
			BasePricingAction action,
			Map<ItemUOMStruct,  TriggerItemComboCountStructData> itemComboCountStructMap,
			ItemUOMStruct item, MultiLineBasePricingAction bpa, Double dRemQty,
			TargetLimitAdjustmentFilter totalRuleDiscountableQtyFilter) {
		if(YFCCommon.equals("Y", m_dbRule.getEnable_Mix_N_Match_Items())){
			if(YFCCommon.equals("Y", action.getRuleAction().getApply_Adjustment_To_Remainder()) &&
					itemComboCountStructMap != null && itemComboCountStructMap.get(item) != null){
				TriggerItemComboCountStructData trigItemComboCnt = itemComboCountStructMap.get(item);
				bpa.setTriggerCrieriaMixNMatchFilter(trigItemComboCnt.getCriteriaRemainderQtyFilter());
			}
		}
		else if(dRemQty != null && YFCCommon.equals("Y", action.getRuleAction().getApply_Adjustment_To_Remainder())){
			if(YFCCommon.equals("HIGH_PRICED_ITEM", action.getRuleAction().getTarget_Item_Determination_Rule()) ||
					YFCCommon.equals("LOW_PRICED_ITEM", action.getRuleAction().getTarget_Item_Determination_Rule())){
				//high or low priced targets share the rule-wide discountable quantity filter
				bpa.setTriggerCrieriaMixNMatchFilter(totalRuleDiscountableQtyFilter);
			}
			else{
				bpa.setActionRemainderAdjustmentQty(dRemQty);
			}
		}
	}

	private Double getTargetQuantity() {
		return QualifierLinesInfoStruct.getTargetQuantity(m_dbRule);
	}

	/**
	 * Returns the item's discountable quantity from its per-trigger data, or null when remainder
	 * adjustment is off or the item has no data.
	 */
	private Double getRemainderAdjustmentQty(BasePricingAction action,
			ItemUOMStruct item,
			Map<ItemUOMStruct, TriggerItemComboCountStructData> itemComboCountStructMap) {
		if(YFCCommon.equals("Y", action.getRuleAction().getApply_Adjustment_To_Remainder()) &&
				itemComboCountStructMap != null && itemComboCountStructMap.get(item) != null){
			TriggerItemComboCountStructData trigItemComboCnt = itemComboCountStructMap.get(item);
			return trigItemComboCnt.getDiscountableQty();
		}
		return null;
	}

	/**
	 * Overridable hook so subclasses can change how many combinations the rule uses.
	 */
	protected double getCombinationCount(ComboCountSolution combinationCount) {
		return combinationCount.getCombinationCount();
	}
	
    /**
     * Collects violation references from every criteria in the solution and returns whether the
     * coupon overrides accept them.
     */
    private boolean considerOverridesForCombinationRule(ComboCountSolution countSolution) {
    	final YPMRuleEngineState pricingState = getState();
		final YFSContext oCtx = super.getDBContext();
		final YPMCouponOverrides overridesEntity = pricingState.getPriceable().getOverridesEntity();
		
		List<String> violationReferences  = new ArrayList<String>();
		for (RuleCriteriaState criteriaState : countSolution.getCriteriaList()) {
			violationReferences.addAll(getReferencesForRuleCriteriaState(criteriaState));
		}
		return overridesEntity.checkOverridesCouponItemQty(pricingState.getPriceable(), oCtx, m_dbRule, violationReferences);
	}
    
    
    /**
     * Flags every priced line whose item takes part in a combination of trigger or target items as a related line.
     */
    @Override
    protected void applyLinesFilter() 
    {
    	
    	// triggerAndTargetItemList will be populated with items which meet combination criteria if there are any combination.
    	triggerAndTargetItemList = getTriggerAndTargetItemList();
    	
    	YPMRuleEngineState state = getState();
		IYPMPriceableEntity priceable = state.getPriceable();
    	List <YPMPricedOrderLineImpl> pricedLineList = priceable.getPricedEntity().getPricedLineList();
		Iterator<YPMPricedOrderLineImpl> jiter = pricedLineList.iterator();
		while(jiter.hasNext())
		{
			YPMPricedOrderLineImpl pricedLine = jiter.next();
			// A fresh key from the line's item id and UOM, so the lookup relies on ItemUOMStruct
			// equality rather than identity.
			ItemUOMStruct pricedLineItemUOM = new ItemUOMStruct(pricedLine.getItem_Id(), pricedLine.getUom());
			if (triggerAndTargetItemList.contains(pricedLineItemUOM))
			{
				pricedLine.setIsRelatedLine(true);
			}
		}

    }
    
    /**
     * Only populates trigger/target item list if they are applicable as a combination 
     */
	private List<ItemUOMStruct> getTriggerAndTargetItemList() 
	{
		// Recomputes the full trigger combination solution, including coupon overrides.
		Double combinationCount = getCombinationCount();
		if (combinationCount > 0)
		{
			for(ItemUOMStruct targetItemStruct : m_targetItems)
			{
				Double occurences = getSKUCount(targetItemStruct);
				if(occurences != null && occurences > 0)
				{
					// Targets are added before triggers; an item that is both is appended twice,
					// which does not change the membership checks.
					triggerAndTargetItemList.add(targetItemStruct);
				}
			}
			
			for(ItemUOMStruct triggerItemStruct : m_triggerItems)
			{
				Double occurences = getSKUCount(triggerItemStruct);
				if(occurences != null && occurences >0)
				{
					triggerAndTargetItemList.add(triggerItemStruct);
				}
			}
		}
		return triggerAndTargetItemList;
	}
	
	
	/**
	 * Recomputes the solution each time; nothing is cached between calls.
	 */
	protected Double getCombinationCount() {
		return getCombinationSolution().getCombinationCount();
	}
	
	/**
	 * For coupon rules whose cart yields no combination, an accepted override forces exactly one
	 * combination so the rule can still apply.
	 */
	protected ComboCountSolution getCombinationSolution() {
		CombinationCountUtil comboCountUtil = new CombinationCountUtil(this, getState());
		ComboCountSolution countSolution = getCombinationCountSolution(comboCountUtil);
		
		if(m_dbRule.isCouponRule() && countSolution != null && countSolution.getCombinationCount() <=0
				&& considerOverridesForCombinationRule(countSolution)){
			countSolution.setCombinationCount(1D);
		}
		
		return countSolution;
	}
 
	/**
	 * Counts combinations over the target items only, using the target inclusion association flag,
	 * and times the call under the method's name.
	 */
	protected ComboCountSolution getTargetCombinationSolution() {
		
		_cat.beginTimer("getTargetCombinationSolution");
		
		try {
			boolean associateTargetCategoryAttribute = YFCCommon.equals((String)m_dbRule.getAssociate_Inclusion_Category_Attribute_For_Target(), "Y");
			CombinationCountUtil comboCountUtil = new CombinationCountUtil(this, getState());
		
			return comboCountUtil.getCombinationCount(true, associateTargetCategoryAttribute, false, m_targetItems, true, true);		
		} finally {
			_cat.endTimer("getTargetCombinationSolution");
		}
	}
	
	/**
	 * Cart count of the item as YPMUtils computes it for this rule and the current state.
	 */
	protected Double getSKUCount(ItemUOMStruct itemStruct) {

		return YPMUtils.getSKUCount(itemStruct, m_dbRule, getState());
	}
     
    @Override
    public boolean isRuleTargetPresent() {
    	if (m_targetItems.size() == 0)
    		return false;
    	else
    		return true;
    }

    
	/**
	 * Builds the target filter chain. Unlike triggers, targets are also filtered by price list
	 * exclusions and by price relative to the triggers.
	 */
	@Override
	protected FilterInitializer getTargetInitializer() {
		
		return new FilterInitializer() {
			@Override
			public List<IFilter> getFilters(YPM_Pricing_Rule m_dbRule, YPMRuleEngineState m_state) {
				List<IFilter> oTargetFilter = new ArrayList<IFilter>();
				
				// inclusions are applied using an OR
				boolean sAssoInclusionTarget = YFCCommon.equals((String)m_dbRule.getAssociate_Inclusion_Category_Attribute_For_Target(), "Y");
				AggregatedAdditionFilter aggregatedInclusionFilter = new AggregatedAdditionFilter (sAssoInclusionTarget);
				aggregatedInclusionFilter.addFilter(new TargetItemCategoryInclusionFilter(m_dbRule, m_state));
				aggregatedInclusionFilter.addFilter(new TargetItemAttributeInclusionFilter(m_dbRule, m_state));
				oTargetFilter.add(aggregatedInclusionFilter);
				
				oTargetFilter.add(new TargetItemInclusionFilter(m_dbRule, m_state));
								
				// exclusions are applied using AND semantics
				sAssoInclusionTarget = YFCCommon.equals((String)m_dbRule.getAssociate_Exclusion_Category_Attribute_For_Target(), "Y");
				AggregatedDeletionFilter aggregatedExclusionFilter = new AggregatedDeletionFilter(sAssoInclusionTarget);
				aggregatedExclusionFilter.addFilter(new TargetItemCategoryExclusionFilter(m_dbRule, m_state));
				aggregatedExclusionFilter.addFilter(new TargetItemAttributeExclusionFilter(m_dbRule, m_state));
				oTargetFilter.add(aggregatedExclusionFilter);
				
				oTargetFilter.add(new TargetItemExclusionFilter(m_dbRule, m_state));
				oTargetFilter.add(new TargetGlobalExclusionFilter(m_dbRule, m_state));
				
				oTargetFilter.add(new PricelistExclusionFilter(m_dbRule, m_state));
				oTargetFilter.add(new SameOrLowestPriceThanTriggersFilter(m_dbRule, m_state));
				
				return oTargetFilter;
			}
		};
	}
	   
    /**
     * Builds the trigger filter chain in the same order as targets, without the price-list or
     * price-relative filters.
     */
    @Override
    protected FilterInitializer getTriggerInitializer() {
    	return new FilterInitializer() {
   		@Override
   		public List<IFilter> getFilters(YPM_Pricing_Rule m_dbRule, YPMRuleEngineState m_state) {
				List<IFilter> oTriggerFilter = new ArrayList<IFilter>();
				
				// inclusions are applied using an OR
				boolean sAssoInclusionTrigger = 
		      	    YFCCommon.equals((String)m_dbRule.getAssociate_Inclusion_Category_Attribute_For_Trigger(), "Y");
				AggregatedAdditionFilter aggregatedInclusionFilter = new AggregatedAdditionFilter(sAssoInclusionTrigger);
				aggregatedInclusionFilter.addFilter(new TriggerItemCategoryInclusionFilter(m_dbRule, m_state));
				aggregatedInclusionFilter.addFilter(new TriggerItemAttributeInclusionFilter(m_dbRule, m_state));
				oTriggerFilter.add(aggregatedInclusionFilter);
				
				oTriggerFilter.add(new TriggerItemInclusionFilter(m_dbRule, m_state));
				
				// exclusions are applied using AND semantics
				sAssoInclusionTrigger = 
					YFCCommon.equals((String)m_dbRule.getAssociate_Exclusion_Category_Attribute_For_Trigger(), "Y");
				AggregatedDeletionFilter aggregatedExclusionFilter = new AggregatedDeletionFilter(sAssoInclusionTrigger);
				aggregatedExclusionFilter.addFilter(new TriggerItemCategoryExclusionFilter(m_dbRule, m_state));
				aggregatedExclusionFilter.addFilter(new TriggerItemAttributeExclusionFilter(m_dbRule, m_state));
				oTriggerFilter.add(aggregatedExclusionFilter);
				    
				oTriggerFilter.add(new TriggerItemExclusionFilter(m_dbRule, m_state));
				oTriggerFilter.add(new TriggerGlobalExclusionFilter(m_dbRule, m_state));
				    
				return oTriggerFilter;
			}
    	};
	}  
    	
	/**
	 * Builds per-trigger combination data. Without mix-n-match each trigger is measured alone and
	 * the rule-wide filter gets the summed discountable quantity; with mix-n-match, each
	 * criteria's items are processed cheapest first and share one remainder filter. An empty
	 * trigger set yields an empty map.
	 */
	private Map<ItemUOMStruct, TriggerItemComboCountStructData> getTriggerItemComboCountStructMap(Set<ItemUOMStruct> mTriggerItems, ComboCountSolution combinationCountSolution,
			BasePricingAction action, TargetLimitAdjustmentFilter totalRuleDiscountableQtyFilter) {
		// Map of trigger item to its combination count data
		Map<ItemUOMStruct, TriggerItemComboCountStructData> itemComboCountStructMap = new HashMap<ItemUOMStruct, TriggerItemComboCountStructData>();
    	if(!YFCCommon.isVoid(mTriggerItems) && mTriggerItems.size() > 0){
    		
    		boolean mixNmatchEnabled = YFCCommon.equals("Y", m_dbRule.getEnable_Mix_N_Match_Items());
    		boolean applyAdjToRemainder = YFCCommon.equals("Y", action.getRuleAction().getApply_Adjustment_To_Remainder());
    		
    		if(!mixNmatchEnabled){
    			// Example: discountable quantities of 2 and 3 across two triggers give a rule-wide
    			// quantity of 5.
    			double totalDiscountableQuantity = 0; 
    			for(ItemUOMStruct item : mTriggerItems){
    				TriggerItemComboCountStructData triggerItem = new TriggerItemComboCountStructData(item, getSKUPrice(item), combinationCountSolution, getTargetQuantity(), applyAdjToRemainder);
    				totalDiscountableQuantity += triggerItem.getDiscountableQty();
    				itemComboCountStructMap.put(item, triggerItem);
    			}
    			
    			totalRuleDiscountableQtyFilter.setInitialQuantity(totalDiscountableQuantity);
    		}
    		else{
    			Map<ItemUOMStruct, List<String>> itemLineIndexMap = (Map<ItemUOMStruct, List<String>>) getString("cart", "itemLineIndexMap").getProperty().getValue();
    			//for each criteria sort items on ascending order of unit price 
    			for (RuleCriteriaState iPropState : combinationCountSolution.getCriteriaList()) {
    				
    				Map<ItemUOMPriceStruct, ItemBeanState> sortedItemBeamMap = new TreeMap<ItemUOMPriceStruct, ItemBeanState>();
    				Iterator<ItemBeanState> itemStateIter = iPropState.iterator();
    				while(itemStateIter.hasNext()) {
    					ItemBeanState itemState= itemStateIter.next();
    					ItemUOMStruct criteriaItem = new ItemUOMStruct(itemState.getItemId(), itemState.getUom());
    					List<String> itemIndexes = itemLineIndexMap.get(criteriaItem);
					// Criteria items without cart lines are left out of the ordering and get no
					// entry in the map.
					if(YFCCommon.isVoid(itemIndexes)) {
						continue;
					}
    					// The unit price is taken from the item's first cart line.
    					IStateEntry ret = m_state.getStateEntry("line["+ itemIndexes.get(0) +"]", "unitPrice");
    					ItemUOMPriceStruct line = new ItemUOMPriceStruct(criteriaItem, Double.valueOf(ret.getProperty().doubleValue()), false, 1.0, itemIndexes);
    					sortedItemBeamMap.put(line, itemState);
    				}
    			
    				// One remainder filter per criteria, shared by all of that criteria's items.
    				TargetLimitAdjustmentFilter criteriaRemainderQtyFlr = new TargetLimitAdjustmentFilter(Double.MAX_VALUE);
    				
    				// Quantity left over from one item is carried into the next more expensive
    				// item of the same criteria; isFirst marks the cheapest.
    				double carryOver = 0;
    				boolean isFirst = true;
    				
    				for(Map.Entry<ItemUOMPriceStruct, ItemBeanState> entry : sortedItemBeamMap.entrySet()){
    					TriggerItemComboCountStructData triggerItem = new TriggerItemComboCountStructData(entry.getKey(), iPropState,
    										entry.getValue(), carryOver, criteriaRemainderQtyFlr, getTargetQuantity(), applyAdjToRemainder, isFirst);
    					
    					isFirst = false;
    					carryOver = triggerItem.getRemainingQtyFromItem();
    
    					itemComboCountStructMap.put(entry.getKey().getItemUOMStruct(), triggerItem);
    				}
    			}
    		}
    	}

    	return itemComboCountStructMap;
	}

	/**
	 * Prices the target at its SKU price and collects each trigger's quantity limit filter for it;
	 * triggers that return null contribute none, so the list can be empty.
	 */
	private List<IQuantityAdjustmentFilter> getTriggerQuantityFiltersList(
			ItemUOMStruct itemStruct,
			Collection<TriggerItemComboCountStructData> triggerItems,
			BasePricingAction action, ComboCountSolution combinationCount) {
		List<String> indexList = new ArrayList<String>(1);
		indexList.add("");
		ItemUOMPriceStruct targetItemUOM_Price =  new ItemUOMPriceStruct(itemStruct, getSKUPrice(itemStruct), false, 0D, indexList);
		
		List<IQuantityAdjustmentFilter> triggerQuantityFiltersList = new ArrayList<IQuantityAdjustmentFilter>();
		
		for (TriggerItemComboCountStructData triggerItemComboCountStruct : triggerItems) {
			IQuantityAdjustmentFilter triggerQuantityFilter = 
				triggerItemComboCountStruct.getTriggerQuantityLimitFilter(targetItemUOM_Price);
			
			if (triggerQuantityFilter != null) {
				triggerQuantityFiltersList.add(triggerQuantityFilter);
			}
		}
		return triggerQuantityFiltersList;
	}

	/**
	 * Picks the minimum-qualify-amount variant when the first tier's qualifier amount type is
	 * trigger minimum unit price; otherwise it counts trigger combinations directly.
	 */
	private ComboCountSolution getCombinationCountSolution(CombinationCountUtil comboCountUtil) {
		BasePricingAction action = m_quantityTiers.isEmpty() ? null : (BasePricingAction)m_quantityTiers.get(0).getAction();
		if(YFCCommon.equals(YPMConstants.YPM_ACTION_QUALIFY_AMOUNT_TYPE_TRIGGER_MINIMUM_UNIT_PRICE, action.getRuleAction().getQualifier_Amount_Type())){
			return getComboSolutionForMinQualifyAmount(m_quantityTiers, comboCountUtil, m_andCombinations, associateTriggerCategoryAttribute, true, m_triggerItems);
		}
		return comboCountUtil.getCombinationCount(m_andCombinations, associateTriggerCategoryAttribute, true, m_triggerItems);
	}
	
	/**
	 * Verifies the Mix n Match items when items are distributed between
	 * different criteria. It also checks whether the action should get applied
	 * when there is some remainder in the configuration.
	 */
	private boolean isValidActionTier(TieredQuantityActions tqa, ItemUOMStruct itemStruct, Double targetSKUCount,
			Double actionTierQty, Double extendedQualifierAmount, Map<ItemUOMStruct, TriggerItemComboCountStructData> itemComboCountStructMap, Double dRemQty){
		// The base tier check wins outright. The mix-n-match fallback then decides on the criteria
		// total quantity or a positive remainder, and the qualifier amount check it computes must
		// also pass.
		boolean isValidAction = isValidActionTier(tqa, itemStruct, targetSKUCount, actionTierQty, extendedQualifierAmount);
		if(isValidAction){
			return true;
		}
		
		if(!YFCCommon.isVoid(itemComboCountStructMap) && !YFCCommon.isVoid(itemComboCountStructMap.get(itemStruct))
				&& YFCCommon.equals("Y", m_dbRule.getEnable_Mix_N_Match_Items())){
			BasePricingAction action = (BasePricingAction)tqa.getAction();
			TriggerItemComboCountStructData itemComboCountStruct = itemComboCountStructMap.get(itemStruct);
			
			// A tier without a qualifier amount requires 1.
			Double actionQualifyierAmount = YFCCommon.isVoid(action.getRuleAction().getQualifier_Amount()) ? 1D : action.getRuleAction().getQualifier_Amount().doubleValue();
			isValidAction = true;
			//Verify the extended qualifier amount for the action tier with the action's qualifier amount
			if (!YFCCommon.isVoid(extendedQualifierAmount)) {
				isValidAction = YFCDoubleUtils.greaterThanEqualTo(extendedQualifierAmount, actionQualifyierAmount);
			}else if (!YFCCommon.isVoid(itemStruct) 
					&& YFCCommon.equals(YPMConstants.YPM_ACTION_QUALIFY_AMOUNT_TYPE_TARGET_MINIMUM_UNIT_PRICE,
							action.getRuleAction().getQualifier_Amount_Type())) {
				isValidAction = YFCDoubleUtils.greaterThanEqualTo(getSKUPrice(itemStruct), actionQualifyierAmount);
			} 
			//Check if SKU Count is >= Action Qty or remaining quantity of the surplus criteria is more than 0.
			targetSKUCount = itemComboCountStruct.getCriteriaTotalQty();
			// Example: criteria total 5 against a tier of 6 passes only if a positive remainder
			// exists, so dRemQty 0 fails and 1 passes.
			isValidAction = isValidAction && (YFCDoubleUtils.greaterThanEqualTo(targetSKUCount, actionTierQty) || (dRemQty != null && dRemQty > 0));
		}
		
		return isValidAction;
		
	}

	/**
	 * Gives every target item with positive quantity in a criteria that criteria's shared quantity
	 * and reference filter. An item found in several criteria keeps the last one's entry.
	 */
	private Map<ItemUOMStruct,TargetItemComboCountStruct> getTargetReferenceMappings(double comboCount, ComboCountSolution solution) {
		
		Map<ItemUOMStruct,TargetItemComboCountStruct> itemRefMap = new HashMap<ItemUOMStruct,TargetItemComboCountStruct>(m_targetItems.size());

		for (RuleCriteriaState iPropState : solution.getCriteriaList()) {
			// Each criteria's reference filter is sized by its own condition quantity and the
			// overall combination count.
			ReferenceLimitFilter refFilter = getReferenceLimitFilter(iPropState.getConditionQty(), comboCount);
			
			TargetItemComboCountStruct targetInfo = new TargetItemComboCountStruct(iPropState.getConditionQty(), refFilter);
			Iterator<ItemBeanState> itemIter = iPropState.iterator();
			while(itemIter.hasNext()) {
				ItemBeanState itemBean = itemIter.next();
				if (itemBean.getQty() <= 0)
					continue;
				
				ItemUOMStruct item = new ItemUOMStruct(itemBean.getItemId(), itemBean.getUom());
				
				itemRefMap.put(item, targetInfo);
			}
		}
		
		return itemRefMap;
	}
	
}
