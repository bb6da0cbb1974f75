/*
 * Computes the cart's line-price, line-shipping, subtotal and shipping totals once exclusivity has
 * settled which adjustments apply. execute finishes exclusions, then getLineTotal walks every
 * line, adds price, order and shipping amounts onto each line's lineTotal and returns the two cart
 * sums. setShippingTotals then folds order-level and per-line shipping adjustments into the cart
 * shipping properties. checkNegativeOrderTotal runs last and lifts a negative subtotal to zero
 * when negative totals are not allowed. getShippingAdjustments, called once per line, adds into
 * two cart-level exclusive accumulators that setShippingTotals later reads, so the call order
 * inside execute matters.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action;

import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.priced.YPMAdjustment;
import com.pelmevel.shared.ypm.priced.YPMAdjustmentOrderLineInfo;
import com.pelmevel.shared.ypm.pricing.YPMPricingCouponLineReference;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingRule;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.price.item.priced.YPMAdjustmentImpl;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LineTotalAction extends BasePricingAction {

	// Category for logging
	private static final YFCLogCategory _cat = 
			YFCLogCategory.instance(LineTotalAction.class);
	
	public LineTotalAction() {
	}

	/**
	 * In this method, complete all remaining exclusions before calculating all the amounts.
	 */
	public void execute(YPMRuleEngineState istate) {
		_cat.beginTimer("execute");

		try {
			YPMRuleEngineState rstate = istate;
			// Exclusions are completed before any amount is read, so every sum below is built only
			// from the adjustments that survive exclusivity.
			rstate.getExclusivityProcessor().completeAllExclusions(this);

			// Index 0 holds the summed line prices and index 1 the summed line shipping charges;
			// the call also updates each line's lineTotal.
			double[] lineSums = getLineTotal(rstate);
			double dSummedLinePrice = lineSums[0];
			double dSummedLineShippingCharge = lineSums[1];
			
			RuleEngineDoubleProperty linePriceTotal= getRuleEngineDoubleProperty(rstate, "cart", "linePriceTotal");
			RuleEngineDoubleProperty lineShippingChargeTotal = getRuleEngineDoubleProperty(rstate, "cart", "lineShippingChargeTotal");
			// Zeroing before adding replaces the stored value instead of accumulating onto it, so
			// the cart totals reflect only this run.
			linePriceTotal.zero().add(new Double(dSummedLinePrice));
			lineShippingChargeTotal.zero().add(new Double(dSummedLineShippingCharge));
			
			RuleEngineDoubleProperty orderAdjustment = getRuleEngineDoubleProperty(rstate, "cart","orderAdjustment");
			RuleEngineDoubleProperty orderSubTotal = getRuleEngineDoubleProperty(rstate, "cart", "orderSubTotal");
			// Subtotal is line prices plus the order adjustment, for example 100 + (-30) = 70.
			orderSubTotal.zero().add(new Double(linePriceTotal.doubleValue()+ orderAdjustment.doubleValue()));
			
			// Must follow getLineTotal and the lineShippingChargeTotal update above, because it
			// reads that total and the exclusive shipping accumulators that the per-line pass
			// filled.
			setShippingTotals(rstate);
			// Runs last so it sees the finished subtotal and the order adjustment that went into
			// it.
			checkNegativeOrderTotal(rstate, orderSubTotal, orderAdjustment);

		} finally {
			_cat.endTimer("execute");
		}
	}

	/**
	 * When negative totals are not allowed and the subtotal is below zero, sets the subtotal to
	 * zero, raises the cart order adjustment by the shortfall, and shrinks non-distributed
	 * negative order adjustments until that shortfall is absorbed.
	 */
	private void checkNegativeOrderTotal(YPMRuleEngineState rstate, RuleEngineDoubleProperty orderSubTotal, RuleEngineDoubleProperty orderAdjustment) {
		if(!rstate.getPriceable().isNegativeLineTotalAllowed() && orderSubTotal.doubleValue() < 0) {
			double currentSubTotal = orderSubTotal.doubleValue();
			// Adding the negated subtotal cancels the shortfall, e.g. a subtotal of -30 raises
			// orderAdjustment by 30.
			orderAdjustment.add(new Double(-orderSubTotal.doubleValue()));
			orderSubTotal.zero();
			for (YPMAdjustment adj : rstate.getOrderAdjusmtentList(null, false, YPMConstants.YPM_DEFAULT_PRICE)) {
				if (!adj.getPricing_Rule().distributeAdjustment() && !YFCObject.isVoid(adj.getAdjustment_Applied()) && !adj.getAdjustment_Applied().isNaN() && adj.getAdjustment_Applied() < 0) {
					// Both values are negative here. Example: shortfall -30 and adjustment -20
					// gives -30 < -20, so the adjustment becomes 0 and the shortfall is now -10; a
					// next adjustment of -50 is not smaller than -10, so it becomes -50 - (-10) =
					// -40 and the loop ends.
					if(currentSubTotal < adj.getAdjustment_Applied()) {
						currentSubTotal-=adj.getAdjustment_Applied();
						((YPMAdjustmentImpl)adj).setAdjustment_Applied(0.0D);
					} else {
						((YPMAdjustmentImpl)adj).setAdjustment_Applied(adj.getAdjustment_Applied() - currentSubTotal);
						return;
					}
				}
			}
		}
	}
	
	private double[] getLineTotal(YPMRuleEngineState rstate) {

		_cat.beginTimer("LineTotalAction.getLineTotal");
		try {
			// Maps each item/UOM to the string indexes of its lines; each index forms a path such
			// as line[3] for property lookups.
			Map<ItemUOMStruct, List<String>> itemLineIndexMap = (Map<ItemUOMStruct, List<String>>) getString(rstate, "cart", "itemLineIndexMap").getProperty().getValue();
			String suppressShipping = (String)getString(rstate, "cart", "suppressShipping").getProperty().getValue();
			double dSummedLinePrice = 0;
			double dSummedLineShippingCharge = 0;
			double[] ret = new double[2];

			Iterator<List<String>> iter = itemLineIndexMap.values().iterator();
			while (iter.hasNext()) {	
				Iterator<String> iiter = iter.next().iterator();
				while (iiter.hasNext()) {
					String sLineIndex = iiter.next();
					StringBuffer sbPath = new StringBuffer("line[");
					sbPath.append(sLineIndex);
					sbPath.append("]");
					String sPath = sbPath.toString();

					RuleEngineDoubleProperty linePrice = getRuleEngineDoubleProperty(rstate, sPath, "linePrice");
					// The price sum uses the bare linePrice, before any adjustment.
					dSummedLinePrice += linePrice.doubleValue();
					
					RuleEngineDoubleProperty lineTotal = getRuleEngineDoubleProperty(rstate, sPath, "lineTotal");
					RuleEngineDoubleProperty orderAdjustment = getRuleEngineDoubleProperty(rstate, sPath, "orderAdjustment");
					RuleEngineDoubleProperty addnlLinePriceOrderAdjustment = getRuleEngineDoubleProperty(rstate, sPath, "addnlLinePriceOrderAdjustment");
					
					// Price, order adjustment and additional price adjustment are added onto the
					// line's existing lineTotal.
					lineTotal.add(linePrice).add(orderAdjustment).add(addnlLinePriceOrderAdjustment);

					
					// Shipping is added to the line only when suppressShipping is exactly "N"; any
					// other value, including null, skips the rest for this line.
					if(!YFCObject.equals(suppressShipping, "N"))
						continue;
					
					// Receives the lineTotal before shipping is added, which
					// getShippingAdjustments uses as the floor for clamping shipping discounts.
					RuleEngineDoubleProperty shippingAdjustment = getShippingAdjustments(rstate, sPath, sLineIndex, lineTotal.doubleValue());

					RuleEngineDoubleProperty shippingCharge = getRuleEngineDoubleProperty(rstate, sPath, "ShippingCharge");
					lineTotal.add(shippingAdjustment).add(shippingCharge);
					// Only the raw line shipping charge is summed here; shipping adjustments reach
					// the cart through the exclusive accumulators instead.
					dSummedLineShippingCharge += shippingCharge.doubleValue();
				}
			}

			ret[0] = dSummedLinePrice;
			ret[1] = dSummedLineShippingCharge;
			return ret;
		} finally {
			_cat.endTimer("LineTotalAction.getLineTotal");
		}
	}

	/**
	 * sets the adjustedShipping total, and aggregates the two shipping
	 * adjustment logic from lines and orders into a single logic.
	 */
	private void setShippingTotals(YPMRuleEngineState rstate) {
		_cat.beginTimer("setShippingTotals");
		
		try {
			// get the adjusted cart shipping charge including adjustments to all
			RuleEngineDoubleProperty adjustedShippingTotal = getRuleEngineDoubleProperty(rstate, "cart", "adjustedShippingTotal");
			RuleEngineDoubleProperty shippingCharge = getRuleEngineDoubleProperty(rstate, "cart", "ShippingCharge");
			RuleEngineDoubleProperty shippingAdjustment = getRuleEngineDoubleProperty(rstate, "cart", "shippingAdjustment");
			RuleEngineDoubleProperty shippingChargeAdjustment = getRuleEngineDoubleProperty(rstate, "cart", "shippingChargeAdjustment");
			RuleEngineDoubleProperty shippingSurcharge = getRuleEngineDoubleProperty(rstate, "cart", "shippingSurcharge");
			RuleEngineDoubleProperty lineShippingChargeTotal = getRuleEngineDoubleProperty(rstate, "cart", "lineShippingChargeTotal");
			
			double totalShippingChargeAdj = 0;
			double totalShippingSurchargeAdj = 0;
			List<YPMAdjustment> shippingAdjustments = rstate.getShippingAdjusmtentList(null, false, YPMConstants.YPM_DEFAULT_PRICE);
			for (YPMAdjustment adj : shippingAdjustments) {
				// Non-distributed shipping adjustments are summed by rule type: SURCHARGE rules
				// into the surcharge total, every other type into the charge total.
				if (!adj.getPricing_Rule().distributeAdjustment()) {
					if ("SURCHARGE".equals(adj.getPricing_Rule().getRule_Type())) {
						totalShippingSurchargeAdj += adj.getAdjustment_Applied();
					} else
						totalShippingChargeAdj += adj.getAdjustment_Applied();
				}
				else  if(!rstate.getPriceable().isNegativeLineTotalAllowed() && adj.getPricing_Rule().distributeAdjustment()) {
					// For distributed adjustments when negative totals are not allowed, the
					// applied amount is rebuilt from the per-line infos.
					if(!YFCObject.isVoid(adj.getAdjustmentOrderLineInfoList())) {
						double actualAdj = 0D;
						for (YPMAdjustmentOrderLineInfo lineAdj : adj.getAdjustmentOrderLineInfoList()) {
							// Only line infos in the FINAL exclusivity state count toward the
							// rebuilt amount.
							if(!"FINAL".equals(lineAdj.getExclusivityEvaluationState())) {
								continue;
							}
							actualAdj += lineAdj.getAdjustment_Applied();
						}
						
						((YPMAdjustmentImpl)adj).setAdjustment_Applied(actualAdj);
						// If the rebuilt applied amount exceeds the available amount in magnitude,
						// available is raised to match so it never reads smaller than what was
						// applied.
						if (YFCDoubleUtils.lessThan(Math.abs(adj.getAdjustment_Available()),
								Math.abs(actualAdj))) {
							((YPMAdjustmentImpl)adj).setAdjustment_Available(actualAdj);
						}
					}
				}
				
				BasePricingRule brule =  rstate.getExclusivityProcessor().getBasePricingRule(adj.getPricing_Rule());
				List<YPMPricingCouponLineReference> refs = null;
				// For coupon rules the next coupon line reference is recorded on the adjustment
				// and the coupon's execution status is refreshed.
				if (brule != null && brule.getPricingCartRule() != null && brule.getPricingCartRule().isCouponRule()) {
					refs = brule.getNextReferences(1, YPMConstants.YPM_DEFAULT_PRICE, null);
					adj.setApplied_Reference_List(refs);
					rstate.updateCouponExecutionStatus(rstate.getCouponExecutionStatus(brule.getPricingCartRule().getCoupon().getCoupon_ID()));
				}
			}
						
			/*
			 * From Line rules
			 */
			RuleEngineDoubleProperty exclShippingChargeAdjustment = getRuleEngineDoubleProperty(rstate, "cart", "shippingChargeAdjustmentForExclusive");
			RuleEngineDoubleProperty exclShippingSurCharge = getRuleEngineDoubleProperty(rstate, "cart", "shippingSurChargeForExclusive");
			
			// Cart surcharge is the per-line exclusive surcharges summed by getShippingAdjustments
			// plus the order-level surcharges from the loop above.
			shippingSurcharge.zero().add(new Double(exclShippingSurCharge.doubleValue())).add(new Double (totalShippingSurchargeAdj));
			shippingChargeAdjustment.zero().add(new Double(exclShippingChargeAdjustment.doubleValue())).add (new Double(totalShippingChargeAdj));
			// Example: charge adjustment -8 and surcharge 3 give a combined shipping adjustment of
			// -5.
			shippingAdjustment.zero().add(shippingChargeAdjustment).add(shippingSurcharge); 
			
			// Adjusted shipping is cart shipping charge plus summed line shipping charges plus the
			// combined adjustment, e.g. 10 + 5 + (-5) = 10.
			adjustedShippingTotal.zero().add(shippingCharge).add(lineShippingChargeTotal).add(shippingAdjustment);
		} finally {
			_cat.endTimer("setShippingTotals");
		}
	}
	
	/**
	 * Sums one line's shipping adjustments, clamping non-surcharge ones so neither the line total
	 * nor, for item rules, the line shipping charge goes below zero, and returns the line's
	 * shippingAdjustment property.
	 */
	private RuleEngineDoubleProperty getShippingAdjustments(YPMRuleEngineState rstate, String sPath, String sLineIndex, double lineTotal) {
		double remainingLineTotal = lineTotal;
		RuleEngineDoubleProperty shippingChargeAdjustment = getRuleEngineDoubleProperty(rstate, sPath, "shippingChargeAdjustment");
		RuleEngineDoubleProperty shippingSurcharge = getRuleEngineDoubleProperty(rstate, sPath, "shippingSurcharge");
		RuleEngineDoubleProperty shippingAdjustment = getRuleEngineDoubleProperty(rstate, sPath, "shippingAdjustment");
		RuleEngineDoubleProperty lineShippingCharge = getRuleEngineDoubleProperty(rstate, sPath, "ShippingCharge");
		double remainingLineShippingCharge = lineShippingCharge.doubleValue();
		RuleEngineDoubleProperty exclShippingChangeAdjustment = getRuleEngineDoubleProperty(rstate, "cart", "shippingChargeAdjustmentForExclusive");
		RuleEngineDoubleProperty exclShippingSurCharge = getRuleEngineDoubleProperty(rstate, "cart", "shippingSurChargeForExclusive");
	
		double totalChargeAdjLine = 0;
		double totalSurchargeLine = 0;
		// The list is limited to adjustments attached to this line index.
		List<YPMAdjustment> adjustmentsLine = rstate.getShippingAdjusmtentList(new Integer(sLineIndex), false , YPMConstants.YPM_DEFAULT_PRICE);
		for (YPMAdjustment adj : adjustmentsLine) {
			// Surcharges are summed as they are, without clamping, and do not reduce the remaining
			// amounts.
			if ("SURCHARGE".equals(adj.getPricing_Rule().getRule_Type())) {
				totalSurchargeLine+=adj.getAdjustment_Applied();
				continue;
			}
			// Example: remaining line total 15 and adjustment -20 would give -5, so the adjustment
			// is set to -15 and the difference of 5 is added to the rule's per-line total.
			if (!rstate.getPriceable().isNegativeLineTotalAllowed() && YFCDoubleUtils.lessThan(remainingLineTotal + adj.getAdjustment_Applied(),0)) {
				Double prevAdj  = adj.getAdjustment_Applied();
				((YPMAdjustmentImpl)adj).setAdjustment_Applied(-1 * remainingLineTotal);
				Double difference = adj.getAdjustment_Applied() - prevAdj;
				rstate.addToRuleAdjTotalForLine(adj.getPricing_Rule(), sLineIndex, null, difference);
			}
			// Item rules may not reduce the line shipping charge below zero
			if (adj.getPricing_Rule().isItemRule()
					&& YFCDoubleUtils.lessThan(remainingLineShippingCharge + adj.getAdjustment_Applied(),0)) {
				Double prevAdj  = adj.getAdjustment_Applied();
				((YPMAdjustmentImpl)adj).setAdjustment_Applied(-1 * remainingLineShippingCharge);
				Double difference = adj.getAdjustment_Applied() - prevAdj;
				rstate.addToRuleAdjTotalForLine(adj.getPricing_Rule(), sLineIndex, null, difference);
			}
			// Both remainders are reduced by the possibly clamped amount, so each later adjustment
			// has less room before it is clamped.
			remainingLineTotal += adj.getAdjustment_Applied();
			remainingLineShippingCharge += adj.getAdjustment_Applied();
			totalChargeAdjLine += adj.getAdjustment_Applied();
		}
		// The cart accumulators are added to, not zeroed, so after all lines they hold the sum
		// across lines that setShippingTotals reads.
		exclShippingChangeAdjustment.add(new Double(totalChargeAdjLine));
		exclShippingSurCharge.add(new Double(totalSurchargeLine));
		
		shippingSurcharge.zero().add(new Double(totalSurchargeLine));
		shippingChargeAdjustment.zero().add(new Double(totalChargeAdjLine));
		// Unlike the two properties above, shippingAdjustment is not zeroed first, so this line's
		// charge adjustment and surcharge are added onto its current value.
		shippingAdjustment.add(shippingChargeAdjustment).add(shippingSurcharge);
		return shippingAdjustment;
	}

}
