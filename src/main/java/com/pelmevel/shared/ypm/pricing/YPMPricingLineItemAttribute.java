package com.pelmevel.shared.ypm.pricing;

/**
 * The item attribute values of a pricing line: five range, five decimal and five string attributes.
 */
public interface YPMPricingLineItemAttribute {

	/**
	 * Five attributes of each kind. The boxed types allow null for a value that is not given.
	 */
	public Double getRangeAttr1();

	public Double getRangeAttr2();

	public Double getRangeAttr3();

	public Double getRangeAttr4();

	public Double getRangeAttr5();

	public Double getDecimalAttr1();

	public Double getDecimalAttr2();

	public Double getDecimalAttr3();

	public Double getDecimalAttr4();

	public Double getDecimalAttr5();

	public String getStringAttr1();

	public String getStringAttr2();

	public String getStringAttr3();

	public String getStringAttr4();

	public String getStringAttr5();
}
