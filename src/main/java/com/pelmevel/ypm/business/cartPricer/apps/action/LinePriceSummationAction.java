/*
 * Pricing action that can be built with or without a line index. execute queries the state's
 * exclusivity processor for the non-global item adjustment total, and getLinePrice reports the
 * dSummedLinePrice field.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action;

import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

public class LinePriceSummationAction extends BasePricingAction {
    private double dSummedLinePrice = 0.0;

    public LinePriceSummationAction() {
        super();
    }

    public LinePriceSummationAction(int nLineIndex) {
        // Passes null for the rule action; this action has no rule of its own.
        super(nLineIndex, null);

    }

    @Override
    public void execute(YPMRuleEngineState oState) {
        oState.getExclusivityProcessor().getNonGlobalItemAdjustmentTotal();

    }

    public double getLinePrice() {
        return dSummedLinePrice;
    }

}
