package com.pelmevel.shared.ypm.pricing;

import com.pelmevel.yfc.date.YTimestamp;

import java.util.List;

/**
 * The input of an item pricing request: who prices, for whom, when, and the lines to price.
 */
public interface YPMPricingItem {

	public String getEnterprise_Code();

	public String getOrganization_Code();

	public String getSeller_Organization_Code();

	public YTimestamp getPricing_Date();

	public String getCurrency();

	public String getCustomer_Id();

	public String getCustomer_Contact_Id();

	public String getOrder_Reference();

	public YPMSelectionCriteria getSelection_Criteria();

	public boolean isRuleExecutionSuppressed();

	/**
	 * @return the input lines, each a YPMPricingItemLine
	 */
	public List getPricingLineList();
}
