/*
 * Prices a cart-total promotion. The rule holds a list of amount tiers, each paired with a pricing
 * action, and decides whether the cart's qualifying total earns one of them. getRuleActions runs
 * its gates in order: manual-adjustment checks, advanced trigger combination counts,
 * min-unit-price tier selection and the cumulative qualifying amount. It then walks the tiers from
 * the selected index downward and adds the first tier that qualifies. When no tier matches on a
 * coupon rule, coupon overrides may still admit tier 0; otherwise a rejected-rule record with the
 * required and actual totals is stored on the priceable. The overridden trigger and target
 * initializers supply the ordered filter lists for trigger and target items.
 */
package com.pelmevel.ypm.business.cartPricer.apps.rule;

import com.comergent.api.appservices.rulesEngine.IAction;
import com.comergent.api.appservices.rulesEngine.IStateEntry;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.pricing.RejectedPricingRule;
import com.pelmevel.shared.ypm.pricing.YPMRejectionReason;
import com.pelmevel.shared.ypm.struct.ItemAttributeStruct;
import com.pelmevel.shared.ypm.struct.ItemCategoryStruct;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.ypm.business.cartPricer.api.IFilter;
import com.pelmevel.ypm.business.cartPricer.api.TieredAmountActions;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingRule;
import com.pelmevel.ypm.business.cartPricer.apps.YPMExclusivityProcessor;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.MultiLineBasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated.AggregatedMultiLineItemSingleUnitFlatDiscountAction;
import com.pelmevel.ypm.business.cartPricer.apps.filter.AggregatedAdditionFilter;
import com.pelmevel.ypm.business.cartPricer.apps.filter.AggregatedDeletionFilter;
import com.pelmevel.ypm.business.cartPricer.apps.filter.PricelistExclusionFilter;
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
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.CombinationCountUtil;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.ComboCountSolution;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.ItemProperty;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.ItemPropertyGroup;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.RuleCriteriaState;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.price.coupon.pricing.YPMCouponOverrides;
import com.pelmevel.ypm.util.YPMUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The code tries the last tier first. It uses tier 0 as the required amount reported on rejection
 * and as the coupon-override fallback.
 */
public class EnhancedCartTotalRule extends BasePricingRule {
    
    /**
     * Index 0 also supplies the action whose qualifier amount type picks the tier search mode for
     * the whole list.
     */
    protected List<TieredAmountActions> m_discountTiers = null;
        
    /**
     * Keeps the caller's list object itself rather than a copy, so later changes to that list are
     * seen by getRuleActions.
     */
    public EnhancedCartTotalRule ( YFSContext oCtx, YPM_Pricing_Rule dbRuleRecord,  List<TieredAmountActions> discountTiers, YTimestamp effectiveDate) {
        super(dbRuleRecord, oCtx);
        m_discountTiers = discountTiers;
        setPricingDate(effectiveDate );
    }
    
    /**
     * Returns name of rule
     *
     * @return name of rule
     */
    @Override
    public String getRuleName() {
        // Reports the fixed name CartTotalRule rather than the class name.
        return "CartTotalRule";
    }
    
    
    /**
     * Custom rules skip both checks and pass. Otherwise the rule fails when it defines included
     * trigger items but none are left in m_triggerItems, or when it is not a free-gift rule,
     * targets the highest or lowest price, and has no targets. Each failure records a rejected
     * rule with its message code only when the priceable asks for rejection processing.
     */
    @Override
    protected boolean isRuleTriggerAndTargetConditionSatisfied(){
        // Trigger Condition Check
        if (!isCustomRule) {
            if (b_triggerItemDefined) {
                if ((m_dbRule.isIncludedTriggerItemsDefined() && m_triggerItems.size() == 0)) {
                    if (getState().getPriceable().doRejectedRuleProcessing()) {
                        RejectedPricingRuleImpl rejectedRule = new RejectedPricingRuleImpl(getPricingCartRule());
                        rejectedRule.setStatusMsgCode("YPM_NO_VALID_TRIGGERS");
                        getState().getPriceable().addRejectedPricingRule(rejectedRule);
                    }
                    return false;
                }
            }
            
            // Check if we have valid highest or lowest targets
            if (!m_dbRule.isFreeGiftRule() && isTargetHighestOrLowestPrice() && m_targetItems.size() == 0) {
                if (getState().getPriceable().doRejectedRuleProcessing()) {
                    RejectedPricingRuleImpl rejectedRule = new RejectedPricingRuleImpl(getPricingCartRule());
                    rejectedRule.setStatusMsgCode("YPM_NO_VALID_TARGETS");
                    getState().getPriceable().addRejectedPricingRule(rejectedRule);
                }
                return false;
            }
        }
        return true;
    }
    
    /**
     * Returns the actions if they trigger
     */
    @Override
    public ArrayList<IAction> getRuleActions() {
        
        // If we need to ignore the rule on manual adjustments, check
        // if we have any manual adjustments and return
        if (m_dbRule.ignoreRuleOnManualAdjustment() && ((YPMRuleEngineState) m_state).hasAnyManualAdjustment("cart", getExclusivityId())) {
            // Returns null rather than an empty list, and no rejection reason is recorded for this
            // case.
            return null;
        }
        
        // A manual rule processed sequentially by id is also dropped when the state already holds
        // an adjustment, for this exclusivity id, that is flagged to ignore manual adjustments.
        if (m_dbRule.isManualRule() && ((YPMRuleEngineState) m_state).processRulesSequentiallyById() && ((YPMRuleEngineState) m_state).hasAnyIgnoreManualAdjustment("cart", getExclusivityId())) {
            return null;
        }
        
        // For Advanced Criteria - Check whether trigger condition is
        // satisfied
        if ((m_dbRule.getIncludedPricingRuleItemList().size() > 0 || m_dbRule.getIncludedPricingRuleCategoryList().size() > 0 || m_dbRule.getIncludedPricingRuleAttributeMap().size() > 0)) {
            
            // Criterias of Trigger for Advanced Cart Total Rule Matching
            CombinationCountUtil comboCountUtil = new CombinationCountUtil(this, getState());
            // Counts how many times the trigger criteria can be met from m_triggerItems. The first
            // flag is true for the all-items operator; the second is true when inclusion
            // categories and attributes are associated for the trigger.
            ComboCountSolution countSolution = comboCountUtil.getCombinationCount(YFCCommon.equals("ALL_ITEMS", m_dbRule.getItem_Operator_Code()), YFCCommon.equals("Y", m_dbRule.getAssociate_Inclusion_Category_Attribute_For_Trigger()), true, m_triggerItems);
            // A count of zero or less rejects the rule unless it is a coupon rule whose overrides
            // accept the unmet criteria. Because of the short-circuit, the override check runs
            // only for coupon rules with a non-positive count.
            if (countSolution.getCombinationCount() <= 0 && !(m_dbRule.isCouponRule() && considerOverridesForOrderTotal(countSolution))) {
                // Store the rejection reason
                if (getState().getPriceable().doRejectedRuleProcessing()) {
                    RejectedPricingRule rejectedRule = new RejectedPricingRuleImpl(getPricingCartRule());
                    // Each criterion state contributes its own list of rejection reasons to the
                    // single stored rule.
                    for (RuleCriteriaState criteria : countSolution.getCriteriaList()) {
                        List<YPMRejectionReason> rejectionReasonList = constructComboRejectionReason(criteria);
                        rejectedRule.addRejectionReasons(rejectionReasonList);
                    }
                    
                    rejectedRule.setStatusMsgCode("YPM_INSUFFICIENT_TRIGGER_QUANTITY");
                    getState().getPriceable().addRejectedPricingRule(rejectedRule);
                }
                
                return null;
            }
        }
        
        // Start from the highest tier
        int i = m_discountTiers.size() - 1;
        // Tier 0's action decides which qualifier type applies to the whole list. i starts at the
        // last index, so without a min-unit-price selection the tiers are tried from the end.
        BasePricingAction action = m_discountTiers.isEmpty() ? null : (BasePricingAction) m_discountTiers.get(0).getAction();
        
        // Get matching min unit price tier index.
        if (YFCCommon.equals(YPMConstants.YPM_ACTION_QUALIFY_AMOUNT_TYPE_TRIGGER_MINIMUM_UNIT_PRICE, action.getRuleAction().getQualifier_Amount_Type())) {
            // For the trigger minimum unit price, the helper picks the tier to start from. A
            // negative index means no tier qualifies, and the rule is rejected.
            int selectedIndex = getActionTierForTriggerMinUnitPriceForTotalRule(m_discountTiers);
            if (selectedIndex < 0) {
                if (getState().getPriceable().doRejectedRuleProcessing()) {
                    RejectedPricingRuleImpl rejectedRule = new RejectedPricingRuleImpl(getPricingCartRule());
                    rejectedRule.setStatusMsgCode("YPM_INSUFFICIENT_MIN_UNIT_PRICE");
                    getState().getPriceable().addRejectedPricingRule(rejectedRule);
                }
                return null;
            }
            // The loop below starts at the selected tier and can still fall to lower indexes if
            // that tier's total check fails.
            i = selectedIndex;
        } else if (YFCCommon.equals(YPMConstants.YPM_ACTION_QUALIFY_AMOUNT_TYPE_TARGET_MINIMUM_UNIT_PRICE, action.getRuleAction().getQualifier_Amount_Type())) {
            // Same selection as above, but measured against the target items' minimum unit price.
            int selectedIndex = getActionTierForTargetMinUnitPriceForTotalRule(m_discountTiers);
            if (selectedIndex < 0) {
                if (getState().getPriceable().doRejectedRuleProcessing()) {
                    RejectedPricingRuleImpl rejectedRule = new RejectedPricingRuleImpl(getPricingCartRule());
                    rejectedRule.setStatusMsgCode("YPM_INSUFFICIENT_MIN_UNIT_PRICE");
                    getState().getPriceable().addRejectedPricingRule(rejectedRule);
                }
                return null;
            }
            i = selectedIndex;
        }
        
        // Check whether the cumulative qualifying amount is met
        YPMExclusivityProcessor processor = ((YPMRuleEngineState) m_state).getExclusivityProcessor();
        // The exclusivity processor decides whether the rule's cumulative qualifying amount is
        // reached. A failure returns null with no rejection record.
        if (!processor.meetsCumulativeQualifyingAmount(this)) {
            return null;
        }
        
        // Aggregated Single Unit Flat Discount action used to cull targets and get the total
        MultiLineBasePricingAction mlbpa = new AggregatedMultiLineItemSingleUnitFlatDiscountAction();
        mlbpa.addActionTargetedItem(getTargetedItems());
        // When amount is null, no tier is tried, nothing is rejected and the current action list
        // is returned.
        Double amount = calculateBasePrice(mlbpa);
        // Built from the cart's itemLineIndexMap state entry and passed to each tier check
        // alongside amount.
        Double extendedQualifierAmount = getTotalExtendedQualifierAmount();
        
        if (amount != null) {
            boolean insufficientRemainder = false;
            // The first tier that passes isValidActionTierForOrderTotal is used and the loop
            // breaks, so at most one tier is added here. Example: with tiers 50, 100 and 150, if
            // the check rejects 150 but accepts 100, the loop tests 150 first and then takes 100.
            for (; i >= 0; i--) {
                TieredAmountActions taa = m_discountTiers.get(i);
                if (isValidActionTierForOrderTotal(taa, mlbpa, amount, extendedQualifierAmount)) {
                    
                    BasePricingAction baction = (BasePricingAction) taa.getAction();
                    // With no target or trigger item, category or attribute lists and no highest
                    // or lowest targeting, the rule covers the whole cart. The tier action is then
                    // applied unlimited times with no quantity adjustment filter; in the
                    // SINGLE_ITEM case, the distribute action is limited to one application
                    // instead.
                    if (m_dbRule.getPricing_Rule_Target_ItemList().size() <= 0 && m_dbRule.getPricing_Rule_Target_CategoryList().size() <= 0 && m_dbRule.getPricing_Rule_Target_Attribute_ValueList().size() <= 0 && m_dbRule.getPricing_Rule_ItemList().size() <= 0 && m_dbRule.getPricing_Rule_CategoryList().size() <= 0 && m_dbRule.getPricing_Rule_Attribute_ValueList().size() <= 0 && !isTargetHighestOrLowestPrice()) {
                        // Apply distribute action on ALL to all possible units
                        baction.setTimesToApply(Double.MAX_VALUE);
                        baction.setQuantityAdjustmentFilter(null);
                        getState().getPriceable();
                    } else if (YFCCommon.equals("SINGLE_ITEM", baction.getRuleAction().getWhen_To_Apply())) {
                        // Apply Action to first valid item only
                        mlbpa.setTimesToApply(1.0);
                    }
                    
                    if (amount != null) {
                        // With apply-to-remainder set, a total exactly equal to the tier amount
                        // leaves nothing. That tier is skipped, the flag records why, and the loop
                        // tries lower tiers.
                        if (YFCCommon.equals("Y", baction.getRuleAction().getApply_Adjustment_To_Remainder())) {
                            if (amount.doubleValue() == taa.getAmount()) {
                                insufficientRemainder = true;
                                continue;
                            } else {
                                // The subtraction is kept only when lessThan says it lowers the
                                // total, so a zero or negative tier amount leaves amount
                                // unchanged. Example: amount 120 with tier 100 gives a base price
                                // of 20.
                                if (YFCDoubleUtils.lessThan(amount - taa.getAmount(), amount)) {
                                    amount -= taa.getAmount();
                                }
                            }
                        }
                        // The tier action gets the shared distribute action and the possibly
                        // reduced total as its base price before it is added.
                        baction.setDistributeAction(mlbpa);
                        baction.setBasePrice(amount);
                        addAction(baction);
                    }
                    // Coupon overrides are applied to the chosen tier action before the loop
                    // exits.
                    applyCouponOverrides(null, baction);
                    break;
                }
            }
            
            // Coupon fallback: when no tier was added, the overrides entity may waive tier 0's
            // minimum purchase, given the actual total. If it does, tier 0's action is set up the
            // same way as in the loop.
            if (getActions().isEmpty() && m_dbRule.isCouponRule() ) {
                
                YPMRuleEngineState pricingState = getState();
                YFSContext oCtx = super.getDBContext();
                YPMCouponOverrides overridesEntity = pricingState.getPriceable().getOverridesEntity();
                if (overridesEntity.checkOverridesCouponMinPurchase(pricingState.getPriceable(), oCtx, m_dbRule, m_discountTiers.get(0).getAmount(), amount)) {
                    addAction(m_discountTiers.get(0).getAction());
                    ((BasePricingAction) m_discountTiers.get(0).getAction()).setBasePrice(amount);
                    BasePricingAction baction = (BasePricingAction) m_discountTiers.get(0).getAction();
                    if (m_dbRule.getPricing_Rule_Target_ItemList().size() <= 0 && m_dbRule.getPricing_Rule_Target_CategoryList().size() <= 0 && m_dbRule.getPricing_Rule_Target_Attribute_ValueList().size() <= 0 && m_dbRule.getPricing_Rule_ItemList().size() <= 0 && m_dbRule.getPricing_Rule_CategoryList().size() <= 0 && m_dbRule.getPricing_Rule_Attribute_ValueList().size() <= 0 && !isTargetHighestOrLowestPrice()) {
                        // Apply distribute action on ALL to all possible units
                        baction.setTimesToApply(Double.MAX_VALUE);
                        baction.setQuantityAdjustmentFilter(null);
                    } else if (YFCCommon.equals("SINGLE_ITEM", baction.getRuleAction().getWhen_To_Apply())) {
                        // Apply Action to first valid item only
                        mlbpa.setTimesToApply(1.0);
                    }
                    if (YFCCommon.equals("Y", baction.getRuleAction().getApply_Adjustment_To_Remainder())) {
                        // Here an exact match with apply-to-remainder returns the actions as they
                        // stand, which skips the override application and the rejection block
                        // below.
                        if (amount.doubleValue() == m_discountTiers.get(0).getAmount()) {
                            return getActions();
                        } else {
                            if (YFCDoubleUtils.lessThan(amount - m_discountTiers.get(0).getAmount(), amount)) {
                                amount -= m_discountTiers.get(0).getAmount();
                            }
                        }
                    }
                    baction.setDistributeAction(mlbpa);
                    baction.setBasePrice(amount);
                    addAction(baction);
                    applyCouponOverrides(null, baction);
                }
            }
            
            // If no action is selected then store the rejection reasons
            if (getActions().isEmpty() && getState().getPriceable().doRejectedRuleProcessing()) {
                RejectedPricingRuleImpl rejectedRule = new RejectedPricingRuleImpl(getPricingCartRule());
                rejectedRule.addRejectionReason("RequiredOrderTotal", Double.toString(m_discountTiers.get(0).getAmount()));
                rejectedRule.addRejectionReason("ActualOrderTotal", Double.toString(amount));
                
                // The remaining-total code is chosen whenever any tier was skipped for an exact
                // remainder match, even if other tiers failed for other reasons.
                if (insufficientRemainder) {
                    rejectedRule.setStatusMsgCode("YPM_INSUFFICIENT_REMAINING_ORDER_TOTAL");
                } else {
                    rejectedRule.setStatusMsgCode("YPM_INSUFFICIENT_ORDER_TOTAL");
                }
                getState().getPriceable().addRejectedPricingRule(rejectedRule);
            }
        }
        
        // May return an empty list; the earlier exits return null instead.
        return getActions();
        
    }
    
    /**
     * Returns the total extended qualifying amount for this rule
     *
     * @return Extended Amount
     */
    private Double getTotalExtendedQualifierAmount() {
        
        // Map of the priceable items. Key is the product and value returned
        // as the list of indices.
        @SuppressWarnings("unchecked")
        Map<ItemUOMStruct, List<String>> itemLineIndexMap = (Map<ItemUOMStruct, List<String>>) getString("cart", "itemLineIndexMap").getProperty().getValue();
        // Tier 0's action goes to the shared helper with the item/UOM to line-index map read from
        // the cart state. The action is null when there are no tiers.
        BasePricingAction action = m_discountTiers.isEmpty() ? null : (BasePricingAction) m_discountTiers.get(0).getAction();
        return getTotalExtendedQualifierAmount(itemLineIndexMap, action);
    }
    
    // Collects the unmet trigger criteria and checks whether coupon overrides allow them
    private boolean considerOverridesForOrderTotal(ComboCountSolution countSolution) {
        
        YPMRuleEngineState pricingState = getState();
        YFSContext oCtx = (YFSContext) m_dbRule.getDBContext();
        YPMCouponOverrides overridesEntity = pricingState.getPriceable().getOverridesEntity();
        // One reference is built for each item property in each group of each criterion. It joins
        // the property reference, total quantity and condition quantity with double bars.
        List<String> violationReferences = new ArrayList<String>();
        for (RuleCriteriaState criteriaState : countSolution.getCriteriaList()) {
            Iterator<ItemPropertyGroup> propGroupIter = criteriaState.getCriteria().iterator();
            while (propGroupIter.hasNext()) {
                ItemPropertyGroup propGroup = propGroupIter.next();
                Iterator<ItemProperty> propIter = propGroup.iterator();
                while (propIter.hasNext()) {
                    ItemProperty property = propIter.next();
                    violationReferences.add(property.getReference() + "||" + criteriaState.getTotalQty() + "||" + criteriaState.getConditionQty());
                }
                // Each group is removed from its criterion after its properties are read, so the
                // solution's criteria are emptied as a side effect.
                propGroupIter.remove();
            }
        }
        
        // The overrides entity decides from these references whether the coupon may apply despite
        // the unmet quantities.
        return overridesEntity.checkOverridesCouponItemQty(pricingState.getPriceable(), oCtx, m_dbRule, violationReferences);
    }
    
    protected Double calculateBasePrice(MultiLineBasePricingAction mlbpa){
        // Totals the lines for this rule from the targeted items held in mlbpa. Since the method
        // is protected, a subclass can replace how the base total is found.
        YPMExclusivityProcessor processor = ((YPMRuleEngineState) m_state).getExclusivityProcessor();
        return processor.getLineTotalForRule(this, mlbpa);
    }

    @SuppressWarnings("unchecked")
    protected Map<ItemUOMStruct,
            List<ItemAttributeStruct>> getProductTriggerAttributeMap() {
        // Reads the product to trigger-attribute map from the cart state. A void entry yields a
        // fresh empty map instead, so callers get a map they can iterate.
        IStateEntry ret = m_state.getStateEntry("cart", "prodTrigFtrMap");

        Map<ItemUOMStruct, List<ItemAttributeStruct>> prodFtrMap = new HashMap<ItemUOMStruct, List<ItemAttributeStruct>>();
        if (!YFCCommon.isVoid(ret))
            prodFtrMap = (Map<ItemUOMStruct, List<ItemAttributeStruct>>) ret.getProperty().getValue();

        return prodFtrMap;
    }

    @SuppressWarnings("unchecked")
    protected Map<ItemUOMStruct, List<ItemCategoryStruct>> getProductCategoryMap() {
        // Same pattern for the product to category map: a void state entry gives an empty map.
        IStateEntry ret = m_state.getStateEntry("cart", "prodCatMap");

        Map<ItemUOMStruct, List<ItemCategoryStruct>> prodFtrMap = new HashMap<ItemUOMStruct, List<ItemCategoryStruct>>();
        if (!YFCCommon.isVoid(ret))
            prodFtrMap = (Map<ItemUOMStruct, List<ItemCategoryStruct>>) ret.getProperty().getValue();

        return prodFtrMap;
    }

    protected Double getSKUCount(ItemUOMStruct itemStruct) {
        // Delegates to YPMUtils with this rule's record and the current state.
        return YPMUtils.getSKUCount(itemStruct, m_dbRule, getState());
    }
    
    @Override
    protected FilterInitializer getTargetInitializer(){
        
        // Target filters are added in this order: combined category and attribute inclusion, item
        // inclusion, combined category and attribute exclusion, item exclusion, global exclusion,
        // then price-list exclusion.
        return new FilterInitializer(){
            @Override
            public  List<IFilter> getFilters(YPM_Pricing_Rule m_dbRule, YPMRuleEngineState m_state) {
                List<IFilter> oTargetFilter = new ArrayList<IFilter>();
                
                // Despite the variable name, this reads the associate-inclusion setting for
                // targets and hands it to the combined inclusion filter.
                boolean sAssoInclusionTrigger = YFCCommon.equals(m_dbRule.getAssociate_Inclusion_Category_Attribute_For_Target(), "Y");
                AggregatedAdditionFilter aggregatedInclusionFilter = new AggregatedAdditionFilter(sAssoInclusionTrigger);
		        aggregatedInclusionFilter.addFilter(new TargetItemCategoryInclusionFilter(m_dbRule, m_state));
                aggregatedInclusionFilter.addFilter(new TargetItemAttributeInclusionFilter(m_dbRule, m_state));
                oTargetFilter.add(aggregatedInclusionFilter);
                
                oTargetFilter.add(new TargetItemInclusionFilter(m_dbRule, m_state));

                boolean sAssoExclusionTarget = YFCCommon.equals(m_dbRule.getAssociate_Exclusion_Category_Attribute_For_Target(), "Y");
                AggregatedDeletionFilter aggregatedExclusionFilter = new AggregatedDeletionFilter(sAssoExclusionTarget);
                aggregatedExclusionFilter.addFilter(new TargetItemCategoryExclusionFilter(m_dbRule,m_state));
                aggregatedExclusionFilter.addFilter(new TargetItemAttributeExclusionFilter(m_dbRule, m_state));
                oTargetFilter.add(aggregatedExclusionFilter);
                
                oTargetFilter.add(new TargetItemExclusionFilter(m_dbRule, m_state));
                oTargetFilter.add(new TargetGlobalExclusionFilter(m_dbRule, m_state));
                oTargetFilter.add(new PricelistExclusionFilter(m_dbRule, m_state));
                
                return oTargetFilter;
            }
        };
    }

    @Override
    protected FilterInitializer getTriggerInitializer(){
        
        return new FilterInitializer(){
            @Override
            public  List<IFilter> getFilters(YPM_Pricing_Rule m_dbRule, YPMRuleEngineState m_state) {
                List<IFilter> oTriggerFilter = new ArrayList<IFilter>();
                // Inclusion filter
                boolean sAssoInclusionTrigger = YFCCommon.equals(m_dbRule.getAssociate_Inclusion_Category_Attribute_For_Trigger(), "Y");
                // The trigger associate-inclusion flag is passed to the combined inclusion filter.
                AggregatedAdditionFilter aggregatedInclusionFilter = new AggregatedAdditionFilter(sAssoInclusionTrigger);
                aggregatedInclusionFilter.addFilter(new TriggerItemCategoryInclusionFilter(m_dbRule, m_state));
                aggregatedInclusionFilter.addFilter(new TriggerItemAttributeInclusionFilter(m_dbRule, m_state));
                oTriggerFilter.add(aggregatedInclusionFilter);
                
                oTriggerFilter.add(new TriggerItemInclusionFilter(m_dbRule, m_state));
                // Exclusion Filter
                sAssoInclusionTrigger = YFCCommon.equals(m_dbRule.getAssociate_Exclusion_Category_Attribute_For_Trigger(), "Y");
                AggregatedDeletionFilter aggregatedExclusionFilter = new AggregatedDeletionFilter(sAssoInclusionTrigger);
                aggregatedExclusionFilter.addFilter(new TriggerItemCategoryExclusionFilter(m_dbRule, m_state));
                aggregatedExclusionFilter.addFilter(new TriggerItemAttributeExclusionFilter(m_dbRule, m_state));
                oTriggerFilter.add(aggregatedExclusionFilter);
                
                oTriggerFilter.add(new TriggerItemExclusionFilter(m_dbRule, m_state));

                // Unlike the target list, the trigger list ends with the global exclusion and has
                // no price-list exclusion filter.
                oTriggerFilter.add(new TriggerGlobalExclusionFilter(m_dbRule, m_state));
                
                return oTriggerFilter;
            }
        };
    }
    
}
