package com.pelmevel.ypm.business.cartPricer.apps.action.multiline;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.ItemFlatManualRuleDiscountAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.ItemPercentageManualRuleDiscountAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.pricetype.ItemUOMPriceTypePriceStruct;

/**
 * The action of a manual item rule: on each of its lines, for each target price type, a per line
 * manual action (ItemPercentageManualRuleDiscountAction for a PERCENTAGE action, else
 * ItemFlatManualRuleDiscountAction) applies the manual rule adjustment passed for that line, or
 * only suggests the rule when none was passed.
 */
public class MultiLineItemManualRuleDiscountAction extends MultiLineBasePricingAction {

	public MultiLineItemManualRuleDiscountAction(YPM_Pricing_Rule_Action action) {
		super(action);
	}

	@Override
	public void execute(YPMRuleEngineState state) {
		double totalAdj = 0d;
		// Only the exact value "PERCENTAGE" gives the percentage action; any other type, null
		// included, gives the flat one.
		boolean percentage = "PERCENTAGE".equals(ruleAction.getAdjustment_Type());
		for (String sPriceTypeName : getTargetPriceTypeNames(state)) {
			// Every line is visited. There is no times-to-apply cutoff, and no consumed quantity
			// is recorded here.
			for (ItemUOMPriceTypePriceStruct line : getLineIndices(sPriceTypeName)) {
				int index = Integer.parseInt(line.getLineIndex());
				BasePricingAction manual = percentage
						? new ItemPercentageManualRuleDiscountAction(index, ruleAction, null, getQuantityAdjustmentFilter(),
								getDiscountAdjustmentFilter(), sPriceTypeName)
						: new ItemFlatManualRuleDiscountAction(index, ruleAction, null, getQuantityAdjustmentFilter(),
								getDiscountAdjustmentFilter(), sPriceTypeName);
				addChildAction(manual);
				manual.setQualiferLinesInfo(getQualiferLinesInfo());
				// Unlike executePerLine, the child gets no quantity remaining map and no
				// add-to-existing-entry flag.
				manual.setIsPartOfMultiLineAction(true);
				manual.perform(state);
				totalAdj += manual.getAdjustmentToApply();
			}
		}
		// Only the adjustment total is set; the adjusted quantity is left as it was.
		setAdjustmentToApply(totalAdj);
	}
}
