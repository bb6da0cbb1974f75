/*
 * Models one additional price entry of a pricing line, read from XML or copied from a
 * YPMAddnlLinePrice. readXML lets the inherited reader populate the fields, then enforces that a
 * locked entry carries a Price and that every entry has a PriceTypeName. ManualAdjustment and
 * ManualRuleAdjustment child elements are turned into adjustment objects, and the two adjustment
 * lists are exposed as live lists. equals lets an entry be matched against an XML element by
 * PriceTypeName and LinePriceID.
 */
package com.pelmevel.ypm.business.price.item.pricing;

import com.pelmevel.shared.ypm.price.YPMAddnlLinePrice;
import com.pelmevel.shared.ypm.pricing.YPMManualLineAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMManualRuleLineAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMPricingAddnlLinePrice;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.ypm.business.price.order.pricing.YPMManualLineAdjustmentImpl;
import com.pelmevel.ypm.business.price.order.pricing.YPMPricingManualRuleAdjustmentImpl;
import com.pelmevel.ypm.util.YPMXMLAwareSupport;

import java.util.HashMap;
import java.util.Map;

/**
 * This class implements the additional price line.
 * 
 */

 public class YPMPricingAddnlLinePriceImpl extends YPMXMLAwareSupport implements
        YPMPricingAddnlLinePrice {

    public YPMPricingAddnlLinePriceImpl() {
    }

    /**
     * Copies the six scalar fields only; both adjustment lists start empty rather than being taken
     * from the source.
     */
    public YPMPricingAddnlLinePriceImpl(YPMAddnlLinePrice addnlLinePrice) {
        this.setLinePriceID(addnlLinePrice.getLinePriceID());
        this.setPriceTypeName(addnlLinePrice.getPriceTypeName());
        this.setIsPriceLocked(addnlLinePrice.getIsPriceLocked());
        this.setRecurringType(addnlLinePrice.getRecurringType());
        this.setIsPriceTypeForInfoOnly(addnlLinePrice
                .getIsPriceTypeForInfoOnly());
        this.setPrice(addnlLinePrice.getPrice());
    }

    /**
     * Filled by the static block below, which runs after this initializer, so the map exists
     * before any put.
     */
    private static Map<String, String> _attrMap = new HashMap<String, String>();

    @Override
    public void readXML(YFCElement eAddnlLinePrice) {
        // Validation comes after the inherited read so the checks see the values parsed from the
        // element.
        super.readXML(eAddnlLinePrice);

        // A locked entry with no Price is rejected with YPM10078 naming Price; an unlocked entry
        // may omit it.
        if (isPriceLocked && YFCObject.isVoid(this.getPrice())) {
            YFCException yex = new YFCException("YPM10078");
            yex.setAttribute("Price", "");
            throw yex;

        }
        // price type name is mandatory
        if (YFCObject.isVoid(this.getPriceTypeName())) {
            YFCException yex = new YFCException("YPM10191");
            yex.setAttribute("PriceTypeName",
                    "");
            throw yex;
        }

    }

    /**
     * A void name returns null before the switch, since switching on a null string would throw.
     * Unknown names also return null here instead of going to a superclass.
     */
    public Object getNewObjectForElementName(String sElementName) {
        if (YFCCommon.isVoid(sElementName)) {
            return null;
        }

        switch(sElementName) {
			case "ManualAdjustment":
				return new YPMManualLineAdjustmentImpl();
			case "ManualRuleAdjustment":
				return new YPMPricingManualRuleAdjustmentImpl();
			default:
				return null;
        }
    }

    static {

        _attrMap.put("LinePriceID",
                "LinePriceID");
        _attrMap.put("PriceTypeName",
                "PriceTypeName");
        _attrMap.put("IsPriceLocked",
                "IsPriceLocked");
        _attrMap.put("RecurringType",
                "RecurringType");
        // The XML name differs from the property name, which drops "rmation".
        _attrMap.put("IsPriceTypeForInformationOnly",
                "IsPriceTypeForInfoOnly");
        _attrMap.put("Price", "Price");
        // The list attributes pair with getManualAdjustmentList and getManualRuleAdjustmentList
        // and their setters.
        _attrMap.put("ManualAdjustments",
                "ManualAdjustmentList");
        _attrMap.put("ManualRuleAdjustments",
        		"ManualRuleAdjustmentList");
    }

    @Override
    public Map<String, String> getRegisteredXMLAttributeMap() {
        return _attrMap;
    }

    private String linePriceID = null;

    private String priceTypeName = null;

    private boolean isPriceLocked = false;

    private String recurringType = null;

    /**
     * Starts as false rather than null, though the setter accepts null.
     */
    private Boolean isPriceTypeForInfoOnly = false;

    private Double price = null;

    /**
     * Both lists start empty; getters hand out the live list, so callers adding to it change this
     * entry, and setters replace the reference as given, null included.
     */
    private java.util.List<YPMManualRuleLineAdjustment> manualRuleAdjustmentList=
    		new java.util.ArrayList<YPMManualRuleLineAdjustment>();
    
    private java.util.List<YPMManualLineAdjustment> manualAdjList =
            new java.util.ArrayList<YPMManualLineAdjustment>();

    public java.util.List<YPMManualLineAdjustment> getManualAdjustmentList() {
        return manualAdjList;
    }

    public void setManualAdjustmentList(
            java.util.List<YPMManualLineAdjustment> adjList) {
        manualAdjList = adjList;
    }
    
    public java.util.List<YPMManualRuleLineAdjustment> getManualRuleAdjustmentList() {
		return manualRuleAdjustmentList;
	}
    
	public void setManualRuleAdjustmentList(
			java.util.List<YPMManualRuleLineAdjustment> manualRuleAdjustmentList) {
		this.manualRuleAdjustmentList = manualRuleAdjustmentList;
	}

	public String getLinePriceID() {
        return linePriceID;
    }

    public void setLinePriceID(String sLinePriceID) {
        linePriceID = sLinePriceID;
    }

    public String getPriceTypeName() {
        return priceTypeName;
    }

    public void setPriceTypeName(String priceTypeName) {
        this.priceTypeName = priceTypeName;
    }

    public String getRecurringType() {
        return recurringType;
    }

    public void setRecurringType(String recurringType) {
        this.recurringType = recurringType;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public boolean getIsPriceLocked() {
        return this.isPriceLocked;
    }

    public void setIsPriceLocked(boolean isPriceLocked) {
        this.isPriceLocked = isPriceLocked;
    }

    public Boolean getIsPriceTypeForInfoOnly() {
        return this.isPriceTypeForInfoOnly;
    }

    public void setIsPriceTypeForInfoOnly(Boolean isPriceTypeForInfoOnly) {
        this.isPriceTypeForInfoOnly = isPriceTypeForInfoOnly;
    }

    /**
     * When given an element and this entry has both PriceTypeName and LinePriceID, it matches only
     * if the element's attributes are exactly equal, e.g. "X"/"1" matches an element with
     * PriceTypeName "X" and LinePriceID "1". In every other case, including two entry objects, it
     * is identity.
     */
    @Override
    public boolean equals(Object obj) {
    	if (obj instanceof YFCElement){
			YFCElement elem=(YFCElement)obj;
			String PriceTypeName=this.getPriceTypeName();
			String LinePriceId=this.getLinePriceID();
			if (!YFCCommon.isVoid(PriceTypeName)
					&& !YFCCommon.isVoid(LinePriceId)) {
				return PriceTypeName.equals(elem
						.getAttribute("PriceTypeName"))
						&& LinePriceId.equals(elem
								.getAttribute("LinePriceID"));
			}
		}
		return this==obj;
    }
}
