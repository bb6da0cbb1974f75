package com.pelmevel.ypm.business.cartPricer.apps;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

import java.util.HashMap;
import java.util.Map;

/**
 * The exclusivity processor used when the enterprise processes rules sequentially by exclusivity
 * id. The rule factory then completes each exclusivity id (CompleteExclusivityIdAction) before the
 * rules of the next id run, and a rule only adjusts the units of a line that the FINAL
 * adjustments of the earlier ids left (manual adjustments aside). Within an id the base
 * selection applies, RULE_TYPE_ITEM_INST rules also sharing units with each other. Zero
 * adjustments are kept so that a rule that applied without changing the price still claims its
 * units.
 */
public class YPMSequentialIdExclusivityProcessor extends YPMExclusivityProcessor {

	public YPMSequentialIdExclusivityProcessor(YPMRuleEngineState state, YFSContext oCtx) {
		super(state, oCtx);
	}

	@Override
	public boolean isZeroAdjustmentAllowed() {
		return true;
	}

	/**
	 * The least of the units left by the earlier exclusivity ids and, for RULE_TYPE_ITEM_INST
	 * rules, the units left by the rules of the same id.
	 */
	@Override
	public Map<String, HashMap<String, Double>> getRemainingQuantity(BasePricingAction action) {
		// Without a rule neither source is consulted, and the caller gets null.
		if (action.getRule() == null) {
			return null;
		}
		Map<String, HashMap<String, Double>> ret = getRemainingQuantity(action.getRule(), false);
		Map<String, HashMap<String, Double>> sameId = super.getRemainingQuantity(action);
		if (sameId != null) {
			// Only entries already in the earlier-id map are narrowed; entries found only in the
			// same-id map are dropped.
			for (Map.Entry<String, HashMap<String, Double>> line : ret.entrySet()) {
				HashMap<String, Double> other = sameId.get(line.getKey());
				for (Map.Entry<String, Double> pt : line.getValue().entrySet()) {
					// A line or key absent from the same-id map keeps its earlier-id value.
					if (other != null && other.get(pt.getKey()) != null) {
						// For example, if the earlier ids leave 3 units and the same id leaves 2,
						// then 2 remain.
						pt.setValue(Math.min(pt.getValue(), other.get(pt.getKey())));
					}
				}
			}
		}
		return ret;
	}
}
