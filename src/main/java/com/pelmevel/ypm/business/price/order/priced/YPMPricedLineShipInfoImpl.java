package com.pelmevel.ypm.business.price.order.priced;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.pricing.YPMPricingShipInfo;

/**
 * The priced Shipping element of an order line. Until a value is set (read back from a user exit),
 * the adjustments are those the rule state holds for the line.
 */
public class YPMPricedLineShipInfoImpl extends YPMPricedShipInfoImpl {

	private final YPMPricedOrderLineImpl pricedLine;

	public YPMPricedLineShipInfoImpl(YFSContext oCtx, YPMPricingShipInfo shipInfo, YPMPricedOrderLineImpl pricedLine) {
		super(shipInfo);
		this.pricedLine = pricedLine;
	}

	@Override
	public Double getShipping_Adjustment() {
		// Any value set on this object wins, zero included. Only null falls back to the priced
		// line's value, which is read again on each call.
		Double d = super.getShipping_Adjustment();
		return d != null ? d : pricedLine.getShipping_Adjustment();
	}

	@Override
	public Double getShipping_Charge_Adjustment() {
		Double d = super.getShipping_Charge_Adjustment();
		return d != null ? d : pricedLine.getShipping_Charge_Adjustment();
	}

	@Override
	public Double getShipping_Surcharge() {
		Double d = super.getShipping_Surcharge();
		return d != null ? d : pricedLine.getShipping_Surcharge();
	}
}
