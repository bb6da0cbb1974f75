package com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.ypm.business.cartPricer.api.TieredQuantityActions;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.ComboCountSolution;

import java.util.List;

/**
 * A combination rule for the lowest price of an item: the trigger quantities are not checked, so
 * the rule applies once when any trigger item is present even if no whole combination is.
 */
public class IgnoreCombinationCountRule extends EnhancedCartContentsRule {

	public IgnoreCombinationCountRule(YFSContext oCtx, YPM_Pricing_Rule dbRule, List<TieredQuantityActions> actionList,
			YTimestamp pricingDate) {
		super(oCtx, dbRule, actionList, pricingDate);
	}

	@Override
	protected ComboCountSolution getCombinationSolution() {
		ComboCountSolution solution = super.getCombinationSolution();
		// Only a count of zero or less is raised to 1, and only when trigger items exist. The
		// criteria states stay as the solver built them.
		if (solution != null && solution.getCombinationCount() <= 0 && !m_triggerItems.isEmpty())
			solution.setCombinationCount(1d);
		return solution;
	}
}
