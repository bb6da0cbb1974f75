/*
 * Computes, for a cart-total rule action, three values from an aggregated multi-line action built
 * earlier: the base price, the adjustment per application and the maximum manual adjustment per
 * application, with rule adjustments read as percentages. When the rule targets the highest or
 * lowest priced item, one qualifying item is picked through the exclusivity processor and a new
 * distribute action is built over it. In that case the base is that line's unit weight. Otherwise
 * each line adds its extended weight, scaled by the quantity its per-item target limit filter
 * allows. A per-price-type consumed quantity map is also kept and merged into a caller's running
 * totals.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action.cart;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ypm.struct.ItemUOMPriceStruct;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.YPMExclusivityProcessor;
import com.pelmevel.ypm.business.cartPricer.apps.action.ReferenceLimitFilter;
import com.pelmevel.ypm.business.cartPricer.apps.action.TargetLimitAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated.AggregatedMultiLineFreeGiftDiscountAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated.AggregatedMultiLineItemSingleUnitFlatDiscountAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.pricetype.ItemUOMPriceTypePriceStruct;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class CartTotalBasePricingAction extends BasePricingAction {

	public CartTotalBasePricingAction(YPM_Pricing_Rule_Action action) {
		super(action);
	}
	
	/**
	 * Returns {basePrice, perApplicationAdj, maxManPerApplicationAdj}. All three stay zero when
	 * bpa is void, when it has no line indices for the price type, when no item ends up targeted,
	 * or when a free gift is requested without highest or lowest targeting.
	 */
	protected double[] getBasePrice(YPMRuleEngineState state, BasePricingAction bpa, boolean isForFreeGift, String sPriceTypeName, double adjustment) {
		
		double basePrice = 0;
		double perApplicationAdj = 0;
		double maxManPerApplicationAdj = 0;
		double[] ret = new double[3];
		// base price should not have discount per application
		// so we should not apply the discount over the base price with the number of
		// times rule can be applied
		if (!YFCCommon.isVoid(bpa)) {
			
			// bpa must be an AggregatedMultiLineItemSingleUnitFlatDiscountAction or this cast
			// throws ClassCastException; the free-gift path also casts it to
			// AggregatedMultiLineFreeGiftDiscountAction.
			AggregatedMultiLineItemSingleUnitFlatDiscountAction mlbpa = (AggregatedMultiLineItemSingleUnitFlatDiscountAction) bpa;
			TreeSet<ItemUOMPriceTypePriceStruct> indices = mlbpa.getLineIndices(sPriceTypeName);
			if (!YFCCommon.isVoid(indices) && indices.size() > 0) {
				if (isTargetHighestOrLowestPrice()) {
					YPMExclusivityProcessor exclusivity = state.getExclusivityProcessor();
					boolean isFirst = false;
					// A target item is chosen only when none is set yet; isFirst marks that this
					// call made the choice.
					if (getActionTargetedItems(state).isEmpty()) {
						isFirst = true;
						ItemUOMStruct itemToTarget = null;
						basePrice = 0;
						Set<ItemUOMStruct> actionItems = mlbpa
								.getActionTargetedItems(state); // this is all the qualifying items
						// isTargetLowestPrice selects which iterator is used. The first item that
						// is both a qualifying item of bpa and allowed by the exclusivity
						// processor for this rule becomes the target; if none matches, nothing is
						// targeted.
						Iterator<ItemUOMPriceStruct> it = exclusivity
								.getItemIterator(isTargetLowestPrice()); 
						boolean found = false;
						while (it.hasNext()) {
							itemToTarget = (it.next()).getItemUOMStruct();
							// find to see if this rule the item should be applied to has
							// been used to make adjustments
							if (actionItems.contains(itemToTarget) && 
									exclusivity.canApplyOrderTotalRule(getRule(), itemToTarget)) {
								found = true;
								break;
							}
						}
						// only target an item when a matching one was found
						if (found) {
							setActionTargetedItem(itemToTarget);
						}
					}

					// Without cumulative pricing, the rule total and distribute action are built
					// only in the call that picked the target; later calls skip this block and
					// read the base from bpa.
					if (!getActionTargetedItems(state).isEmpty()
							&& (exclusivity.isCumulativePricingEnabled() || isFirst)) {

						if (isForFreeGift) {
							AggregatedMultiLineFreeGiftDiscountAction freeGiftMlbpa = new AggregatedMultiLineFreeGiftDiscountAction();
							freeGiftMlbpa.addActionTargetedItem(getActionTargetedItems(state));
							freeGiftMlbpa.setRemainderStruct(((AggregatedMultiLineFreeGiftDiscountAction) bpa)
									.getRemainderStruct());

							RuleEngineDoubleProperty lineTotalForItem = getDoubleProperty(state);
							lineTotalForItem.add(exclusivity.getTotalForRule(getRule(),
									getActionTargetedItems(state).iterator().next(), freeGiftMlbpa,
									state.getTargetPriceTypeNames(getRule())));
							addDistributeActionForFreeGift(freeGiftMlbpa);
						}
						else {

							// mlbpa is replaced here, so the unit weight read below comes from
							// this new action over the target item rather than from bpa.
							mlbpa = new AggregatedMultiLineItemSingleUnitFlatDiscountAction();
							mlbpa.addActionTargetedItem(getActionTargetedItems(state));
							RuleEngineDoubleProperty lineTotalForItem = getDoubleProperty(state);
							Set<String> priceTypes = state.getTargetPriceTypeNames(getRule());
							// With cumulative pricing, only the price type being priced is
							// totaled, instead of every target price type of the rule.
							if (state.isCumulativePricingEnabled()) {
								priceTypes = new HashSet<>(1);
								priceTypes.add(sPriceTypeName);
							}

							lineTotalForItem.add(exclusivity.getTotalForRule(getRule(),
									getActionTargetedItems(state).iterator().next(), mlbpa, priceTypes));
							setDistributeAction(mlbpa);
						}

					}
					if (!getActionTargetedItems(state).isEmpty()) {
						// The base price is the unit weight of the first line index, so one unit
						// is priced here, not the whole line.
						basePrice = mlbpa.getLineIndexIterator(state, sPriceTypeName)
								.next().getUnitWeight().doubleValue();
						perApplicationAdj = state.roundAdjustmentBeforeQuantityConsideration() ? (getDoubleProperty(state).add(adjustment * .01 * basePrice)).doubleValue() : adjustment * .01 * basePrice;
						// The maximum manual adjustment falls back to the rule adjustment when
						// unset; for example, a base of 40 with a maximum of 25 gives 10. When
						// roundAdjustmentBeforeQuantityConsideration holds, both values pass
						// through a new property from getDoubleProperty before use.
						maxManPerApplicationAdj = state.roundAdjustmentBeforeQuantityConsideration() ? (getDoubleProperty(state).add((ruleAction
										.getMaximum_Manual_Adjustment() == null ? ruleAction
												.getAdjustment() : ruleAction.getMaximum_Manual_Adjustment())
										* .01 * basePrice)).doubleValue() : (ruleAction.getMaximum_Manual_Adjustment() == null ? ruleAction
										.getAdjustment() : ruleAction.getMaximum_Manual_Adjustment()).doubleValue()
										* .01 * basePrice;
					}
				} else if (!isForFreeGift) {
					basePrice = 0;
					perApplicationAdj = 0;
					maxManPerApplicationAdj =0;
					// targetLimit is the times-to-apply count, capped by the quantity filter's
					// maximum when a filter exists; for example, 5 and 3 give 3.
					Double targetLimit = (getQuantityAdjustmentFilter() != null ? YFCDoubleUtils.min(m_timesToApply.doubleValue(),
							getQuantityAdjustmentFilter().getMaxTimesCanBeApplied()) : m_timesToApply
							.doubleValue());
					Double refLimitFilterQty = null;
					int numRefs = getNumValidReferences(state);
					
					// Coupon rules with valid references also get a reference limit equal to the
					// number of those references.
					if (getRuleAction().getPricingRule().getCoupon() != null && numRefs > 0) {
						refLimitFilterQty = new Double(numRefs);
					}
					Map<ItemUOMStruct, TargetLimitAdjustmentFilter> skuQtyFilterMap = new HashMap<>(
							mlbpa.getLineIndices().size());
					Iterator<ItemUOMPriceTypePriceStruct> iter = mlbpa.getLineIndexIterator(state, sPriceTypeName);
					while (iter.hasNext()) {
						ItemUOMPriceTypePriceStruct ptpStruct = iter.next();
						String productIndex = ptpStruct.getLineIndex();
						Double linePrice = ptpStruct.getExtendedWeight().doubleValue();
						ItemUOMStruct itemUOM = ptpStruct.getItemUOMStruct();
						// One filter per item is created lazily and then reused, so all lines of
						// the same item draw on a single limit.
						if (skuQtyFilterMap.get(itemUOM) == null) {
							TargetLimitAdjustmentFilter targetLimitAdj = new TargetLimitAdjustmentFilter(
									targetLimit);
							// check if this is a coupon rule, if so add reference limit
							// filter
							if (refLimitFilterQty != null) {
								targetLimitAdj.setReference_filter(new ReferenceLimitFilter(refLimitFilterQty));
							}
							skuQtyFilterMap.put(itemUOM, targetLimitAdj);
						}
						Double v = (Double) getString(state, "line[" + productIndex + "]", "quantity").getProperty().getValue();
						Double applicableQty = skuQtyFilterMap.get(itemUOM).getApplicableQuantity(v.doubleValue(), sPriceTypeName);
						// Each line adds its price share for the applicable quantity. A line of 3
						// units priced 30 with 2 applicable adds 20, and with a 10 percent
						// adjustment it adds 2 to perApplicationAdj.
						basePrice += linePrice * applicableQty / v;
						// When roundAdjustmentBeforeQuantityConsideration holds, the per-unit
						// adjustment passes through the property first and is then multiplied by
						// the applicable quantity.
						perApplicationAdj += state.roundAdjustmentBeforeQuantityConsideration() ? (getDoubleProperty(state).add(linePrice * 1 / v * adjustment * .01)).doubleValue() *  applicableQty : linePrice * applicableQty / v *adjustment *.01;
						maxManPerApplicationAdj += state.roundAdjustmentBeforeQuantityConsideration() ? (getDoubleProperty(state).add(linePrice * 1/v * (ruleAction
								.getMaximum_Manual_Adjustment() == null ? ruleAction
										.getAdjustment() : ruleAction.getMaximum_Manual_Adjustment())
								.doubleValue() * .01)).doubleValue() *  applicableQty : linePrice * applicableQty / v *(ruleAction
										.getMaximum_Manual_Adjustment() == null ? ruleAction
												.getAdjustment() : ruleAction.getMaximum_Manual_Adjustment())
												.doubleValue() * .01;
					}
				}
			}
		}
		ret[0] = basePrice;
		ret[1] = perApplicationAdj;
		ret[2] = maxManPerApplicationAdj;
		return ret;
	}

	/**
	 * Quantity consumed by this action, keyed by price type; setConsumedQuantityForPriceType
	 * overwrites the entry for a type.
	 */
	private HashMap<String, Double> thisActionTotalConsumedQtyMap = new HashMap<>(1);

	public void setConsumedQuantityForPriceType(String priceType, double quantity) {
		this.thisActionTotalConsumedQtyMap.put(priceType, quantity);
	}

	/**
	 * Adds this action's quantities into quantityMap: 2 here and 3 there give 5. Types present
	 * only in quantityMap are left as they are.
	 */
	public void updateTotalConsumedQuantityMap(HashMap<String, Double> quantityMap) {
		for (String priceType : this.thisActionTotalConsumedQtyMap.keySet()) {
			Double value = this.thisActionTotalConsumedQtyMap.get(priceType);
			if (quantityMap.containsKey(priceType)) {
				value += quantityMap.get(priceType);
			}
			quantityMap.put(priceType, value);
		}
	}
}
