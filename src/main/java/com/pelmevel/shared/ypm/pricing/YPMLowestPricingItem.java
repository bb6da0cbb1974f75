package com.pelmevel.shared.ypm.pricing;

import com.pelmevel.yfc.date.YTimestamp;

/**
 * The input of a lowest item price request: an item pricing input searched over a date range.
 */
public interface YPMLowestPricingItem extends YPMPricingItem {

	public Integer getNumber_Of_Days_InPast();

	public void setNumber_Of_Days_InPast(Integer numberOfDaysInPast);

	public YTimestamp getStart_Pricing_Date();

	public void setStart_Pricing_Date(YTimestamp startPricingDate);

	public boolean ignorePriceListQuantityTiers();

	/**
	 * Boolean, unlike its neighbours, so it can be null when not given.
	 */
	public Boolean ignoreCombinationRules();

	public boolean ignoreRuleQuantity();
}
