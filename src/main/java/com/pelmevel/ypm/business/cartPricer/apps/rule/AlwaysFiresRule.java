package com.pelmevel.ypm.business.cartPricer.apps.rule;

import com.comergent.api.appservices.rulesEngine.IAction;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingRule;

import java.util.ArrayList;

/**
 * A rule with no database rule behind it that always hands its action to the engine; it carries
 * the pricer's own steps (summations, exclusivity phases, totals).
 */
public class AlwaysFiresRule extends BasePricingRule {

	public AlwaysFiresRule(IAction action, YFSContext oCtx) {
		// There is no database rule behind this rule, so everything that reads a database rule
		// must allow null here.
		super(null, action, oCtx);
	}

	@Override
	public String getRuleName() {
		return "AlwaysFiresRule";
	}

	@Override
	public ArrayList<IAction> getRuleActions() {
		return getActions();
	}
}
