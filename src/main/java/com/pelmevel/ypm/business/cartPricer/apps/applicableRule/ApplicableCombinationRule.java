package com.pelmevel.ypm.business.cartPricer.apps.applicableRule;

import com.comergent.api.appservices.rulesEngine.IAction;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.date.YTimestamp;

/**
 * A combination rule applies when the cart has both a trigger item and a target item.
 */
public class ApplicableCombinationRule extends ApplicableRule {

	public ApplicableCombinationRule(YFSContext oCtx, YPM_Pricing_Rule dbRule, IAction action, YTimestamp pricingDate) {
		super(oCtx, dbRule, action, pricingDate);
	}

	@Override
	public String getRuleName() {
		return "CombinationRule";
	}

	@Override
	protected boolean isRuleTriggerAndTargetConditionSatisfied() {
		// Both sides must be present. A trigger alone or a target alone is not enough.
		return !m_triggerItems.isEmpty() && !m_targetItems.isEmpty();
	}
}
