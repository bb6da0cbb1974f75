package com.pelmevel.shared.ypm.pricing;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule;

import java.util.List;

/**
 * A pricing rule that did not apply to the order, with its reasons.
 */
public interface RejectedPricingRule {

	public List<YPMRejectionReason> getRejectionReasons();

	/**
	 * Adds to the reasons already held.
	 */
	public void addRejectionReasons(List<YPMRejectionReason> rejectionReasonList);

	public YPM_Pricing_Rule getPricingCartRule();

	public void setStatusMsgCode(String statusMsgCode);

	public String getStatusMsgCode();
}
