/*
 * Holds the input of a lowest-price request and prepares its XML before the inherited reader fills
 * the object. readXML rejects a missing EnterpriseCode, fills in IgnoreCombinationRules when it is
 * absent or blank, and only then calls super.readXML, so the inherited reader always sees a
 * completed element. LineItem children become item lines with quantity validation turned off, so a
 * line without Quantity is priced as one unit. The context given to the constructor is kept here
 * because both the defaulting in readXML and the lazy ignoreCombinationRules lookup need it.
 */
package com.pelmevel.ypm.business.price.item.pricing;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.pricing.YPMLowestPricingItem;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.ypm.util.YPMUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a Pricing Item Impl
 *
 */
public class YPMLowestPricingItemImpl extends YPMPricingItemImpl
		implements YPMLowestPricingItem{

    /**
     * Constructor for YPMLowestPricingItemImpl
     * 
     * @param oCtx
     */
    public YPMLowestPricingItemImpl(YFSContext oCtx) {
    	super(oCtx);	
    	// Stored in this class's own private field because readXML and ignoreCombinationRules pass
    	// it to YPMUtils. The field initializer below runs before this line, so it does not clear
    	// the value.
    	this.oCtx = oCtx;
    }
    
	private YFSContext oCtx = null;
	
    /**
     * Shared by every instance; each key is an XML attribute name and each value a property name,
     * e.g. NumberOfDaysInPast pairs with getNumber_Of_Days_InPast and its setter, and LineItems
     * pairs with PricingLineList.
     */
    private static Map<String, String> _attrMap;

    static {
        _attrMap = new HashMap<String, String>();
        _attrMap.put("PricingDate", "Pricing_Date");
        _attrMap.put("Currency", "Currency");
        _attrMap.put("SuppressRuleExecution",
                "IsRuleExecutionSuppressed");
        _attrMap.put("EnterpriseCode", "Enterprise_Code");
        _attrMap.put("OrganizationCode", "Organization_Code");
        _attrMap.put("LineItems", "PricingLineList");
        _attrMap.put("CustomerID", "Customer_Id");
        _attrMap.put("CustomerContactID", "Customer_Contact_Id");
        _attrMap.put("BuyerUserId", "Buyer_User_Id");
        _attrMap.put("SelectionCriteria", "Selection_Criteria");
        _attrMap.put("NumberOfDaysInPast", "Number_Of_Days_InPast");
        _attrMap.put("IgnorePriceListQuantityTiers", "IgnorePriceListQuantityTiers");
        _attrMap.put("IgnoreCustomerAssignments", "IgnoreCustomerAssignments");
        _attrMap.put("IgnoreSellerAssignments", "IgnoreSellerAssignments");
        _attrMap.put("IgnoreCombinationRules", "IgnoreCombinationRules");	
        _attrMap.put("IgnoreRuleQuantity", "IgnoreRuleQuantity");
        _attrMap.put("SellerOrganizationCode", "Seller_Organization_Code");
    }

    public Map<String, String> getRegisteredXMLAttributeMap() {
        return _attrMap;
    }

    @Override
    public void readXML(YFCElement pricingItem) {
    	   // Checked first because the IgnoreCombinationRules default below looks up the
    	   // enterprise setting with this code; a void value raises YPM10000 naming
    	   // EnterpriseCode.
    	   String sEnterpriseCode = pricingItem.getAttribute("EnterpriseCode");
	       if (YFCObject.isVoid(sEnterpriseCode)) {
	           YFCException yex = new YFCException("YPM10000");
	           yex.setAttribute("EnterpriseCode", "");
	           throw yex;
	       }
	       
		// Three cases: absent (null) takes the enterprise setting, blank such as "  " becomes "N",
		// and any other value is left as passed.
		String ignoreCombinationRulesInput = pricingItem.getAttribute("IgnoreCombinationRules");
		// default the combination rule preference for the enterprise when not passed
		if ( ignoreCombinationRulesInput == null) {
			// The enterprise code is taken from the input element, since super.readXML has not
			// yet populated this object at this point.
			pricingItem.setAttribute("IgnoreCombinationRules",
					YPMUtils.getIgnoreCombinationRules(oCtx, sEnterpriseCode) ? "Y" : "N");
		} else if( YFCObject.isVoid(ignoreCombinationRulesInput.trim())){
				pricingItem.setAttribute("IgnoreCombinationRules", "N");
		}
		// Runs last so the defaulted IgnoreCombinationRules is what gets read into this object.
		super.readXML(pricingItem);
    }

    /**
     * Only LineItem is handled here, with quantity validation off so
     * YPMPricingItemLineImpl.readXML writes Quantity "1" instead of failing; every other name goes
     * to the superclass.
     */
    public Object getNewObjectForElementName(String sElementName) {
        if ("LineItem".equals(sElementName)) {
        	YPMPricingItemLineImpl oItemLine=new YPMPricingItemLineImpl();
        	oItemLine.setQuantityValidationRequired(false);
            return oItemLine;
        }
        
        return super.getNewObjectForElementName(sElementName);
    }

    /**
     * Null means the attribute was not supplied.
     */
    private Integer numberOfDaysInPast = null;

    public Integer getNumber_Of_Days_InPast() {
        return numberOfDaysInPast;
    }

    public void setNumber_Of_Days_InPast(Integer numberOfDaysInPast) {
        this.numberOfDaysInPast = numberOfDaysInPast;
    }
    
    private YTimestamp startPricingDate = null;

	public YTimestamp getStart_Pricing_Date() {
		return startPricingDate;
	}


	public void setStart_Pricing_Date(YTimestamp startPricingDate) {
		this.startPricingDate = startPricingDate;
	}
    
    /**
     * Each flag has two readers, a plain-named one and a get-prefixed one, both returning the same
     * field; unset flags stay false.
     */
    private boolean ignorePriceListQuantityTiers = false;

     public boolean ignorePriceListQuantityTiers() {
            return ignorePriceListQuantityTiers;
    }

     public boolean getIgnorePriceListQuantityTiers() {
             return ignorePriceListQuantityTiers;
     }

     public void setIgnorePriceListQuantityTiers(boolean value) {
            this.ignorePriceListQuantityTiers = value;
     }
	private boolean ignoreCustomerAssignments = false;

	public boolean ignoreCustomerAssignments() {
		return ignoreCustomerAssignments;
	}

	public boolean getIgnoreCustomerAssignments() {
		return ignoreCustomerAssignments;
	}

    public void setIgnoreCustomerAssignments(boolean value) {
        this.ignoreCustomerAssignments = value;
	}

	private boolean ignoreSellerAssignments = false;

	public boolean ignoreSellerAssignments() {
		return ignoreSellerAssignments;
	}

	public boolean getIgnoreSellerAssignments() {
		return ignoreSellerAssignments;
	}

    public void setIgnoreSellerAssignments(boolean value) {
        this.ignoreSellerAssignments = value;
	}

	/**
	 * Null until set or first read; ignoreCombinationRules() then fetches the enterprise setting
	 * once and caches it, so later changes to the enterprise code do not alter the cached value.
	 */
	private Boolean ignoreCombinationRules = null;
	
	public Boolean ignoreCombinationRules() {
		if(ignoreCombinationRules == null) {
			ignoreCombinationRules = YPMUtils.getIgnoreCombinationRules(oCtx, getEnterprise_Code());
		}
		return ignoreCombinationRules;
	} 
	
	public boolean getIgnoreCombinationRules()
	{	
		return ignoreCombinationRules();
	}
	
	public void setIgnoreCombinationRules(boolean value) {
		this.ignoreCombinationRules = value;
	}
	
	private boolean ignoreRuleQuantity = false;

	public boolean ignoreRuleQuantity() {
		return ignoreRuleQuantity;
	}

	public boolean getIgnoreRuleQuantity() {
		return ignoreRuleQuantity;
	}

    public void setIgnoreRuleQuantity(boolean value) {
        this.ignoreRuleQuantity = value;
	}
	
	/**
	 * Answers true for every lowest-price request, whatever the flags above hold.
	 */
	public boolean canMergeSameItemLines(){
		return true;
	}
}
