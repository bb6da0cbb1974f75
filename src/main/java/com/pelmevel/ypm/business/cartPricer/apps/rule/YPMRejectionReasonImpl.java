/*
 * Holds one rejection reason, made up of a name, a value and a map from attribute names to lists
 * of values, and renders it as XML. Name and Value are registered in the static attribute map so
 * the base class writes them as attributes. getXML then adds one Attribute child for each stored
 * value, filtered by an optional template.
 */
package com.pelmevel.ypm.business.cartPricer.apps.rule;

import com.pelmevel.shared.ypm.pricing.YPMRejectionReason;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.ypm.util.YPMXMLAwareSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A named rejection reason with a value and optional multi-valued attributes, rendered as XML.
 **/

public class YPMRejectionReasonImpl extends YPMXMLAwareSupport  implements YPMRejectionReason {

	/**
	 * Static, so all instances share it; the static block below fills it with the Name and Value
	 * mappings.
	 */
	private static Map<String, String> _attrMap = new HashMap<String, String>();
	 
	@Override
	public Map<String, String> getRegisteredXMLAttributeMap() {
		return _attrMap;
	}
	private String name = null;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	private String value = null;
	
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * Per-instance store keyed by HashMap, so the order of Attribute children in the output is not
	 * fixed.
	 */
	private Map<String, List<String>> rejectionReasonAttributeMap = new HashMap<String, List<String>>();
	
	
	static {
	    _attrMap.put("Name", "Name");
	    _attrMap.put("Value", "Value");
	}
	
	/**
	 * Duplicate values are kept: adding ("Sku","A") twice leaves ["A","A"] and produces two
	 * Attribute elements.
	 */
	public void addRejectionReasonAttribute(String name, String value) {
	    List<String> valueList = rejectionReasonAttributeMap.get(name);
	    if (valueList == null) {
	        valueList = new ArrayList<String>();
	    }
	    valueList.add(value);
	    rejectionReasonAttributeMap.put(name, valueList);
    }
	
	/**
	 * Returns the instance's own map, so changes made through it appear in the next XML output.
	 */
	public Map<String, List<String>> getRejectionReasonAttributes() {
	    return rejectionReasonAttributeMap;
	}
	
	@Override
	public YFCElement getXML(YFCDocument doc, YFCElement template, String elementName) {
		if( _cat.isVerboseEnabled() ) {
    		_cat.verbose("Getting rejected pricing rule XML with template : " + template);
		}
		
		YFCElement rejReasonElem = super.getXML(doc, template, elementName);
		    
		getRejectionReasonAttributeXML(template, rejReasonElem);
		
		return rejReasonElem;
	}
	
	/**
	 * With no template, every name and value is written. With a template, nothing is written
	 * unless it has an Attribute child, and Name and Value appear only if that child declares
	 * them; {"Sku":["A","B"]} gives two Attribute elements, each named Sku.
	 */
	private void getRejectionReasonAttributeXML(YFCElement template, YFCElement outElem) {
		
        YFCElement rejectionReasonAttributeTemplate = template == null ? null : template.getChildElement("Attribute");
        Map<String, List<String>> rejectionReasonAttributeMap = getRejectionReasonAttributes();
        if( rejectionReasonAttributeMap != null && ( template == null || rejectionReasonAttributeTemplate != null ) ) {
            Iterator<Map.Entry<String, List<String>>> statusIter = rejectionReasonAttributeMap.entrySet().iterator();
            while( statusIter.hasNext() ) {
                Map.Entry<String, List<String>> statusEntry = statusIter.next();
                for (String value : statusEntry.getValue()) {                
                    YFCElement rejectionReasonElement = outElem.createChild("Attribute");
                    if( template == null || ( rejectionReasonAttributeTemplate != null && rejectionReasonAttributeTemplate.hasAttribute("Name") ) ) {
                        rejectionReasonElement.setAttribute("Name", statusEntry.getKey());
                    }
                    
                    if( template == null || ( rejectionReasonAttributeTemplate != null && rejectionReasonAttributeTemplate.hasAttribute("Value") ) ) {
                        Map<String, Object> temp = new HashMap<String, Object> ();
                        temp.put("Value", value);
                        rejectionReasonElement.setAttributes(temp);
                    }
                    outElem.appendChild(rejectionReasonElement);
                }
            }        
        }		
	}
}

// End of YPMRejectionReasonImpl.java
