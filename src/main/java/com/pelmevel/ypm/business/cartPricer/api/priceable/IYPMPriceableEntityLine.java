/*
 * Describes one line of a priceable entity. It joins the order-line and item-line pricing views
 * and adds the line's index, unit price, a link back to its owning entity, external coupon
 * adjustments, additional line prices and an item-attribute view.
 */
package com.pelmevel.ypm.business.cartPricer.api.priceable;

import com.pelmevel.shared.ypm.priced.YPMPricedAddnlLinePrice;
import com.pelmevel.shared.ypm.pricing.YPMExternalCouponAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMPricingItemLine;
import com.pelmevel.shared.ypm.pricing.YPMPricingOrderLine;

import java.util.List;

public interface IYPMPriceableEntityLine extends YPMPricingOrderLine, YPMPricingItemLine {

    public int getLineIndex();

    public Double getUnitPrice();

    /**
     * Lets code that holds only a line reach entity-wide data such as rounding settings or the
     * other lines.
     */
    public IYPMPriceableEntity getPriceableEntity();

    public List<YPMExternalCouponAdjustment> getExternalCouponAdjustmentList();

    public List<YPMPricedAddnlLinePrice> getPricedAdditionalLinePriceList();
    
    public IYPMPriceableEntityLineItemAttribute getPriceableLineItemAttribute();
    
    
}
