package com.pelmevel.ypm.business.cartPricer.apps.rule;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ypm.pricing.RejectedPricingRule;
import com.pelmevel.shared.ypm.pricing.YPMRejectionReason;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.ypm.util.YPMXMLAwareSupport;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is the pricing rule output object.
 * We cannot reuse the same input rule during output because input has transient fields too many which need to remain in input
 **/

public class RejectedPricingRuleOutputImpl extends YPMXMLAwareSupport implements RejectedPricingRule {

	protected YPM_Pricing_Rule m_dbRule = null;

	public RejectedPricingRuleOutputImpl( YPM_Pricing_Rule dbRule ) {
		m_dbRule = dbRule;
	}
	
	private List<YPMRejectionReason> rejectionReasonList = null;
	
	@Override
	public List<YPMRejectionReason> getRejectionReasons() {
		return rejectionReasonList;
	}
		
	/**
	 * Both name/value overloads do nothing. Reasons reach this output object only through
	 * setRejectionReasons.
	 */
	public void addRejectionReason(String name, String value) {
		//ignoring these for this impl and we'll just pass the entire rejectionReason object instead of name/value		
	}

	public void addRejectionReason(YPMRejectionReason rejectionReason) {
		//ignoring these for this impl and we'll just pass the entire rejectionReason object instead of name/value
	}

	/**
	 * The given list is stored as it is, so later changes to it by the caller show up in the
	 * output.
	 */
	public void setRejectionReasons(List<YPMRejectionReason> rejectionReasons) {
		rejectionReasonList = rejectionReasons;
	}
	
	/**
	 * This method deliberately discards its argument. Use setRejectionReasons instead.
	 */
	@Override
	public void addRejectionReasons( List<YPMRejectionReason> rejectionReasonList ) {
		//ignoring these for this impl and we'll just pass the entire rejectionReason object instead of name/value
    }
	
	@Override
	public  YPM_Pricing_Rule getPricingCartRule() {
		return m_dbRule;
	}

	private String statusMsgCode = null;

	@Override
	public void setStatusMsgCode(String pricingRuleStatus) {
		statusMsgCode = pricingRuleStatus;
	}

	@Override
	public String getStatusMsgCode() {
		return statusMsgCode;
	}

	private static Map<String, String> _attrMap = new LinkedHashMap<String, String>();
        //XML
    private static final Set<String> customChildAndChildListXMLPropNames;
    	static {
    		_attrMap.put("RejectionReasons", "RejectionReasons");
    	    Set<String> tempSet = new HashSet<String>(1);
    	    tempSet.add("RejectionReason");
    	    customChildAndChildListXMLPropNames = Collections.unmodifiableSet(tempSet);
    	}
    	
    	@Override
    	public Map<String, String> getRegisteredXMLAttributeMap() {
    		return _attrMap;
    	}
    	
    	@Override
    	public YFCElement getXML(YFCDocument doc, YFCElement template, String elementName) {
			if( _cat.isVerboseEnabled() ) {
	    		_cat.verbose("Getting rejected pricing rule XML with template : " + template);
    		}
			
    		// The rule's own XML is generated under the "RejectedPricingRule" name and flattened
    		// into this element. Its attributes are copied over and its children are moved into
    		// it.
    		YFCElement rejElem = super.getXML(doc, template, elementName);
    		
    		//this block does a flattening operation only with the db value
    		if( getPricingCartRule() != null ) {
                YPM_Pricing_Rule rule = getPricingCartRule();
                YFCElement pricingRuleElem = rule.getXML( doc, template, "RejectedPricingRule");
                rejElem.setAttributes(pricingRuleElem.getAttributes());
                for ( Iterator<YFCElement> iter = pricingRuleElem.getChildren().iterator(); iter.hasNext(); ) {
                    rejElem.appendChild( iter.next() );
                }
            }
			
			// A null template means every attribute is written. Otherwise StatusMsgCode is written
			// only if the template asks for it.
			if( template == null || template.hasAttribute("StatusMsgCode") ) {
			    rejElem.setAttribute("StatusMsgCode", getStatusMsgCode());
			}
			
    		return rejElem;
    	}
	
		@Override
		protected Set<String> getCustomChildAndChildListXMLPropNames() {
			return customChildAndChildListXMLPropNames;
		}
		
		@Override
		protected boolean appendChildXMLForElement(String sChildElementName,
				YFCElement retVal, YFCElement template) {
	    	// This returns true for "RejectionReason" even when there are no reasons, so the base
	    	// class will not also try to render that child.
	    	if (equals(sChildElementName, "RejectionReason")) {
	           if( getRejectionReasons() != null && getRejectionReasons().size() > 0 ) {	            
	                
	           	for(Iterator<YPMRejectionReason> iter = getRejectionReasons().iterator(); iter.hasNext();) {
	                    // Rejection reasons are expected to extend YPMXMLAwareSupport.
	           		YPMXMLAwareSupport rejectionReason = (YPMXMLAwareSupport) iter.next();
	                YFCElement rejectionReasonElem = rejectionReason.getXML(retVal.getOwnerDocument(), template, "RejectionReason");
	                retVal.appendChild(rejectionReasonElem);
	            }
	        }
	        return true;
		}
	    return false;
   }

}
