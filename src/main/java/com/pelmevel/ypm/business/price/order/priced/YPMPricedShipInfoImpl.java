/*
 * Carries the shipping charge, carrier service and shipment flag from the pricing input into the
 * output, and holds the adjustments pricing sets. The adjustments stay null until a setter or XML
 * reading fills them. YPMPricedLineShipInfoImpl relies on that null to fall back to its line's
 * values.
 */
package com.pelmevel.ypm.business.price.order.priced;

import com.pelmevel.shared.ypm.priced.YPMPricedShipInfo;
import com.pelmevel.shared.ypm.pricing.YPMPricingShipInfo;
import com.pelmevel.ypm.util.YPMXMLAwareSupport;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The priced Shipping element: the charge and carrier passed in, and the shipping adjustments,
 * charge adjustments and surcharges pricing found for them.
 */
public class YPMPricedShipInfoImpl extends YPMXMLAwareSupport implements YPMPricedShipInfo {

	private static Map<String, String> _attrMap = new LinkedHashMap<String, String>();
	static {
		_attrMap.put("ShippingCharge", "Shipping_Charge");
		_attrMap.put("CarrierServiceCode", "Carrier_Service_Code");
		_attrMap.put("MinimizeNumberOfShipments", "MinimizeNumberOfShipments");
		_attrMap.put("ShippingAdjustment", "Shipping_Adjustment");
		_attrMap.put("ShippingChargeAdjustment", "Shipping_Charge_Adjustment");
		_attrMap.put("ShippingSurcharge", "Shipping_Surcharge");
	}

	private Double shippingCharge = null;
	private String carrierServiceCode = null;
	/**
	 * False unless the input says otherwise.
	 */
	private boolean minimizeNumberOfShipments = false;
	/**
	 * Null means not set, which the line subclass reads as "use the line's value".
	 */
	private Double shippingAdjustment = null;
	private Double shippingChargeAdjustment = null;
	private Double shippingSurcharge = null;

	public YPMPricedShipInfoImpl() {
	}

	public YPMPricedShipInfoImpl(YPMPricingShipInfo shipInfo) {
		// A null input leaves every field at its default; the adjustments are never copied from
		// the input.
		if (shipInfo != null) {
			shippingCharge = shipInfo.getShipping_Charge();
			carrierServiceCode = shipInfo.getCarrier_Service_Code();
			minimizeNumberOfShipments = shipInfo.isMinimizeNumberOfShipments();
		}
	}

	@Override
	protected Map<String, String> getRegisteredXMLAttributeMap() {
		return _attrMap;
	}

	public Double getShipping_Charge() { return shippingCharge; }
	public void setShipping_Charge(Double d) { shippingCharge = d; }
	public String getCarrier_Service_Code() { return carrierServiceCode; }
	public void setCarrier_Service_Code(String s) { carrierServiceCode = s; }
	public boolean getMinimizeNumberOfShipments() { return minimizeNumberOfShipments; }
	public void setMinimizeNumberOfShipments(boolean b) { minimizeNumberOfShipments = b; }
	public Double getShipping_Adjustment() { return shippingAdjustment; }
	public void setShipping_Adjustment(Double d) { shippingAdjustment = d; }
	public Double getShipping_Charge_Adjustment() { return shippingChargeAdjustment; }
	public void setShipping_Charge_Adjustment(Double d) { shippingChargeAdjustment = d; }
	public Double getShipping_Surcharge() { return shippingSurcharge; }
	public void setShipping_Surcharge(Double d) { shippingSurcharge = d; }
}
