package com.pelmevel.shared.ypm.pricing;

/**
 * The shipping information of an order or line input.
 */
public interface YPMPricingShipInfo {

	/**
	 * The shipping charge of the order or line; a boxed Double, so it can be absent.
	 */
	public Double getShipping_Charge();

	public String getCarrier_Service_Code();

	public boolean isMinimizeNumberOfShipments();
}
