package com.pelmevel.shared.ypm.pricing;

/**
 * A manual adjustment of the whole order.
 */
public interface YPMManualHeaderAdjustment {

	public Double getAdjustment();

	public String getAdjustment_Id();

	public String getCharge_Category();

	public String getCharge_Name();

	public String getReference();
}
