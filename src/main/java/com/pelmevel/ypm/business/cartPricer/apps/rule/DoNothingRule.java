package com.pelmevel.ypm.business.cartPricer.apps.rule;

import com.comergent.api.appservices.rulesEngine.IAction;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingRule;

import java.util.ArrayList;

/**
 * A database rule that is only validated (its validity and coupon statuses are recorded while the
 * engine evaluates it) and then runs its action, which adjusts nothing.
 */
public class DoNothingRule extends BasePricingRule {

	public DoNothingRule(YFSContext oCtx, YPM_Pricing_Rule dbRule, IAction action, YTimestamp pricingDate) {
		super(dbRule, action, oCtx);
		// The pricing date is what the validity checks done while the engine evaluates this rule
		// use.
		setPricingDate(pricingDate);
	}

	@Override
	public String getRuleName() {
		return "DoNothingRule";
	}

	@Override
	public ArrayList<IAction> getRuleActions() {
		return getActions();
	}
}
