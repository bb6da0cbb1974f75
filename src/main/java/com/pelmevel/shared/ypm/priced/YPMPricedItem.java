package com.pelmevel.shared.ypm.priced;

/**
 * The output of an item pricing request.
 */
public interface YPMPricedItem {

	public String getEnterprise_Code();

	public String getSeller_Organization_Code();
}
