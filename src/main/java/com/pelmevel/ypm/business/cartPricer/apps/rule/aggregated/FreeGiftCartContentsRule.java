/*
 * Builds free-gift discount actions for a cart contents rule once at least one trigger combination
 * is met and a quantity tier exists, using only the first tier's action as a template.
 * getRuleActions works out the free gift quantity from the action's when-to-apply setting. It then
 * clones the template once per target item that has cart lines, attaching that item's free-gift
 * lines, and adds a remainder action. All of these actions share one FreeGiftRemainderStruct and
 * one discount filter. Item counts come from the "aggregatedFreeGiftQty" state entry, less
 * manually adjusted quantity when the rule ignores manual adjustments.
 */
package com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated;

import com.comergent.api.appservices.rulesEngine.IAction;
import com.comergent.api.appservices.rulesEngine.IStateEntry;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Target_Item;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.pricing.RejectedPricingRule;
import com.pelmevel.shared.ypm.pricing.YPMRejectionReason;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.ypm.business.cartPricer.api.IDiscountAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.api.TieredQuantityActions;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.QualifierLinesInfoStruct;
import com.pelmevel.ypm.business.cartPricer.apps.YPMExclusivityProcessor;
import com.pelmevel.ypm.business.cartPricer.apps.action.DeferredAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.FreeGiftRemainderAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.FreeGiftRemainderStruct;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.MultiLineBasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.MultiLineFreeGiftDiscountAction;
import com.pelmevel.ypm.business.cartPricer.apps.rule.RejectedPricingRuleImpl;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.ComboCountSolution;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.RuleCriteriaState;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.pricetype.ItemUOMPriceTypePriceStruct;
import com.pelmevel.ypm.util.YPMFreeGiftUtils;
import com.pelmevel.ypm.util.YPMUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FreeGiftCartContentsRule extends EnhancedCartContentsRule {

    private static final YFCLogCategory _cat = YFCLogCategory.instance(FreeGiftCartContentsRule.class);
	/**
	 * Custom rules always pass this check; other rules fail unless trigger items are defined and
	 * non-empty.
	 */
	@Override
	protected boolean isRuleTriggerAndTargetConditionSatisfied() {
		if (!isCustomRule )
		{
			if (b_triggerItemDefined && m_triggerItems.size() != 0) {}
			else {
	 			// A rejected-rule record with YPM_NO_VALID_TRIGGERS is added only when the
	 			// priceable asks for rejected-rule processing, but false is returned either way.
	 			if (getState().getPriceable().doRejectedRuleProcessing()) {
	 	  	         RejectedPricingRuleImpl rejectedRule = new RejectedPricingRuleImpl(getPricingCartRule());
	 	  	         rejectedRule.setStatusMsgCode( "YPM_NO_VALID_TRIGGERS");
	 	  	         getState().getPriceable().addRejectedPricingRule(rejectedRule);
					}//if do rejected rule processing
	 			    return false;
			}		
		}
		return true;
	}

	public FreeGiftCartContentsRule(YFSContext oCtx,
			YPM_Pricing_Rule dbRule, List<TieredQuantityActions> actionList,
			YTimestamp pricingDate) 
	{
		super(oCtx,dbRule,actionList,pricingDate);
	}

	@Override
	public String getRuleName() {
		// Reports the generic cart contents rule name, not a free-gift-specific one.
		return "CartContentsRule";
	}

	/**
	 * Returns null when there are no combinations or no quantity tiers, and otherwise every action
	 * added through addAction; an empty or null result triggers the rejection record below.
	 */
	@Override
	public ArrayList<IAction> getRuleActions() {
		ArrayList<IAction> ret=null;
		ComboCountSolution combinationCount =getCombinationSolution();

		// Maps each item to the index strings of its cart lines, read from the "cart" state entry
		// and cast without checking.
		Map<ItemUOMStruct, List<String>> itemLineIndexMap = (Map<ItemUOMStruct, List<String>>) getString(
				"cart", "itemLineIndexMap")
		.getProperty().getValue();

		// If either condition fails, ret stays null and control goes straight to the rejection
		// handling.
		if (combinationCount.getCombinationCount() > 0 && !m_quantityTiers.isEmpty())
		{
			// Use the first quantity tier
			TieredQuantityActions tqa = m_quantityTiers.get(0);
			// Taken from the first cloned action and then reused by all later clones and by the
			// remainder action, so every action carries the same filter; it stays null if no item
			// has cart lines.
			IDiscountAdjustmentFilter discountFilter = null;

			// Calculate the remaining/un-allocated free gift count
			Double remainingFreeGiftQuantity = getFreeGiftQuantity((BasePricingAction)tqa.getAction(),combinationCount);
			
			// One struct instance is handed to every cloned action and to the remainder action, so
			// they all see the same remaining free-gift quantity.
			FreeGiftRemainderStruct remainderStruct = new FreeGiftRemainderStruct(((BasePricingAction) tqa.getAction()).getRuleAction(), remainingFreeGiftQuantity, m_targetItems, getTargetExcludedItemSet());

			for (ItemUOMStruct item : getItemsToCreateActionsFor((BasePricingAction)tqa.getAction(), m_targetItems))
			{
				if (_cat.isVerboseEnabled()) {
					_cat.verbose(" Item key " + item + " is part of combination rule");
				}
				double itemCombinationCount=combinationCount.getCombinationCount();

				// Without trigger items, each item action applies once; for example, a combination
				// count of 3 still gives times-to-apply 1.
				if(m_triggerItems.size() == 0)
					itemCombinationCount = 1;

				List<String> lineIndexList = itemLineIndexMap.get(item);
				// Items with no cart lines get no item-level action.
				if (!YFCCommon.isVoid(lineIndexList))
				{
					MultiLineFreeGiftDiscountAction bpa = (MultiLineFreeGiftDiscountAction) tqa.getAction();

					// Cloning keeps times-to-apply, line indexes and totals set per item off the
					// tier's shared template action.
					bpa = (MultiLineFreeGiftDiscountAction) bpa.clone();

					if(discountFilter == null)
						discountFilter = bpa.getDiscountAdjustmentFilter();

					bpa.setRemainderStruct(remainderStruct);

					bpa.setQualiferLinesInfo(new QualifierLinesInfoStruct(getState(), this, bpa, combinationCount));

					// Over-ride the count of number of times to apply in case of
					// combination count
					bpa.setTimesToApply(itemCombinationCount);	
					bpa.setDiscountAdjustmentFilter(discountFilter);

					// Defer the action when the target is chosen by highest or lowest price
					if(m_ruleAction.isEmpty() || !isTargetHighestOrLowestPrice())
					{
						// An empty m_ruleAction also takes this direct path, so deferral happens
						// only when a rule action exists and the target is chosen by price.
						addAction(bpa, item);
					}
					else 
						addAction(new DeferredAction(bpa), item);

					Iterator<String> iter = lineIndexList.iterator();

					while (iter.hasNext())
					{
						String lineIndex = iter.next();

						String path = "line[" + lineIndex + "]";

						// Only lines that the free-gift utility marks as free-gift lines are
						// attached to the action; other lines for the same item are skipped.
						if(YPMFreeGiftUtils.isFreeGiftLine(getState(), path)) 
						{

							RuleEngineDoubleProperty extendedPrice = (RuleEngineDoubleProperty)getNumeric(path, "extendedPrice").getProperty();
							RuleEngineDoubleProperty unitPrice = (RuleEngineDoubleProperty) getNumeric(path, "unitPrice").getProperty();

							HashMap<String, ItemUOMPriceTypePriceStruct> priceTypeToLineWeight = new HashMap<String, ItemUOMPriceTypePriceStruct>(1);
							ItemUOMPriceTypePriceStruct ptpStruct  = new  ItemUOMPriceTypePriceStruct(item, unitPrice, extendedPrice,false,
									getNumeric(path, "quantity").getProperty().doubleValue(), lineIndex, YPMConstants.YPM_DEFAULT_PRICE);

							// The single entry is keyed by a null price type and holds a struct
							// built with the line's unit price, extended price, quantity and
							// YPM_DEFAULT_PRICE.
							priceTypeToLineWeight.put(null, ptpStruct);

							// The line's current extended price is passed along with its index and
							// price map.
							bpa.addLineIndex(getState(),lineIndex, priceTypeToLineWeight, extendedPrice.doubleValue());


						}
					}// While


					// set the total free gift quantity
					bpa.setTotalQuantity(getNumeric(item.getKey(), "aggregatedFreeGiftQty").getProperty().doubleValue());

				} // if items are in cart


			} // for item

			// Create a remainder action for the free gift quantity not yet allocated.
			if ((tqa.getAction() != null)) 
			{
				// Created whenever the tier has an action, even when no item-level action was
				// added, and placed on the item reported by getFreeGiftTargetItem.
				BasePricingAction bpa = new FreeGiftRemainderAction(((BasePricingAction) tqa.getAction()).getRuleAction(),m_targetItems, getTargetExcludedItemSet());
				((FreeGiftRemainderAction)bpa).setRemainderStruct(remainderStruct);
				bpa.setDiscountAdjustmentFilter(discountFilter);
				bpa.setQualiferLinesInfo(new QualifierLinesInfoStruct(getState(), this, (MultiLineBasePricingAction)bpa, combinationCount));

				addAction(bpa, ((FreeGiftRemainderAction)bpa).getFreeGiftTargetItem());
			}
			// Collects every action added above, both direct and deferred.
			ret = getActions();

		} //combCount > 0

		//End Getting rule actions.
		if ((ret == null || ret.isEmpty()))
		{
			// Adds one rejection reason list per combination criterion and marks the rule
			// YPM_INSUFFICIENT_TRIGGER_QUANTITY.
			if(getState().getPriceable().doRejectedRuleProcessing())
			{
				RejectedPricingRule rejectedRule = new RejectedPricingRuleImpl(this.getPricingCartRule());
				List<YPMRejectionReason> rejectionReasonList=null;
				for (RuleCriteriaState criteria : combinationCount.getCriteriaList() )
				{
					rejectionReasonList = constructComboRejectionReason(criteria);
					rejectedRule.addRejectionReasons(rejectionReasonList);
				}
				rejectedRule.setStatusMsgCode("YPM_INSUFFICIENT_TRIGGER_QUANTITY");
				getState().getPriceable().addRejectedPricingRule(rejectedRule);
			}
		}
		return ret;

	}


	/**
	 * Appends each target item whose SKU count is positive to the triggerAndTargetItemList field,
	 * so the counts reflect any manual-adjustment deduction made by getSKUCount.
	 */
	@SuppressWarnings("unused")
	private List<ItemUOMStruct> getTriggerAndTargetItemList()
	{
		/*Collects the target items present in the cart when at least one combination is satisfied.
		 */

		Double combinationCount=getCombinationCount();
		if( combinationCount > 0)
		{
			for (ItemUOMStruct targetItemStruct : m_targetItems)
			{
				Double occurences;
				occurences=getSKUCount(targetItemStruct);
				// A null count and a zero count are both treated as absent.
				if ((occurences != null) && occurences > 0)
					triggerAndTargetItemList.add(targetItemStruct);
			}
		}

		return triggerAndTargetItemList;
	}//getTriggerAndTargetItemList

	/**
	 * Turns the action's when-to-apply value into the free-gift quantity that seeds the shared
	 * remainder struct.
	 */
	private Double getFreeGiftQuantity(BasePricingAction action, ComboCountSolution combinationCount) {
		_cat.info("Inside getFreeGiftQuantity");
		if(_cat.isDebugEnabled()){
			_cat.debug("Action: %s",action.toString());
			_cat.debug("Action-WhenToApply: %s",action.getRuleAction().getWhen_To_Apply());
			_cat.debug("Action-PricingRuleTargetItemList.size(): "+action.getRule().getPricing_Rule_Target_ItemList().size());
		}
		// If when-to-apply=SINGLE_ITEM, number of times to apply is 1
		if(YFCCommon.equals("SINGLE_ITEM", action.getRuleAction().getWhen_To_Apply()))
			return 1D;

		// If when-to-apply=SPECIFIC_NUMBER, number of times to apply is the quantity specified
		if(YFCCommon.equals("SPECIFIC_NUMBER", action.getRuleAction().getWhen_To_Apply()))
			return action.getRuleAction().getTarget_Occurrence_Limit();

		// If when-to-apply=EACH_COMBINATION, get the number of combinations, and multiply by 
		//    target quantity (specified at rule level, if exists > 0, else 1)
		if(YFCCommon.equals("EACH_COMBINATION", action.getRuleAction().getWhen_To_Apply()))
		{
			// if getTarget_Occurrence_Limit - is specified, combinationCount * getTargetQuantity(action) and return the min value of both. else
			if( YFCCommon.isVoid(action.getRuleAction().getTarget_Occurrence_Limit())){
				return combinationCount.getCombinationCount() * getTargetQuantity(action);  
			}else{
				// For example, 2 combinations with target quantity 3 give 6, and a limit of 5 caps
				// the result at 5; without a limit the result is 6.
				return Math.min(action.getRuleAction().getTarget_Occurrence_Limit().doubleValue(), 
					combinationCount.getCombinationCount() * getTargetQuantity(action).doubleValue());
			}
		}

		// If when-to-apply=ALL, number of times to apply is -1
		if(YFCCommon.equals("ALL", action.getRuleAction().getWhen_To_Apply()))
			return -1D;

		// Any when-to-apply value not matched above yields 0.
		return 0D;
	}

	private Double getTargetQuantity(BasePricingAction action) 
	{
		List lTargetQty = action.getRule().getPricing_Rule_Target_ItemList();
		// Only the first target item's quantity is used.
		if(!YFCCommon.equals(null, lTargetQty ) && lTargetQty.size() > 0 ){
			YPM_Pricing_Rule_Target_Item oYPMPricingRuleTarget = (YPM_Pricing_Rule_Target_Item)lTargetQty.get(0);
			// A quantity of zero or less counts as unspecified and falls through to the default.
			if(oYPMPricingRuleTarget.getQuantity()>0)
				return oYPMPricingRuleTarget.getQuantity();
		}
		// If it comes here then Target quantity is defaulted to 1.
		return 1D;
	}

	/**
	 * Counts items by their aggregated free-gift quantity instead of by cart quantity, so the
	 * count covers free-gift lines.
	 */
	@Override
	public Double getSKUCount(ItemUOMStruct itemStruct)
	{
		Double count = null; 

		YPMRuleEngineState rstate = ((YPMRuleEngineState)m_state);

		count = (Double) rstate.getStateEntry(itemStruct.getKey(), "aggregatedFreeGiftQty").getProperty().getValue();


		// For example, an aggregated quantity of 5 with 2 manually adjusted units gives 3. When
		// rules run in id order under ALL exclusivity, only the manual count tracked for this
		// rule's exclusivity id is subtracted; otherwise the utility's manually adjusted quantity
		// for the item is subtracted.
		if(m_dbRule.ignoreRuleOnManualAdjustment())
		{

			if (rstate.processRulesSequentiallyById() 
					&& rstate.getRuleExclusivityType(m_dbRule) == YPMExclusivityProcessor.ExclusivityType.ALL) 
			{
				count -= rstate.getExclusivityProcessor().getManualSKUCount(itemStruct, rstate.getRuleExclusivityId(m_dbRule));
			}
			else
			{
				count -= YPMUtils.getManuallyAdjustedItemQty(itemStruct, rstate);
			}

		}


		return count;
	}



	/**
	 * Returns a new set holding the cart's globally excluded target items, or an empty set when
	 * that state entry is void, so callers can change it without touching rule-engine state.
	 */
	private Set<ItemUOMStruct> getTargetExcludedItemSet( )
	{

		IStateEntry ret=m_state.getStateEntry("cart", "GloballyExcludedTar");
		Set<ItemUOMStruct> targetExcludedItemList=new HashSet<ItemUOMStruct>();

		if (!YFCCommon.isVoid(ret))
		{
			targetExcludedItemList.addAll((Set<ItemUOMStruct>)ret.getProperty().getValue());
		}

		return targetExcludedItemList;
	}



}
