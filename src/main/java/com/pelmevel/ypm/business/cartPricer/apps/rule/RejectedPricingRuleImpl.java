package com.pelmevel.ypm.business.cartPricer.apps.rule;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ypm.pricing.YPMRejectionReason;

import java.util.ArrayList;
import java.util.List;

/**
 * A rejected rule as the rules record it while pricing: unlike the output object it extends, it
 * keeps every reason added to it. A name and value become one YPMRejectionReasonImpl.
 */
public class RejectedPricingRuleImpl extends RejectedPricingRuleOutputImpl {

	public RejectedPricingRuleImpl(YPM_Pricing_Rule dbRule) {
		super(dbRule);
		// Starts from an empty, growable list that the add methods below append to, so every
		// reason added is kept in the order it was added.
		setRejectionReasons(new ArrayList<YPMRejectionReason>());
	}

	@Override
	public void addRejectionReason(String name, String value) {
		YPMRejectionReasonImpl reason = new YPMRejectionReasonImpl();
		reason.setName(name);
		reason.setValue(value);
		addRejectionReason(reason);
	}

	public void addRejectionReason(String name, Object value) {
		// A null value stays null rather than becoming the text "null" that String.valueOf would
		// give.
		addRejectionReason(name, value == null ? null : String.valueOf(value));
	}

	@Override
	public void addRejectionReason(YPMRejectionReason rejectionReason) {
		// Null reasons are dropped, so these methods never add null to the list.
		if (rejectionReason != null)
			getRejectionReasons().add(rejectionReason);
	}

	@Override
	public void addRejectionReasons(List<YPMRejectionReason> rejectionReasonList) {
		if (rejectionReasonList != null)
			for (YPMRejectionReason reason : rejectionReasonList)
				addRejectionReason(reason);
	}
}
