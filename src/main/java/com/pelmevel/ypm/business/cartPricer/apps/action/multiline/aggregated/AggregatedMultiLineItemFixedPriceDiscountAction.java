package com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.apps.action.ItemSingleUnitFlatDiscountAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.MultiLineBasePricingAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.pricetype.ItemUOMPriceTypePriceStruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The per-item part of a mix-n-match fixed price: the parent sets the item's adjustment, its
 * adjusted quantity and the quantity it consumed on each line before performing it. The
 * adjustment is then spread over the consumed lines in proportion to unit price times consumed
 * quantity, one single-unit flat discount per line reporting that quantity; the last line takes
 * what is left, so rounding never loses or adds an amount.
 */
public class AggregatedMultiLineItemFixedPriceDiscountAction extends MultiLineBasePricingAction {

	/**
	 * The parent sets the adjustment, the adjusted quantity and the consumed quantities before it
	 * performs this action. This action computes none of them.
	 */
	public AggregatedMultiLineItemFixedPriceDiscountAction(YPM_Pricing_Rule_Action action) {
		super(action);
	}

	@Override
	public void execute(YPMRuleEngineState state) {
		String pt = YPMConstants.YPM_DEFAULT_PRICE;
		List<String> lines = new ArrayList<String>();
		Map<String, Double> lineQty = new HashMap<String, Double>();
		Map<String, Double> lineWeight = new HashMap<String, Double>();
		double totalWeight = 0d;
		// Only lines with a positive consumed quantity take a share. If none do, no child is
		// created and nothing is applied. A line's weight is its unit weight times its consumed
		// quantity.
		for (ItemUOMPriceTypePriceStruct line : getLineIndices(pt)) {
			HashMap<String, Double> consumed = getConsumedQuantityMapForThisAction().get(line.getLineIndex());
			Double qty = consumed == null ? null : consumed.get(pt);
			if (qty == null || qty.doubleValue() <= 0d)
				continue;
			double weight = line.getUnitWeight().doubleValue() * qty.doubleValue();
			lines.add(line.getLineIndex());
			lineQty.put(line.getLineIndex(), qty);
			lineWeight.put(line.getLineIndex(), Double.valueOf(weight));
			totalWeight += weight;
		}
		double totalAdj = getAdjustmentToApply();
		double dRemaining = totalAdj;
		for (int i = 0; i < lines.size(); i++) {
			String sLineIndex = lines.get(i);
			double lineAdj;
			if (i < lines.size() - 1) {
				RuleEngineDoubleProperty share = getDoubleProperty(state);
				// Example: an adjustment of -10 over weights 6 and 4 gives the first line -6. With
				// zero total weight, the lines share equally.
				double ratio = totalWeight == 0d ? 1d / lines.size() : lineWeight.get(sLineIndex).doubleValue() / totalWeight;
				share.add(totalAdj).multiply(ratio);
				lineAdj = share.doubleValue();
			} else {
				// The last line (or the only one) takes whatever the earlier lines left.
				lineAdj = dRemaining;
			}
			ItemSingleUnitFlatDiscountAction discount = new ItemSingleUnitFlatDiscountAction(Integer.parseInt(sLineIndex),
					lineAdj, ruleAction, null, null, pt);
			discount.setQuantityForAdjustment(lineQty.get(sLineIndex).doubleValue());
			addChildAction(discount);
			discount.setQualiferLinesInfo(getQualiferLinesInfo());
			discount.setAddToExistingAdjustmentEntry(addToExistingAdjustmentEntry());
			discount.setIsPartOfMultiLineAction(true);
			discount.setQuantityRemainingMap(getQuantityRemainingMap());
			discount.perform(state);
			// The remainder is reduced by what the child reports after perform, not by lineAdj.
			// This lets the last line absorb any difference.
			dRemaining -= discount.getAdjustmentToApply();
		}
	}
}
