package com.pelmevel.ypm.business.cartPricer.apps.action;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.ypm.business.cartPricer.api.IDiscountAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.api.IQuantityAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.api.IUnitPriceFilter;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.AdjustedQuantity;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

import java.util.Map;

public class FreeGiftDiscountAction extends BasePricingAction {

	/**
	 * When this filter is null, the unit price check is skipped and the discount is always
	 * computed.
	 */
	IUnitPriceFilter oUnitPriceFilter = null;

	public FreeGiftDiscountAction(int nIndex, YPM_Pricing_Rule_Action action,
			IQuantityAdjustmentFilter oQuantityFilter,
			IDiscountAdjustmentFilter oDiscountFilter,
			IUnitPriceFilter oUnitPriceFilter) {

		super(nIndex, action, null, oDiscountFilter);
		this.oUnitPriceFilter = oUnitPriceFilter;
		this.setQuantityAdjustmentFilter(oQuantityFilter);
	}

	/**
	 * Set during getAdjustment and then used by execute when it records the free gift entry.
	 */
	private double quantityConsumed = 0;

	public double getQuantityConsumed() {

		return quantityConsumed;
	}

	public void setQuantityConsumed(double quantityConsumed) {

		this.quantityConsumed = quantityConsumed;
	}

	@Override
	public void execute(YPMRuleEngineState state) {

		RuleEngineDoubleProperty unitPrice = getRuleEngineDoubleProperty(state,
				"unitPrice");
		AdjustedQuantity adjAmount = getAdjustment(state, unitPrice);
		// Apply the discount to the line adjustment

		if (this.isActionAdjustmentApplicable(state, adjAmount.getAdjustment())) {
			RuleEngineDoubleProperty lineAdjustment = getRuleEngineDoubleProperty(
					state, "lineAdjustment");
			lineAdjustment.add(adjAmount.getAdjustment());

			// Add adjustment to the per Unit Price
			RuleEngineDoubleProperty perUnitAdjustment = unitPrice
					.getBaseCopy();
			// The per-unit copy is filled in but never read afterwards in this method.
			perUnitAdjustment.add(unitPrice.doubleValue()
					* this.ruleAction.getAdjustment() * 0.01);

			this.addFreeGiftAdjustmentEntry(state, adjAmount, quantityConsumed);
		}
	}

	/**
	 * This method would calculate the max applicable free gift discount.
	 *
	 * @param state
	 * @param unitPrice
	 * @return AdjustedQuantity
	 */
	private AdjustedQuantity getAdjustment(YPMRuleEngineState state,
			RuleEngineDoubleProperty unitPrice) {

		double adjAmount = 0.0;
		if (this.oUnitPriceFilter == null
				|| this.oUnitPriceFilter.canApply(unitPrice.doubleValue())) {

			@SuppressWarnings("unchecked")
			Map<Integer, Double> freeGiftQuantityIndexMap = (Map<Integer, Double>) state
					.getStateEntry("cart", "freeGiftQuantityIndexMap")
					.getProperty().getValue();

			// A line missing from the map is treated as having zero free gift quantity left.
			Double remainingLineQuantity = YFCCommon
					.isVoid(freeGiftQuantityIndexMap.get(this.getLineId())) ? 0.0
					: freeGiftQuantityIndexMap.get(this.getLineId());

			// By default the whole remaining quantity of the line is consumed
			Double quantityToConsume = remainingLineQuantity;
			// If a free gift quantity remains for the rule, consume at most
			// that quantity from the line

			if (YFCDoubleUtils.greaterThan(this.getRemainderStruct()
					.getRemainingFreeGiftQuantity(), 0.0)) {

				quantityToConsume = YFCDoubleUtils.min(remainingLineQuantity,
						this.getRemainderStruct()
								.getRemainingFreeGiftQuantity());
			}

			// For SINGLE_ITEM, at most one unit is given free; for example 3 units become 1.
			if (quantityToConsume > 1
					&& YFCCommon.equals("SINGLE_ITEM", this.ruleAction
							.getWhen_To_Apply())) {

				quantityToConsume = 1.0;
			}

			quantityConsumed = this.getApplicableQuantity(state,
					quantityToConsume, YPMConstants.YPM_DEFAULT_PRICE);
			double requestedAdj = this.calculateAdjustment(unitPrice,
					quantityConsumed);

			adjAmount = this.getApplicableDiscount(requestedAdj);
			// If there is reajustment due to the discount
			if (adjAmount != requestedAdj) {

				// Re calculate quantity consumed from the re adjusted amount
				RuleEngineDoubleProperty perUnitAdj = this
						.getDoubleProperty(state);
				perUnitAdj.add(unitPrice.doubleValue()).multiply(
						this.ruleAction.getAdjustment()).multiply(0.01);

				// The capped amount is converted back into whole units, rounding up. For example,
				// a cap of 15 at 10 per unit gives 2 units.
				quantityConsumed = Math.abs(Math.ceil(adjAmount
						/ perUnitAdj.doubleValue()));
			}

			// Set the freeGiftQuantity remaining with respect to the remaining
			// quantity consumed and the initially assigned quantity
			freeGiftQuantityIndexMap.put(this.getLineId(),
					(remainingLineQuantity - quantityConsumed));

			ItemUOMStruct oItemStruct = this.getItemUomStruct(state);
			updateCouponQuantityCountForItem(state, oItemStruct,
					quantityConsumed);

		}
		return new AdjustedQuantity(this.getDoubleProperty(state).add(
				adjAmount), quantityConsumed);
	}

	/**
	 * This method would calculate the adjustment amount for this rule. <br>
	 * <b>price * %adjustment * total applicable quantity</b>
	 *
	 * @param unitPrice
	 * @param applicableQuantity
	 */
	private double calculateAdjustment(RuleEngineDoubleProperty unitPrice,
			double applicableQuantity) {

		// Computes price * percent * 0.01 * quantity. For example, 20 * 100 * 0.01 * 2 gives 40.
		return ((unitPrice.doubleValue() * this.ruleAction
				.getAdjustment()) * 0.01) * applicableQuantity;
	}
}
