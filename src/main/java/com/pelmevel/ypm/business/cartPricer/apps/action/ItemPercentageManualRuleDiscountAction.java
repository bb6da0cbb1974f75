/*
 * Applies a manual discount that is a percentage of the item's unit weight for one price type, or
 * records a suggestion when no manual percentage resolves. The percentage comes from a price-type
 * manual adjustment, then a default-price line adjustment, then the header adjustment given at
 * construction. A source with a null amount falls back to the rule action's percentage. The
 * per-unit amount is unit weight × percentage × the applicable quantity for one unit / 100. The
 * line total multiplies that by the "quantity" property and is added to "lineAdjustment" before a
 * per-unit entry is recorded.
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

public class ItemPercentageManualRuleDiscountAction extends BasePriceTypePricingAction {
	/**
	 * Header-level fallback, consulted only when neither price-type nor line-level adjustment is
	 * valid; may be null.
	 */
	private YPMPricedManualRuleAdjustment hdrAdjToApply = null;

	public ItemPercentageManualRuleDiscountAction( int nLineIndex, YPM_Pricing_Rule_Action action,
			YPMPricedManualRuleAdjustment hdrAdjToApply, IQuantityAdjustmentFilter oQuantityFilter,
			IDiscountAdjustmentFilter oDiscountFilter, String sPriceTypeName ) {
		super( nLineIndex, action, oQuantityFilter, oDiscountFilter, sPriceTypeName );
		this.hdrAdjToApply = hdrAdjToApply;
	}

	public void execute(YPMRuleEngineState state) {
		Double dAdjustment = null;
		YPMPricedManualRuleAdjustment priceTypeAdjToApply = getManualRuleAdjustmentToApply(state, m_itemName, priceTypeName);
		YPMPricedManualRuleAdjustment lineAdjToApply = null;
		// A valid price-type adjustment wins outright; otherwise the default-price line adjustment
		// is looked up and kept only if it validates.
		if (null == priceTypeAdjToApply
				|| (!(validatePassedManualAdjustment(priceTypeAdjToApply)))) {
			priceTypeAdjToApply = null;
			// if there is no price type adjustment , check line adjustment
			lineAdjToApply = getManualRuleAdjustmentToApply(state, m_itemName,
					YPMConstants.YPM_DEFAULT_PRICE);

			if (null != lineAdjToApply
					&& !(validatePassedManualAdjustment(lineAdjToApply))) {
				lineAdjToApply = null;
			}

		}

		if (null != priceTypeAdjToApply) {
			// set adjustment only if price type adjustment is a valid one.
			dAdjustment = priceTypeAdjToApply.getAdjustment() == null ? ruleAction
					.getAdjustment() : priceTypeAdjToApply.getAdjustment();
		} else if (null != lineAdjToApply) {
			// set adjustment only if line adjustment is a valid one.
			dAdjustment = lineAdjToApply.getAdjustment() == null ? ruleAction
					.getAdjustment() : lineAdjToApply.getAdjustment();
		}else if (null != hdrAdjToApply)
			dAdjustment = hdrAdjToApply.getAdjustment()==null?ruleAction.getAdjustment():hdrAdjToApply.getAdjustment();

		RuleEngineDoubleProperty unitWeight = YPMPriceTypeUtils
				.getUnitWeight(state, m_itemName, Integer.toString(lineId), priceTypeName,null);
		RuleEngineDoubleProperty lineAdjustment = getRuleEngineDoubleProperty(
				state, "lineAdjustment");
		// Snapshot before the apply branch mutates lineAdjustment, so the entry reports only this
		// action's share.
		double dOldVal = lineAdjustment.doubleValue();
		RuleEngineDoubleProperty quantity = getRuleEngineDoubleProperty(state,
				"quantity");

		RuleEngineDoubleProperty perUnitAdjustment = getDoubleProperty(state);

		// Starts at one unit, so getApplicableQuantity judges a single unit; its result then
		// scales the per-unit percentage rather than the line total.
		double timeToApply =1;
		timeToApply = getApplicableQuantity(state, timeToApply,priceTypeName);
		
		if (dAdjustment == null) {
			// perUnitAdj is read from perUnitAdjustment before maxPerUnitAdj calls zero() on that
			// same property, so these two statements must stay in this order.
			Double perUnitAdj = ((ruleAction.getAdjustment() == null) ? null
					: perUnitAdjustment
							.add(
									unitWeight.doubleValue()
											* ruleAction.getAdjustment()
											* timeToApply * 0.01).doubleValue());
 
			Double adjAvail = perUnitAdj == null ? null : lineAdjustment
					.getBaseCopy().add(perUnitAdj * quantity.doubleValue())
					.doubleValue();
			
			Double maxPerUnitAdj = ((ruleAction
					.getMaximum_Manual_Adjustment() == null) ? null
					: perUnitAdjustment.zero().add(unitWeight.doubleValue() * 
							ruleAction.getMaximum_Manual_Adjustment()
									* timeToApply * 0.01).doubleValue());
			
			Double maxAdjAvail =maxPerUnitAdj == null ? null : lineAdjustment
					.getBaseCopy().add(maxPerUnitAdj * quantity.doubleValue())
					.doubleValue();
					
			addApplicableManualRuleSuggestion(state, perUnitAdj,
					new AdjustedQuantity(getDoubleProperty(state).add(
							adjAvail == null ? 0.0 : adjAvail), timeToApply),
					maxPerUnitAdj, maxAdjAvail, priceTypeName);
		} else {
			setAdjustmentToUse(dAdjustment);
			// Example: unit weight 40, percentage 25 and timeToApply 1 give 10 per unit; with
			// quantity 3 the line total grows by 30.
			double perUnitAdj = state.roundAdjustmentBeforeQuantityConsideration() ? 
					getDoubleProperty(state).add(
							unitWeight.doubleValue()
									* dAdjustment * timeToApply * 0.01)
					.doubleValue() : 
						unitWeight.doubleValue()
							 * dAdjustment * timeToApply * 0.01 ;
			double totAdj = perUnitAdj * quantity.doubleValue();
			lineAdjustment.add(totAdj);
			perUnitAdjustment.add(perUnitAdj);
			// The entry's quantity is the full "quantity" property, not timeToApply.
			addPerUnitAdjustmentEntry(state, perUnitAdjustment.doubleValue(),
					new AdjustedQuantity(getDoubleProperty(state).add(
							lineAdjustment.doubleValue() - dOldVal), quantity
							.doubleValue()), priceTypeName);
		}
	}
	
}
