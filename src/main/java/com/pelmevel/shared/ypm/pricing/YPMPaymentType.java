package com.pelmevel.shared.ypm.pricing;

/**
 * A payment type of an order input.
 */
public interface YPMPaymentType {

	public String getPaymentType();
}
