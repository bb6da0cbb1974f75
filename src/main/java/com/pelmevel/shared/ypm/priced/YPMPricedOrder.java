package com.pelmevel.shared.ypm.priced;

/**
 * The output of an order pricing request.
 */
public interface YPMPricedOrder extends YPMPricedItem {

	/**
	 * Drops the taxes copied from the input once the output has been handed on.
	 */
	public void clearTaxList();
}
