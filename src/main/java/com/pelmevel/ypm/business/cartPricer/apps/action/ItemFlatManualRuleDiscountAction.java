/*
 * Applies a flat per-unit manual adjustment to one item line for one price type, or records a
 * suggestion when no manual amount resolves. execute chooses the amount from a price-type manual
 * adjustment, then a default-price line adjustment, then the header adjustment given at
 * construction. Each source with a null amount falls back to the rule action's own adjustment.
 * With an amount, it may cap the value at the unit weight, adds amount × applicable quantity to
 * the "lineAdjustment" state property, and records a per-unit entry. Without one, it offers the
 * rule's suggested and maximum amounts through addApplicableManualRuleSuggestion.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.priced.YPMPricedManualRuleAdjustment;
import com.pelmevel.ypm.business.cartPricer.api.IDiscountAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.api.IQuantityAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.apps.action.priceType.BasePriceTypePricingAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.AdjustedQuantity;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.pricetype.YPMPriceTypeUtils;
import com.pelmevel.ysc.util.YSCDoubleUtils;

public class ItemFlatManualRuleDiscountAction extends BasePriceTypePricingAction {
	
	 /**
	  * Header-level manual adjustment, used only when neither a price-type nor a line-level
	  * adjustment is valid; it may be null, in which case only the rule action's amount can apply.
	  */
	 private YPMPricedManualRuleAdjustment hdrAdjToApply = null;
	
	 public ItemFlatManualRuleDiscountAction(
			int nIndex,
			YPM_Pricing_Rule_Action action,
			YPMPricedManualRuleAdjustment hdrAdjToApply,
			IQuantityAdjustmentFilter oQuantityFilter,
			IDiscountAdjustmentFilter oDiscountFilter,
			String sPriceTypeName) 
	{
		super(nIndex, action, oQuantityFilter, oDiscountFilter, sPriceTypeName);
		this.hdrAdjToApply = hdrAdjToApply;
	}

	public void execute(YPMRuleEngineState state){
		Double dAdjustment= null;
		YPMPricedManualRuleAdjustment priceTypeAdjToApply = getManualRuleAdjustmentToApply(state, m_itemName, priceTypeName);;
		YPMPricedManualRuleAdjustment lineAdjToApply = null;
		// An invalid price-type adjustment is dropped so the default-price line adjustment is
		// tried; the line lookup runs only in this branch, so a valid price-type adjustment always
		// wins.
		if( null == priceTypeAdjToApply || (!(validatePassedManualAdjustment(priceTypeAdjToApply))) ){
			priceTypeAdjToApply = null;
			// if there is no price type adjustment , check line adjustment
			lineAdjToApply = getManualRuleAdjustmentToApply(state, m_itemName, YPMConstants.YPM_DEFAULT_PRICE);
			
			if( null != lineAdjToApply && !(validatePassedManualAdjustment(lineAdjToApply)) ){
				lineAdjToApply = null;
			}

		}
		// Precedence is price type, then line, then header; a chosen source whose amount is null
		// falls back to ruleAction.getAdjustment(), which may itself be null and send control to
		// the suggestion branch.
		if(null != priceTypeAdjToApply){
			// set adjustment only if price type adjustment is a valid one. 
			dAdjustment = priceTypeAdjToApply.getAdjustment() == null ? ruleAction.getAdjustment() : priceTypeAdjToApply.getAdjustment();
		}
		else if(null != lineAdjToApply){
			// set adjustment only if line adjustment is a valid one. 
			dAdjustment = lineAdjToApply.getAdjustment() == null ? ruleAction.getAdjustment() : lineAdjToApply.getAdjustment();
		}
		else if (null != hdrAdjToApply)
			dAdjustment = hdrAdjToApply.getAdjustment() == null ? ruleAction.getAdjustment() : hdrAdjToApply.getAdjustment();
		

		RuleEngineDoubleProperty lineAdjustment = getRuleEngineDoubleProperty(state, "lineAdjustment");
		// Snapshot taken before the apply branch adds to lineAdjustment, so the later difference
		// is exactly what this action added.
		double dOldVal = lineAdjustment.doubleValue();
		double quantity = getApplicableQuantity(state, getRuleEngineDoubleProperty(state, "quantity").doubleValue(), priceTypeName);
		// The suggestion branch calls zero() on this property before adding rule amounts, while
		// the apply branch adds the chosen amount to it without zeroing.
		RuleEngineDoubleProperty dPerUnitAdjustment = YPMPriceTypeUtils.getUnitWeight(state, m_itemName, Integer.toString(lineId), priceTypeName,null).getBaseCopy();
		// A null amount means nothing was applied, so only suggested and maximum values are
		// reported, each left null when the rule lacks the matching setting.
		if(null == dAdjustment){
			Double perUnitAdj = ((ruleAction.getAdjustment() == null) ? null : dPerUnitAdjustment.zero().add(ruleAction.getAdjustment()).doubleValue());
			Double adjAvail = (perUnitAdj == null ? null : lineAdjustment.getBaseCopy().add((perUnitAdj * quantity)).doubleValue());
			
			Double maxPerUnitAdj = ((ruleAction.getMaximum_Manual_Adjustment() == null)? null :dPerUnitAdjustment.zero().add(ruleAction.getMaximum_Manual_Adjustment()).doubleValue());
			Double maxAdjAvail = (maxPerUnitAdj == null? null: lineAdjustment.getBaseCopy().add(maxPerUnitAdj * quantity).doubleValue());
			
			addApplicableManualRuleSuggestion(state, perUnitAdj, new AdjustedQuantity(getDoubleProperty(state).add(adjAvail == null? 0.0:adjAvail), quantity),
			maxPerUnitAdj, maxAdjAvail, priceTypeName);
		}else{
			setAdjustmentToUse(dAdjustment);
			
			// When the pricing rule forbids it, any amount whose magnitude exceeds the unit weight
			// becomes minus the unit weight: unit weight 10 and amount -12 gives -10;
			// setAdjustmentToUse already received the value before this step.
			if(!ruleAction.getPricingRule().allowAdjustmentGreaterThanUnitPrice()){
				double unitWeight = YPMPriceTypeUtils.getUnitWeight(state, m_itemName, Integer.toString(lineId), priceTypeName,null).doubleValue();
				if(YSCDoubleUtils.greaterThan(Math.abs(dAdjustment), unitWeight))
					dAdjustment= -1*unitWeight;
			}
			
			// The line total grows by amount × applicable quantity, e.g. -10 × 3 units = -30.
			lineAdjustment.add(dAdjustment * quantity);
			
			dPerUnitAdjustment.add(dAdjustment);
			 
			// The recorded adjustment is only this action's contribution, lineAdjustment minus the
			// snapshot, paired with the applicable quantity.
			AdjustedQuantity adjustedQuantity = new AdjustedQuantity(getDoubleProperty(state).add(lineAdjustment.doubleValue() - dOldVal),  quantity);
			addPerUnitAdjustmentEntry(state, dPerUnitAdjustment.doubleValue(), adjustedQuantity, priceTypeName);			
		}
					
	}

}
