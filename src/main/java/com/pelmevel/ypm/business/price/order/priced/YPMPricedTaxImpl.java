package com.pelmevel.ypm.business.price.order.priced;

import com.pelmevel.shared.omp.pricing.common.OMPCommonPricedTax;
import com.pelmevel.shared.ypm.priced.YPMPricedTax;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.ypm.util.YPMXMLAwareSupport;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A tax of the order header (HeaderTax) or of a line (LineTax). Pricing does not compute taxes; it
 * carries the ones passed in through to its output.
 */
public class YPMPricedTaxImpl extends YPMXMLAwareSupport implements YPMPricedTax {

	/**
	 * The XML names and property names are the same here, so each key is also the getter and
	 * setter suffix.
	 */
	private static Map<String, String> _attrMap = new LinkedHashMap<String, String>();
	static {
		_attrMap.put("TaxName", "TaxName");
		_attrMap.put("ChargeCategory", "ChargeCategory");
		_attrMap.put("ChargeName", "ChargeName");
		_attrMap.put("Tax", "Tax");
		_attrMap.put("TaxPercentage", "TaxPercentage");
		_attrMap.put("Reference1", "Reference1");
	}

	private String taxName = null;
	private String chargeCategory = null;
	private String chargeName = null;
	/**
	 * Tax and TaxPercentage stay null, not zero, when the attribute is absent.
	 */
	private Double tax = null;
	private Double taxPercentage = null;
	private String reference1 = null;

	public YPMPricedTaxImpl() {
	}

	/**
	 * Copies every field of a tax of this class; other tax types carry no readable fields.
	 */
	public YPMPricedTaxImpl(OMPCommonPricedTax tax) {
		// A null tax, or a tax of any other class, fails this test and leaves every field null, so
		// the copy is an empty tax rather than an error.
		if (tax instanceof YPMPricedTaxImpl) {
			YPMPricedTaxImpl t = (YPMPricedTaxImpl) tax;
			setTaxName(t.getTaxName());
			setChargeCategory(t.getChargeCategory());
			setChargeName(t.getChargeName());
			setTax(t.getTax());
			setTaxPercentage(t.getTaxPercentage());
			setReference1(t.getReference1());
		}
	}

	@Override
	protected Map<String, String> getRegisteredXMLAttributeMap() {
		return _attrMap;
	}

	/**
	 * A line's tax is written as LineTax, the name its readers take; the generic list rule (drop the
	 * trailing "s" of LineTaxes) would name it LineTaxe.
	 */
	@Override
	public YFCElement getXML(YFCDocument doc, YFCElement template, String elementName) {
		// Only that one name is rewritten; HeaderTax and every other name pass through unchanged.
		return super.getXML(doc, template, "LineTaxe".equals(elementName) ? "LineTax" : elementName);
	}

	public String getTaxName() { return taxName; }
	public void setTaxName(String s) { taxName = s; }
	public String getChargeCategory() { return chargeCategory; }
	public void setChargeCategory(String s) { chargeCategory = s; }
	public String getChargeName() { return chargeName; }
	public void setChargeName(String s) { chargeName = s; }
	public Double getTax() { return tax; }
	public void setTax(Double d) { tax = d; }
	public Double getTaxPercentage() { return taxPercentage; }
	public void setTaxPercentage(Double d) { taxPercentage = d; }
	public String getReference1() { return reference1; }
	public void setReference1(String s) { reference1 = s; }
}
