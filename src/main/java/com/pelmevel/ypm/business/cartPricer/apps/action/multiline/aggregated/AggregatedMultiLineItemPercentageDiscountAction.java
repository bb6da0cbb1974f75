package com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.ItemSingleUnitFlatDiscountAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.MultiLineItemPercentageDiscountAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.pricetype.ItemUOMPriceTypePriceStruct;
import com.pelmevel.ypm.util.YPMUtils;
import com.pelmevel.ysc.util.YSCDoubleUtils;

import java.util.Iterator;

/**
 * An action targeting an aggregated list of products
 * 
 */
public class AggregatedMultiLineItemPercentageDiscountAction extends MultiLineItemPercentageDiscountAction {

	private boolean bTrackCentsForDistr = YPMUtils.isCentTrackingEnabledForDistribution();
	
	public AggregatedMultiLineItemPercentageDiscountAction(YPM_Pricing_Rule_Action action) {
		super(action);
	}

	@Override
	public void execute(YPMRuleEngineState state) {
		// Deferred distribution and disabled distribution both fall back to the per-line behaviour
		// of the parent class.
		if(deferDistribution(state)) {
			super.execute(state);
		} else {			
			if (isDistributionEnabled(state)) {
				executeDistribution(state);
			} else {
				super.execute(state);
			}
		}
	}

	private void executeDistribution(YPMRuleEngineState state) {
		double adjToDist, totalAdjAllPriceTypes = 0;
		
		for (String sPriceTypeName : getTargetPriceTypeNames(state)) {
			adjToDist = calcAdjToDistForPriceType(state, sPriceTypeName);	

			// Routing the amount through the rule engine property lets its rounding apply before
			// the applicability check and the split.
			RuleEngineDoubleProperty roundedAdjToDist = getDoubleProperty(state).add(adjToDist);
							
			// Check if the aggregate discount we calculated is applicable
			if (isActionAdjustmentApplicable(state, roundedAdjToDist.doubleValue())) {			
				totalAdjAllPriceTypes += createLineDistributionActions(state, roundedAdjToDist, sPriceTypeName);
			}
			// if total remaining used for applying adjustment is zero we no longer need to run through distribution
			if (getDiscountAdjustmentFilter() != null && getDiscountAdjustmentFilter().getRemaining() <= 0) {
				break;
			}
		}
		
		// The coupon count is charged against the line chosen by highest or lowest unit price
		// among the first price type's lines.
		if(getLineIndices().size() > 0) {
			Integer index = getHighestOrLowestLineUnitPrice(state, getLineIndices().keySet().iterator().next());
			ItemUOMStruct oItemStruct = getItemUomStruct(state,index.toString());
			updateCouponQuantityCountForItem(state,oItemStruct,getTotalConsumedQtyForThisAction());
		}
		
		setAdjustedQuantity(getTotalConsumedQtyForThisAction());		
		setAdjustmentToApply(totalAdjAllPriceTypes);
	}

	private double calcAdjToDistForPriceType(YPMRuleEngineState state, String sPriceTypeName) {
		// Calc the total applicable line quantity to distribute the subtotal adjustment amongst (ie All items qty)
		
		double applicableQty = getTotalRemainingQuantity(state,sPriceTypeName);
		// The quantity is capped by the remaining line quantity and by the times the action may
		// apply, then by the applicability rules.
		applicableQty = YSCDoubleUtils.min(applicableQty, getTimesToApply(sPriceTypeName));		
		applicableQty = getApplicableQuantity(state, applicableQty,sPriceTypeName);
		return getTotalExtendedPriceForDistAdjCalc(state, applicableQty,sPriceTypeName);
	}

	// Create single unit actions for line distribution and calculate the final (non-taggable potentially) adjustment
	private double createLineDistributionActions(YPMRuleEngineState state, RuleEngineDoubleProperty actualTotAdjForPriceType, String sPriceTypeName) {
		double totalAdjustment = 0d;
		double dRemaining = actualTotAdjForPriceType.doubleValue();
		// Create each action for each item at the line level to apply the discount at the line level
		Iterator<ItemUOMPriceTypePriceStruct> lineIter = getLineIndexIteratorForDistribution(sPriceTypeName);
		double dTotalPriceTypeWeight = getTotalWeightForDistribution(state,sPriceTypeName);
		double dOffset = 0;
		while (lineIter.hasNext()) {
			ItemUOMPriceTypePriceStruct ptpStruct = lineIter.next();
			String productIndex = ptpStruct.getLineIndex();			
			
			BasePricingAction discount = null;
			double dCalculatedLineAdj = 0;
			double dAppliedAdj = 0;

				if (lineIter.hasNext()) {					
					double dLineWeightPrice = ptpStruct.getExtendedWeight().doubleValue();
					
					if(areAllLinesZero())
						dLineWeightPrice = 1;					
					
					// The weighted share is reduced by the previous line's rounding difference, so
					// cents lost on one line are recovered on the next.
					double dPerLineAdjustment = actualTotAdjForPriceType.doubleValue() * dLineWeightPrice / dTotalPriceTypeWeight ;
					dPerLineAdjustment = dPerLineAdjustment - dOffset;  
					
					discount = new ItemSingleUnitFlatDiscountAction(new Integer(productIndex).intValue(), dPerLineAdjustment, ruleAction, null, null,sPriceTypeName);
					dCalculatedLineAdj = dPerLineAdjustment;
				} else {
					// The last line takes what the earlier children left unapplied, so the sum
					// matches the rounded total.
					discount = new ItemSingleUnitFlatDiscountAction(new Integer(productIndex).intValue(), dRemaining, ruleAction, null, null,sPriceTypeName);
					dCalculatedLineAdj = dRemaining;
				}			

			addChildAction(discount);
			discount.setQualiferLinesInfo(this.getQualiferLinesInfo());
			discount.setAddToExistingAdjustmentEntry(addToExistingAdjustmentEntry());
			discount.setIsPartOfMultiLineAction(true);
			discount.perform(state);
			totalAdjustment += discount.getAdjustmentToApply();
			dRemaining = dRemaining - discount.getAdjustmentToApply();
			
			// carry the rounding difference of this line over to the next one
			if(bTrackCentsForDistr)
				dOffset = discount.getAdjustmentToApply() - dCalculatedLineAdj;
		}
		return totalAdjustment;
	}

	/**
	 * This method calculates the total adjustment that should be used to calculate
	 * line proportions based on extended weight for ALL items that match this
	 * actions filter.
	 * 
	 * @param state
	 * @param applicableQty
	 *            quantity the adjustment may be applied to
	 * @param sPriceTypeName
	 * @return Total adjustment amount about to be distributed
	 */
	private double getTotalExtendedPriceForDistAdjCalc(YPMRuleEngineState state, Double applicableQty, String sPriceTypeName) {
		double extendedWeightForDist = 0;
		double dTimesToApply = applicableQty;			
		String productIndex;
		// If not done with item quantities, add each items extended weight as a
		// percentage to the total
		Iterator<ItemUOMPriceTypePriceStruct> iter = getLineIndexIterator(state,sPriceTypeName);
		// Lines are consumed in iterator order until the applicable quantity runs out, so earlier
		// lines take precedence.
		while (iter.hasNext() && YFCDoubleUtils.greaterThan(dTimesToApply, 0)) {
			ItemUOMPriceTypePriceStruct ptpStruct = iter.next();
			productIndex = ptpStruct.getLineIndex();
			double lineQtyToUse = getRemaingQuantity(state,productIndex,sPriceTypeName);				
			lineQtyToUse = YFCDoubleUtils.min(lineQtyToUse,dTimesToApply);							
			// The adjustment is a percentage: for example, 20 percent at a unit weight of 15 for 3
			// units gives 9.
			double adjAmount = ruleAction.getAdjustment() * 0.01 * ptpStruct.getUnitWeight().doubleValue() * lineQtyToUse; 
			double maxAdjAmount = getApplicableDiscount(adjAmount);				
			// When the discount cap cuts the amount, the consumed quantity shrinks to the units
			// needed to reach that cap, rounded up. For example, a cap of 5 at 3 per unit consumes
			// 2 units.
			if(!YFCDoubleUtils.equals(maxAdjAmount, adjAmount)) {
				RuleEngineDoubleProperty perUnitAdj = getDoubleProperty(state);									 
				perUnitAdj.add(ptpStruct.getUnitWeight()).multiply(ruleAction.getAdjustment()).multiply(0.01);
				lineQtyToUse = Math.abs(Math.ceil(maxAdjAmount / perUnitAdj.doubleValue()));
			}
			extendedWeightForDist += maxAdjAmount;
			dTimesToApply = dTimesToApply - lineQtyToUse;										
			// Consumed quantity is recorded per line and price type, which later limits what other
			// price types and actions can use.
			setLinePriceTypeConsumedQuantityForThisAction(state,productIndex,sPriceTypeName,lineQtyToUse);	
		}
		
		return extendedWeightForDist;
	}	
}
