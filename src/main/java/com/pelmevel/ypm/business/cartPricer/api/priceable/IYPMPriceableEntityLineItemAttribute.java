/*
 * Adds nothing to YPMPricingLineItemAttribute; lines expose it through
 * getPriceableLineItemAttribute.
 */
package com.pelmevel.ypm.business.cartPricer.api.priceable;

import com.pelmevel.shared.ypm.pricing.YPMPricingLineItemAttribute;

public interface IYPMPriceableEntityLineItemAttribute extends YPMPricingLineItemAttribute {

}
