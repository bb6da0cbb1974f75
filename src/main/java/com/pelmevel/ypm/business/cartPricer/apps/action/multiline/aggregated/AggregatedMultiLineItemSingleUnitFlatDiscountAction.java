/*
 * Applies a flat single-unit discount across several target price types as one multi-line action.
 * For each price type it picks one line with getHighestOrLowestLineUnitPrice. It then caps the
 * amount at that line's unit weight unless the rule allows more, and marks one unit as consumed.
 * Without distribution, each chosen line gets its own child ItemSingleUnitFlatDiscountAction. With
 * distribution, the amount is split across the price type's lines by weight, and the last line
 * takes the remainder. Both paths sum the children's applied amounts into adjustmentToApply with
 * adjusted quantity 1.0 and update the coupon quantity count only once.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.ItemSingleUnitFlatDiscountAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.MultiLineItemSingleUnitFlatDiscountAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.pricetype.ItemUOMPriceTypePriceStruct;
import com.pelmevel.ypm.business.pricetype.YPMPriceTypeUtils;
import com.pelmevel.ysc.util.YSCDoubleUtils;

import java.util.HashMap;
import java.util.Iterator;

public class AggregatedMultiLineItemSingleUnitFlatDiscountAction
		extends MultiLineItemSingleUnitFlatDiscountAction {
	/**
	 * Default adjustment, returned for any price type that has no entry of its own in
	 * priceTypeToAdjustment.
	 */
	private double m_adjustment = 0.0;

	public AggregatedMultiLineItemSingleUnitFlatDiscountAction() {
		// Leaves m_adjustment at 0.0 until setAdjustment or a per-price-type value is set.
		super(null);
	}

	public AggregatedMultiLineItemSingleUnitFlatDiscountAction(
			YPM_Pricing_Rule_Action action) {
		super(action);
		// action is dereferenced here, so this constructor needs a non-null rule action.
		m_adjustment = action.getAdjustment();
	}

	public AggregatedMultiLineItemSingleUnitFlatDiscountAction(
			double dAdjustment, YPM_Pricing_Rule_Action action) {
		super(action);
		m_adjustment = dAdjustment;
	}

	/**
	 * Allows overriding of adjustment on line action
	 */
	public void setAdjustment(double adjustment) {
		m_adjustment = adjustment;
	}

	/**
	 * Created lazily by setAdjustmentForPriceType; while it is null, every price type resolves to
	 * m_adjustment.
	 */
	HashMap<String, Double> priceTypeToAdjustment = null;

	public void setAdjustmentForPriceType(String sPriceTypeName,
			double adjustment) {
		if (null == priceTypeToAdjustment) {
			priceTypeToAdjustment = new HashMap<String, Double>();
		}
		priceTypeToAdjustment.put(sPriceTypeName, adjustment);

	}

	/**
	 * Example: with the map {A: -5} and m_adjustment -3, price type A gives -5 and B gives -3.
	 */
	public double getAdjustmentForPriceType(String sPriceTypeName) {
		if (null == priceTypeToAdjustment) {
			return m_adjustment;
		} else {
			if (priceTypeToAdjustment.containsKey(sPriceTypeName))
				return priceTypeToAdjustment.get(sPriceTypeName);
			else
				return m_adjustment;
		}
	}

	/**
	 * Item rules map to lineAdjustment; other rules map to orderAdjustment for the PRICING
	 * category and to shippingChargeAdjustment for any other category.
	 */
	protected String getLinePropertyNameForAdjustment() {
		if (ruleAction.getPricingRule().isItemRule()) {
			return "lineAdjustment";
		} else {
			if (YFCObject.equals(ruleAction.getPricingRule().getRule_Category(),
					"PRICING")) {
				return "orderAdjustment";
			} else {
				return "shippingChargeAdjustment";
			}
		}
	}

	/**
	 * The property name to obtain the weightage of the line
	 */
	protected String getLineWeightagePropertyName() {
		if (ruleAction.getPricingRule().isItemRule()) {
			return "extendedPrice";
		} else
			return "linePrice";
	}

	@Override
	public void execute(YPMRuleEngineState state) {
		// Distribution runs only when it is enabled and not deferred; otherwise each price type's
		// line receives the whole amount.
		if (deferDistribution(state) || !isDistributionEnabled(state)) {
			executeNonDistribution(state);
		} else {
			executeDistribution(state);
		}
	}

	private void executeNonDistribution(YPMRuleEngineState state) {
		double totalAdjAllPriceTypes = 0;
		// Holds the line chosen for the first price type that had one; the coupon count is later
		// updated against this line.
		Integer firstIndex = null;
		for (String sPriceTypeName : this.getTargetPriceTypeNames(state)) {
			Integer index = getHighestOrLowestLineUnitPrice(state,
					sPriceTypeName);
			// A price type with no eligible line is skipped and the loop continues with later
			// price types.
			if(null==index)
				continue;
			if(null==firstIndex)
				firstIndex = index;
			double adjustment = calcAdjForPriceType(state, sPriceTypeName, index,
					false);
			totalAdjAllPriceTypes += createLineAction(state, index, adjustment,
					sPriceTypeName);
			getApplicableQuantity(state, 1.0, sPriceTypeName);
		}

		// no price type had an eligible line: nothing was applied, so nothing is set
		if(null==firstIndex)
			return;
		// need to decrement count only once for multi line on qualifier lines
		// set it on the first discounted line
		if (getLineIndices().size() > 0 && !ruleAction.getPricingRule().isCustomRule()) {
			// The count is updated once, on the first discounted line, so that several price types
			// do not each update it.
			ItemUOMStruct oItemStruct = getItemUomStruct(state,
					firstIndex.toString());
			updateCouponQuantityCountForItem(state, oItemStruct, 1.0);
		}
		setAdjustedQuantity(1.0);
		// Reports the sum of what the children actually applied, not the configured adjustment.
		setAdjustmentToApply(totalAdjAllPriceTypes);
	}

	private double createLineAction(YPMRuleEngineState state, Integer index,
			double adjustment, String sPriceTypeName) {
		// Unlike the distributed children, this child receives the discount adjustment filter and
		// the shared quantity-remaining map.
		ItemSingleUnitFlatDiscountAction discount = new ItemSingleUnitFlatDiscountAction(
				index.intValue(), adjustment, ruleAction, null,
				getDiscountAdjustmentFilter(), sPriceTypeName);
		discount.setQualiferLinesInfo(getQualiferLinesInfo());
		discount.setQuantityRemainingMap(getQuantityRemainingMap());
		discount.setIsPartOfMultiLineAction(true);
		discount.setNthItemStruct(getNthItemStruct());
		discount.useNthItem(useNthItem(state, sPriceTypeName));
		discount.perform(state);
		this.addChildAction(discount);
		// Returns the amount the child applied after its own checks, which can differ from the
		// adjustment passed in.
		return discount.getAdjustmentToApply();
	}

	private void executeDistribution(YPMRuleEngineState state) {
		double totalAdjAllPriceTypes = 0;
		
		for (String sPriceTypeName : this.getTargetPriceTypeNames(state)) {
			Integer index = getHighestOrLowestLineUnitPrice(state,
					sPriceTypeName);
			// As in the non-distributed path, a missing line only skips this price type and the
			// loop continues.
			if (null == index) {
				// no eligible line for this price type
			} else {
				double adjToDist = calcAdjForPriceType(state, sPriceTypeName,
						index, true);
				// Wraps the amount in the engine's double property so that the applicability check
				// and the distribution use the same value.
				RuleEngineDoubleProperty roundedAdjToDist = getDoubleProperty(
						state).add(adjToDist);

				// A price type that fails this check adds nothing, but calcAdjForPriceType has
				// already marked its unit as consumed.
				if (isActionAdjustmentApplicable(state,
						roundedAdjToDist.doubleValue())) {
					double totalAdjustmentCreated = createLineDistributionActions(
							state, roundedAdjToDist, sPriceTypeName);
					totalAdjAllPriceTypes += totalAdjustmentCreated;
				}
			}
			// no need to proceed further once the adjustment filter has
			// nothing remaining
			if (null != getDiscountAdjustmentFilter()) {
				// Once the filter has nothing left, later price types are not visited.
				if (getDiscountAdjustmentFilter().getRemaining() <= 0)
					break;
			}
		}
		// need to decrement count only once for multi line on qualifier lines
		// set it on first item line
		if (getLineIndices().size() > 0 && !ruleAction.getPricingRule().isCustomRule()) {
			// The price type used for the count is whichever key getLineIndices returns first, and
			// its line is selected again here.
			String sPriceType = getLineIndices().keySet().iterator()
					.next();
			Integer index = getHighestOrLowestLineUnitPrice(state, sPriceType);
			ItemUOMStruct oItemStruct = getItemUomStruct(state,
					index.toString());
			updateCouponQuantityCountForItem(state, oItemStruct, 1.0);
		}
		setAdjustedQuantity(1.0);
		setAdjustmentToApply(totalAdjAllPriceTypes);
	}

	private double calcAdjForPriceType(YPMRuleEngineState state,
			String sPriceTypeName, Integer index, boolean distribute) {
		double adjustment = getAdjustmentForPriceType(sPriceTypeName);
		// Example of the cap: an adjustment of -8 on a line with unit weight 5 has |-8| > 5, so it
		// becomes -5.
		if (!ruleAction.getPricingRule().allowAdjustmentGreaterThanUnitPrice()) {
			RuleEngineDoubleProperty unitWeight = YPMPriceTypeUtils.getUnitWeight(state,
					"line" + "[" + index + "]",
					index.toString(), sPriceTypeName, null);
			if (YSCDoubleUtils.greaterThan(Math.abs(adjustment),
					unitWeight.doubleValue())) {
				adjustment = -1 * unitWeight.doubleValue();
			}
		}
		if (distribute) {
			// Only the distributed path passes the amount through getApplicableDiscount, which
			// applies the limit before the children are built without a filter.
			adjustment = getApplicableDiscount(adjustment);
		}

		// One unit of this price type on the chosen line is marked consumed by this action in both
		// paths.
		setLinePriceTypeConsumedQuantityForThisAction(state, index.toString(),
				sPriceTypeName, 1.0);

		return adjustment;
	}

	private double createLineDistributionActions(YPMRuleEngineState state,
			RuleEngineDoubleProperty actualTotAdjForPriceType,
			String sPriceTypeName) {
		double totalAdjustment = 0;
		// Decreases by each child's applied amount, so it ends as whatever the earlier lines did
		// not take.
		double dRemaining = actualTotAdjForPriceType.doubleValue();
		Iterator<ItemUOMPriceTypePriceStruct> lineIter = this
				.getLineIndexIteratorForDistribution(sPriceTypeName);
		double dTotalPriceTypeWeight = this.getTotalWeightForDistribution(
				state, sPriceTypeName);

		/*
		 * The adjustment is distributed proportionally to the line weights;
		 * the last line receives whatever remains.
		 */

		while (lineIter.hasNext()) {
			ItemUOMPriceTypePriceStruct ptpStruct = lineIter
					.next();
			String productIndex = ptpStruct.getLineIndex();
			BasePricingAction discount = null;
			// Every line except the last gets a share in proportion to its weight.
			if (lineIter.hasNext()) {
				double dLineWeightPrice = ptpStruct.getExtendedWeight()
						.doubleValue();
				// when all lines have zero weight, every line gets the same
				// weight
				if (areAllLinesZero()) {
					// When all weights are zero, each line is given the same weight of 1.0.
					dLineWeightPrice = 1.0;
				}
				// Example: a total of -10 with weights 30, 20 and 50 out of 100 gives -3 and -2,
				// and the last line gets the remaining -5. Each share is computed from the
				// original total, not from dRemaining.
				double dPerLineAdjustment = actualTotAdjForPriceType
						.doubleValue()
						* dLineWeightPrice / dTotalPriceTypeWeight;
				discount = new ItemSingleUnitFlatDiscountAction(new Integer(
						productIndex).intValue(), dPerLineAdjustment,
						ruleAction, null, null, sPriceTypeName);
			} else {
				// The last line absorbs rounding and any amount that earlier children did not
				// apply.
				discount = new ItemSingleUnitFlatDiscountAction(new Integer(
						productIndex).intValue(), dRemaining, ruleAction, null,
						null, sPriceTypeName);
			}
			// Here the child is registered before perform runs, whereas createLineAction registers
			// it afterwards.
			addChildAction(discount);
			discount.setQualiferLinesInfo(getQualiferLinesInfo());
			discount.setAddToExistingAdjustmentEntry(addToExistingAdjustmentEntry());
			discount.setIsPartOfMultiLineAction(true);
			discount.perform(state);
			totalAdjustment += discount.getAdjustmentToApply();
			dRemaining -= discount.getAdjustmentToApply();
		}
		return totalAdjustment;
	}
}
