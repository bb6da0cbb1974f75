package com.pelmevel.shared.ypm.price;

/**
 * A price of a line in addition to its unit price, for one price type.
 */
public interface YPMAddnlLinePrice {

	public String getLinePriceID();

	/**
	 * The line's own unit price is filed under YPMConstants.YPM_DEFAULT_PRICE.
	 */
	public String getPriceTypeName();

	public boolean getIsPriceLocked();

	public String getRecurringType();

	/**
	 * @return whether the price type is for information only; null when not given
	 */
	public Boolean getIsPriceTypeForInfoOnly();

	public Double getPrice();
}
