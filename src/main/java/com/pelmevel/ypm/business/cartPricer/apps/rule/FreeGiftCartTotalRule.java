/*
 * Decides whether a cart-total free-gift rule fires and, if so, builds its action. getRuleActions
 * runs a series of gates: the manual-adjustment check, a combination count of the included item,
 * category and attribute criteria (coupon item-quantity overrides serve as a fallback), and a
 * qualifier-amount check on trigger and target items. It then totals the qualifying lines through
 * the state's exclusivity processor and uses that total to pick a discount tier; a coupon rule
 * that reaches no tier can still take tier 0 through a minimum-purchase override. The chosen
 * action shares a free-gift remainder struct with the aggregated multi-line distribution action.
 * When no action results, the rule may be recorded as rejected with its required and actual
 * totals.
 */
package com.pelmevel.ypm.business.cartPricer.apps.rule;

import com.comergent.api.appservices.rulesEngine.IAction;
import com.comergent.api.appservices.rulesEngine.IStateEntry;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.ypm.business.cartPricer.api.TieredAmountActions;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.FreeGiftRemainderStruct;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.MultiLineBasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated.AggregatedMultiLineFreeGiftDiscountAction;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.CombinationCountUtil;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.ComboCountSolution;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.ItemProperty;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.ItemPropertyGroup;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.RuleCriteriaState;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.price.coupon.pricing.YPMCouponOverrides;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 *This class is the master rule for FreeGift rules that apply to qualified order-total.
 *This rule checks to see 
 *1.What the qualified order total is and then 
 *2.how many free gift to get for each qualified line. 
 **/

public class FreeGiftCartTotalRule extends EnhancedCartTotalRule {
	//this logger is for this class only
	private static final YFCLogCategory _cat = YFCLogCategory.instance(FreeGiftCartTotalRule.class);
	
	//this field is not used
	private boolean ruleEvaluatedByManagerOverrides = false;	

	public FreeGiftCartTotalRule( YFSContext oCtx, YPM_Pricing_Rule dbRuleRecord, List<TieredAmountActions> discountTiers, YTimestamp effectiveDate ) {
		super( oCtx, dbRuleRecord, discountTiers, effectiveDate );
		
	}	

	/**
	 * Returns null when an early gate fails, otherwise the accumulated action list, which is empty
	 * when no tier qualified.
	 */
	@Override
	public ArrayList<IAction> getRuleActions() {
		//first see if we have manual adjustments in the cart. If so and if the rule's semantics tell us to ignore then ignore			
	    if( m_dbRule.ignoreRuleOnManualAdjustment() && ((YPMRuleEngineState) m_state).hasAnyManualAdjustment("cart")) {
	    	// This path exits before the rejected-rule block, so no rejection record is written
	    	// for it.
	    	return null;	    	
	    }

		//for optimization check if the criteria is satisfied ignoring qty. Sometimes there will be a single criteria that cannot be satisfied even when ignoring the mandatory qty.
		//so optimizing here and not salvaging any later steps
	    if( m_dbRule.getIncludedPricingRuleItemList().size() > 0 || m_dbRule.getIncludedPricingRuleCategoryList().size() > 0 || m_dbRule.getIncludedPricingRuleAttributeMap().size() > 0 ) {
	        // The combination check runs only when the rule has at least one included item,
	        // category or attribute; the ALL_ITEMS operator and the Y associate flag are passed in
	        // as booleans, and the count is taken against m_triggerItems.
	        CombinationCountUtil comboCountUtil = new CombinationCountUtil(this, getState());
	        ComboCountSolution countSolution = comboCountUtil.getCombinationCount(YFCCommon.equals("ALL_ITEMS", m_dbRule.getItem_Operator_Code()),
					YFCCommon.equals("Y", m_dbRule.getAssociate_Inclusion_Category_Attribute_For_Trigger()), true, m_triggerItems); 	        
	        
	        // A count of zero ends the rule, unless it is a coupon rule whose item-quantity
	        // shortfall the overrides entity accepts.
	        if( ! ( countSolution.getCombinationCount() > 0 || ( m_dbRule.isCouponRule() && considerOverridesForOrderTotal(countSolution) )) ) {
	            return null;
	        }
	    }
	    
	    // Fails only when tier 0's qualifier amount type depends on trigger or target items and
	    // that item list is empty.
	    if( !this.qualifierAmountSatisfied() ) {
            return null;
        }	    	    
	    
	    // The aggregated action carries the targeted items into calculateBasePrice, so the total
	    // covers only the lines this rule may act on.
	    MultiLineBasePricingAction mlbpa = new AggregatedMultiLineFreeGiftDiscountAction();
        mlbpa.addActionTargetedItem(this.getTargetedItems());
	    	    
	    // A null amount skips tier selection entirely, but the rejection block below still records
	    // the required total.
	    Double amount = calculateBasePrice(mlbpa);
		
	    BasePricingAction baction = null;
				
	    FreeGiftRemainderStruct remainderStruct = null;
	    
		if( amount != null ) {
			// Scanning from the last tier back, the first tier whose threshold the amount reaches
			// wins; with tiers of 50 and 100 and an amount of 120, index 1 is checked first and
			// 120 >= 100 selects it.
			for( int i = m_discountTiers.size() - 1; i >= 0; i-- ) {
				TieredAmountActions taa = m_discountTiers.get( i );
				if( amount >= taa.getAmount() ) {
					baction = ( BasePricingAction ) taa.getAction(); 
					break;
				}
			}
					
			// No tier was reached, so a coupon rule asks the overrides entity whether tier 0's
			// threshold may be waived for this amount.
			if( YFCCommon.isVoid(baction) && m_dbRule.isCouponRule() ) {
			    //try the manager overrides
			    YPMRuleEngineState pricingState = getState();
	            YFSContext oCtx = super.getDBContext();
	            YPMCouponOverrides overridesEntity = pricingState.getPriceable().getOverridesEntity();
	            if( overridesEntity.checkOverridesCouponMinPurchase(pricingState.getPriceable(), oCtx, m_dbRule, m_discountTiers.get( 0 ).getAmount(), amount) ) {
	            	baction = ( BasePricingAction ) m_discountTiers.get( 0 ).getAction();	                
	            }
	        }
			
			if( !YFCCommon.isVoid( baction ) ) {
			    Double remainingFreeGiftQuantity = getFreeGiftQuantity(baction);			    			    
			    // The same remainder struct is handed to both the tier action and the distribution
			    // action, so the remaining gift quantity, target items and globally excluded
			    // targets are tracked in one object.
			    remainderStruct = new FreeGiftRemainderStruct(baction.getRuleAction(), remainingFreeGiftQuantity, m_targetItems, getTargetExcludedItemSet());
			    
			    ((AggregatedMultiLineFreeGiftDiscountAction)mlbpa).setRemainderStruct(remainderStruct);
			    // SINGLE_ITEM also limits the distribution action to one application, matching the
			    // quantity of 1.0 from getFreeGiftQuantity.
			    if (YFCCommon.equals("SINGLE_ITEM", baction.getRuleAction().getWhen_To_Apply())) {
                    mlbpa.setTimesToApply(1);
                }
				// The tier action is wired with the remainder, the distribution action and the
				// computed total before it is added, so later processing sees the amount that
				// qualified it.
				baction.setRemainderStruct(remainderStruct);
				baction.addDistributeActionForFreeGift(mlbpa);
				baction.setBasePrice( amount );
				addAction( baction );				
			}	
		}
		
		//check on the trigger record to see if we need to track rejected rules'
        if( getActions().isEmpty() && getState().getPriceable().doRejectedRuleProcessing() ) {            
            // Reached whenever no action was added, whether no tier matched or the amount was
            // null; the required total always comes from tier 0.
            RejectedPricingRuleImpl rejectedRule = new RejectedPricingRuleImpl(getPricingCartRule());            
            rejectedRule.addRejectionReason( "RequiredOrderTotal", Double.toString( m_discountTiers.get( 0 ).getAmount() ) ); 
            
            if( amount != null ) {
                rejectedRule.addRejectionReason( "ActualOrderTotal", Double.toString( amount ) );
            }
            
            rejectedRule.setStatusMsgCode("YPM_INSUFFICIENT_ORDER_TOTAL");
            
            getState().getPriceable().addRejectedPricingRule(rejectedRule);
        }
		
		return getActions();
	}
	
	/**
	 * Builds one "reference||totalQty||conditionQty" string per item property in every criterion,
	 * for example "R||1||2" for reference R with 1 in the cart against 2 required, and asks the
	 * overrides entity whether these quantity shortfalls are allowed.
	 */
	private boolean considerOverridesForOrderTotal(ComboCountSolution countSolution) {
        YPMRuleEngineState pricingState = getState();
        YFSContext oCtx = (YFSContext)m_dbRule.getDBContext();
        YPMCouponOverrides overridesEntity = pricingState.getPriceable().getOverridesEntity();
        
        List<String> violationReferences = new ArrayList<String>();
        
        for( RuleCriteriaState criteriaState : countSolution.getCriteriaList() ) {
            Iterator<ItemPropertyGroup> propGroupIter = criteriaState.getCriteria().iterator();
            while ( propGroupIter.hasNext() ) {
                ItemPropertyGroup propGroup = propGroupIter.next();
                Iterator<ItemProperty> propIter = propGroup.iterator();
                while (propIter.hasNext()) {
                    ItemProperty property = propIter.next();
                    violationReferences.add(property.getReference() + "||" + criteriaState.getTotalQty() +"||"+criteriaState.getConditionQty());
                }
                // Each property group is removed from its criterion once its references are
                // collected, so the solution's criteria are left empty after this call.
                propGroupIter.remove();
            }
        }
                
        return overridesEntity.checkOverridesCouponItemQty(pricingState.getPriceable(), oCtx, m_dbRule, violationReferences);
    }
	
	/**
	 * Only tier 0's action is consulted, and the method returns true when that action has no rule
	 * action.
	 */
	private boolean qualifierAmountSatisfied() {
	    TieredAmountActions taa = m_discountTiers.get(0);
        BasePricingAction baction = (BasePricingAction) taa.getAction();	
        
        if( baction.getRuleAction() != null ) {
	        if( ( YFCCommon.isVoid(m_triggerItems) || m_triggerItems.size() <= 0 ) && ( YFCCommon.equals(baction.getRuleAction().getQualifier_Amount_Type(),YPMConstants.YPM_ACTION_QUALIFY_AMOUNT_TYPE_TRIGGER_MINIMUM_UNIT_PRICE) || YFCCommon.equals(baction.getRuleAction().getQualifier_Amount_Type(),YPMConstants.YPM_ACTION_QUALIFY_AMOUNT_TYPE_TRIGGER_MINIMUM_TOTAL_EXTENDED_PRICE) ) ) {
	            return false;
	        }
	        
	        if( ( YFCCommon.isVoid(m_targetItems) || m_targetItems.size() <= 0 ) && ( YFCCommon.equals(baction.getRuleAction().getQualifier_Amount_Type(),YPMConstants.YPM_ACTION_QUALIFY_AMOUNT_TYPE_TARGET_MINIMUM_UNIT_PRICE) || YFCCommon.equals(baction.getRuleAction().getQualifier_Amount_Type(),YPMConstants.YPM_ACTION_QUALIFY_AMOUNT_TYPE_TARGET_MINIMUM_TOTAL_EXTENDED_PRICE) ) ) {
	            return false;
	        }
        }	    
	    
	    return true;
	}
	
    /**
     * SINGLE_ITEM yields 1.0, SPECIFIC_NUMBER yields the target occurrence limit, and any other
     * value, including null, yields -1.0.
     */
    private Double getFreeGiftQuantity(BasePricingAction action) {
                
        //Take the Free Gift Quantity based on the Instruction Select by User; -1 means no limit
        if (YFCCommon.equals("SINGLE_ITEM", action.getRuleAction().getWhen_To_Apply())) {
            return 1.0;
        } else if (YFCCommon.equals("SPECIFIC_NUMBER", action.getRuleAction().getWhen_To_Apply())) { 
            return action.getRuleAction().getTarget_Occurrence_Limit();
        } else {
            return -1.0;
        }
    }
	
    /**
     * Copies the cart's globally excluded target entry into a new set, so the caller gets an empty
     * set rather than null when the entry is absent.
     */
    private Set<ItemUOMStruct> getTargetExcludedItemSet() {
       
       IStateEntry ret = m_state.getStateEntry("cart", "GloballyExcludedTar");
       Set<ItemUOMStruct> targetExcludedItemList = new HashSet<ItemUOMStruct>();
       
       //targetExcludedItemList holds all those that are globally ineligible for target. 
       if (!YFCCommon.isVoid(ret)) {
            targetExcludedItemList.addAll((Set<ItemUOMStruct>) ret.getProperty().getValue());
        }
       return targetExcludedItemList;
    }
    
    /**
     * Routes the total through the exclusivity processor, which computes it for this rule and the
     * given distribution action.
     */
    @Override
    protected Double calculateBasePrice( MultiLineBasePricingAction mlbpa ) {
        return ((YPMRuleEngineState) m_state).getExclusivityProcessor().getLineTotalForFreeGiftRule( this, mlbpa );           
    }
    
   
    
}
