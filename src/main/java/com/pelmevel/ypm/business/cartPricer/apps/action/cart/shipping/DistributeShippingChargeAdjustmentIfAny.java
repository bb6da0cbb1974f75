/*
 * Spreads the shipping-charge adjustments already recorded in the state over the cart's lines. It
 * first registers every line whose delivery method is SHP, that is flagged Y for ship-discount
 * eligibility, and whose line price is positive. The registration goes into one
 * AggregatedMultiLineItemSingleUnitFlatDiscountAction, with the line price as the weight, for the
 * default price type only. Each recorded shipping adjustment whose rule distributes and whose
 * applied amount is non-zero is then run through that same action. The lines are registered once
 * and reused for every adjustment.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action.cart.shipping;

import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.priced.YPMAdjustment;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.MultiLineBasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated.AggregatedMultiLineItemSingleUnitFlatDiscountAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.pricetype.YPMPriceTypeUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DistributeShippingChargeAdjustmentIfAny extends BasePricingAction {

	private final static YFCLogCategory _cat = YFCLogCategory.instance(DistributeShippingChargeAdjustmentIfAny.class);
	
	public void execute(YPMRuleEngineState state) {
		distributeShipping(state);
	}
	
	public void distributeShipping(YPMRuleEngineState state) {
		List<YPMAdjustment> shippingChargeAdjustmentList 
			= state.getShippingAdjusmtentList(null, true, YPMConstants.YPM_DEFAULT_PRICE);
		// The lineIndexList property is cast unchecked to a list of line index strings, and these
		// keys build the per-line paths.
		List<String> lineIndexList = (List<String>)
			getString(state, "cart", "lineIndexList").getProperty().getValue();
		MultiLineBasePricingAction mlbpa = new AggregatedMultiLineItemSingleUnitFlatDiscountAction();
		Set<String> priceTypes = new HashSet<String>(1);
		priceTypes.add(YPMConstants.YPM_DEFAULT_PRICE);
		Iterator<String> iter = lineIndexList.iterator();
		while (iter.hasNext()) {
			String sLineIndex = iter.next();
			// Line properties are addressed by path, such as "line[3]" for index 3.
			String sPath = "line[" + sLineIndex + "]";
			String deliveryMethod = (String)getString(state, sPath, "deliveryMethod").getProperty().getValue();
			String shipDiscEligible = (String)getString(state, sPath, "shipDiscountEligible").getProperty().getValue();
			ItemUOMStruct sku = (ItemUOMStruct)getString(state, sPath, "itemUOM").getProperty().getValue();
			
					
			if (YFCObject.equals(deliveryMethod, "SHP")
					&& YFCObject.equals(shipDiscEligible, "Y")) {
				// The line price is the weight this line is given in the distribution.
				double dWeightForLine = getNumeric(state, sPath, "linePrice").getProperty().doubleValue();
				
				if (YFCDoubleUtils.lessThanEqualTo(dWeightForLine, 0.0)) {
					// Lines without a positive price are left out of the distribution.
					if (_cat.isVerboseEnabled()) {
						if (_cat.isVerboseEnabled()) {
							_cat.verbose(" Ignoring line with index " + sLineIndex +
								" for multi line action as it's weight is : " + dWeightForLine);
						}
					}
					continue;
				}
				// The struct is built only for the default price type, matching the price type of
				// the adjustments being spread.
				YPMPriceTypeUtils.PriceTypeLineStruct ptpStruct = YPMPriceTypeUtils.createPriceTypeLineStruct(state, sPath, sLineIndex, sku, priceTypes);
				mlbpa.addLineIndex(state, sLineIndex, ptpStruct.getPriceTypeToUnitWeight(), dWeightForLine);
				
			}
		}
		// When no line qualifies, nothing is distributed and the adjustments stay as they are.
		if (mlbpa.getAllLineIndices().size() > 0) {
			Iterator<YPMAdjustment> adjIter = shippingChargeAdjustmentList.iterator();
			while (adjIter.hasNext()) {
				YPMAdjustment anAdjustment = adjIter.next();
				// Adjustments with no pricing rule, with a rule that does not distribute, or with
				// an applied amount of zero are skipped.
				if ((anAdjustment.getPricing_Rule() != null) 
						&& (anAdjustment.getPricing_Rule().distributeAdjustment())
						&& !YFCDoubleUtils.equals(anAdjustment.getAdjustment_Applied().doubleValue(), 0.0)) {
					// Rule action and amount are reset before each run, so each execute spreads
					// only the current adjustment over the lines registered above.
					mlbpa.setRuleAction(anAdjustment.getPricing_Rule_Action());
					mlbpa.setAdjustmentToApply(anAdjustment.getAdjustment_Applied());
					mlbpa.execute(state);
				}
				
			}
		}
	}

}
