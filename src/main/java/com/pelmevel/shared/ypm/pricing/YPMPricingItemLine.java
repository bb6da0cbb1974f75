package com.pelmevel.shared.ypm.pricing;

/**
 * One input line of a pricing request.
 */
public interface YPMPricingItemLine {

	public String getItem_Id();

	public String getUom();

	public Double getQuantity();

	public String getLine_Id();

	public YPMPricingLineItemAttribute getLineItemAttribute();
}
