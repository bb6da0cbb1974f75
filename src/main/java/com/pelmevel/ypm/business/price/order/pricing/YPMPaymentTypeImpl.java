package com.pelmevel.ypm.business.price.order.pricing;

import com.pelmevel.shared.ypm.pricing.YPMPaymentType;
import com.pelmevel.ypm.util.YPMXMLAwareSupport;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A PaymentType element of the order input; rules limited to a payment type match against it.
 */
public class YPMPaymentTypeImpl extends YPMXMLAwareSupport implements YPMPaymentType {

	private static Map<String, String> _attrMap = new LinkedHashMap<String, String>();
	static {
		_attrMap.put("PaymentType", "PaymentType");
	}

	/**
	 * Null when the element has no PaymentType attribute.
	 */
	private String paymentType = null;

	@Override
	protected Map<String, String> getRegisteredXMLAttributeMap() {
		return _attrMap;
	}

	public String getPaymentType() { return paymentType; }
	public void setPaymentType(String s) { paymentType = s; }
}
