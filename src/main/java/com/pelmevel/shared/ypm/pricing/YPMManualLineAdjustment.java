package com.pelmevel.shared.ypm.pricing;

/**
 * A manual adjustment of one line, per line or per unit (either may be null).
 */
public interface YPMManualLineAdjustment {

	public String getAdjustment_Id();

	/**
	 * Either may be null, and a line may carry both.
	 */
	public Double getAdjustment_Per_Line();

	public Double getAdjustment_Per_Unit();

	public String getCharge_Category();

	public String getCharge_Name();

	public String getReference();
}
