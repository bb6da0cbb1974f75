/*
 * Carries the shipping charge, carrier service code and minimize-shipments flag of one Shipping
 * element, filled and read through the XML support using a static attribute-to-property map.
 */
package com.pelmevel.ypm.business.price.order.pricing;

import com.pelmevel.shared.ypm.pricing.YPMPricingShipInfo;
import com.pelmevel.ypm.util.YPMXMLAwareSupport;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Shipping element of an order or an order line: the charge to price and how it ships.
 */
public class YPMPricingShipInfoImpl extends YPMXMLAwareSupport implements YPMPricingShipInfo {

	/**
	 * Each key is an XML attribute name and each value the property name of an accessor pair
	 * below, e.g. ShippingCharge reaches setShipping_Charge.
	 */
	private static Map<String, String> _attrMap = new LinkedHashMap<String, String>();
	static {
		_attrMap.put("ShippingCharge", "Shipping_Charge");
		_attrMap.put("CarrierServiceCode", "Carrier_Service_Code");
		_attrMap.put("MinimizeNumberOfShipments", "MinimizeNumberOfShipments");
	}

	/**
	 * Null when ShippingCharge is absent, which differs from a zero charge.
	 */
	private Double shippingCharge = null;
	private String carrierServiceCode = null;
	private boolean minimizeNumberOfShipments = false;

	@Override
	protected Map<String, String> getRegisteredXMLAttributeMap() {
		return _attrMap;
	}

	public Double getShipping_Charge() { return shippingCharge; }
	public void setShipping_Charge(Double d) { shippingCharge = d; }
	public String getCarrier_Service_Code() { return carrierServiceCode; }
	public void setCarrier_Service_Code(String s) { carrierServiceCode = s; }
	/**
	 * Both forms read the same field; getMinimizeNumberOfShipments matches the property name in
	 * the map.
	 */
	public boolean isMinimizeNumberOfShipments() { return minimizeNumberOfShipments; }
	public boolean getMinimizeNumberOfShipments() { return minimizeNumberOfShipments; }
	public void setMinimizeNumberOfShipments(boolean b) { minimizeNumberOfShipments = b; }
}
