package com.pelmevel.shared.ypm;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;

/**
 * Lists the pricing rules that apply to given items or an order (API getApplicablePricingRuleList).
 */
public interface YPMApplicablePricingRuleList {

	/**
	 * Answers one request in the caller's context and returns the output document.
	 */
	public YFCDocument getApplicablePricingRulesList(YFSContext oCtx, YFCDocument inDoc);
}
