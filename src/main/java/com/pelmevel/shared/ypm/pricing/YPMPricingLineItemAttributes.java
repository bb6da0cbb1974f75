package com.pelmevel.shared.ypm.pricing;

import java.util.HashMap;

/**
 * Named item attributes of a pricing line.
 */
public interface YPMPricingLineItemAttributes {

	/**
	 * Keyed by attribute name; every value is a string, whatever the attribute's kind.
	 */
	public HashMap<String, String> getAttrMap();
}
