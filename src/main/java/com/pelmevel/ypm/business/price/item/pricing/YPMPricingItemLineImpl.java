/*
 * Models one item line of a pricing request read from XML. readXML requires ItemID and, unless
 * validation is switched off, Quantity; with validation off a missing Quantity is written back as
 * "1", and the value is checked as numeric before the inherited reader fills the fields. A
 * LineItemAttribute child element yields an attribute object that is stored on the line at
 * creation.
 */
package com.pelmevel.ypm.business.price.item.pricing;

import com.pelmevel.shared.ypm.pricing.YPMPricingItemLine;
import com.pelmevel.shared.ypm.pricing.YPMPricingLineItemAttribute;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.ypm.util.YPMXMLAwareSupport;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a Pricing Item Line Impl
 *
 */
public class YPMPricingItemLineImpl extends YPMXMLAwareSupport implements
		YPMPricingItemLine {

	YPMPricingLineItemAttribute lineItemAttribute = null;

	public YPMPricingLineItemAttribute getLineItemAttribute() {
		return lineItemAttribute;
	}

	public void setLineItemAttribute(
			YPMPricingLineItemAttribute lineItemAttribute) {
		this.lineItemAttribute = lineItemAttribute;
	}

	/**
	 * On by default; the lowest-price request turns it off for the lines it creates.
	 */
	protected boolean quantityValidationRequired = true;

	protected String itemID = null;

	public String getItem_Id() {
		return itemID;
	}

	public void setItem_Id(String item_id) {
		this.itemID = item_id;
	}

	protected String lineID = null;

	public String getLine_Id() {
		return lineID;
	}

	public void setLine_Id(String id) {
		lineID = id;
	}

	protected Double quantity = null;

	public Double getQuantity() {
		return quantity;
	}

	public void setQuantity(Double qty) {
		this.quantity = qty;
	}

	protected String uom = null;

	public String getUom() {
		return uom;
	}

	public void setUom(String uom) {
		this.uom = uom;
	}

	private static Map<String, String> _attrMap = new HashMap<String, String>();

	static {
		_attrMap.put("ItemID", "Item_Id");
		_attrMap.put("LineID", "Line_Id");
		_attrMap.put("UnitOfMeasure", "Uom");
		_attrMap.put("Quantity", "Quantity");
		_attrMap.put("LineItemAttribute", "LineItemAttribute");
	}

	protected Object getNewObjectForElementName(String sElementName) {
		Object obj = null;
		
		// Matches regardless of case, e.g. "lineitemattribute"; the new object is stored on the
		// line before it is returned, and any other name gives null.
		if(sElementName.equalsIgnoreCase("LineItemAttribute")) {
			obj = new YPMPricingLineItemAttributeImpl();
			setLineItemAttribute((YPMPricingLineItemAttributeImpl)obj);
			return  this.getLineItemAttribute();        
		}  

		return null;
	}

	public Map<String, String> getRegisteredXMLAttributeMap() {
		return _attrMap;
	}
	@Override
	public void readXML(YFCElement pricingItemLine) {

		String itemID = pricingItemLine.getAttribute("ItemID");
		if (YFCObject.isVoid(itemID)) {
			YFCException yex = new YFCException("YPM10000");
			yex.setAttribute("ItemID", "");
			throw yex;
		}
		// A void Quantity fails with YPM10000 when validation is on; otherwise it is defaulted.
		String sQty = pricingItemLine.getAttribute("Quantity");
		if (YFCObject.isVoid(sQty)) {
			if(quantityValidationRequired){
				YFCException yex = new YFCException("YPM10000");
				yex.setAttribute("Quantity", "");
				throw yex;
			}
			// Written back into the element so the inherited read below picks up 1.
			pricingItemLine.setAttribute("Quantity", "1");
		}
		// It validates that Qty is in proper numeric format and throws
		// exception other wise
		pricingItemLine.getDoubleAttribute("Quantity");
		// Runs only after both checks, so the fields are never filled from a line lacking ItemID.
		super.readXML(pricingItemLine);
	}
	
	public void setQuantityValidationRequired(boolean quantityValidationRequired){
		this.quantityValidationRequired=quantityValidationRequired;
	}

}
