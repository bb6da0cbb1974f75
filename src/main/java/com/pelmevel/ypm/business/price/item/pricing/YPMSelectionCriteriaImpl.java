package com.pelmevel.ypm.business.price.item.pricing;

import com.pelmevel.shared.dbi.YFS_Person_Info;
import com.pelmevel.shared.ypm.pricing.YPMSelectionCriteria;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.ypm.util.YPMXMLAwareSupport;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SelectionCriteria element of a pricing input: the address to validate against (PersonInfo)
 * and, as plain attributes, the customer's values of the dynamic assignment attributes (for example
 * CustomerType="DEALER"), which the priceable matches against pricelist and rule assignments.
 */
public class YPMSelectionCriteriaImpl extends YPMXMLAwareSupport implements YPMSelectionCriteria {

	private static Map<String, String> _attrMap = new LinkedHashMap<String, String>();
	static {
		_attrMap.put("PersonInfo", "PersonInfo");
	}

	private YFS_Person_Info personInfo = null;

	/**
	 * Every attribute of the element, keyed by XML name. Only readXML fills it.
	 */
	private final Map<String, String> attributes = new HashMap<String, String>();

	@Override
	protected Map<String, String> getRegisteredXMLAttributeMap() {
		return _attrMap;
	}

	@Override
	protected Object getNewObjectForElementName(String sElementName) {
		return "PersonInfo".equals(sElementName) ? YFS_Person_Info.newInstance() : null;
	}

	@Override
	public void readXML(YFCElement el) {
		// Copied before the base read and added to whatever an earlier read left. A later value
		// replaces an earlier one of the same name, and nothing is ever removed.
		attributes.putAll(el.getAttributes());
		super.readXML(el);
	}

	public YFS_Person_Info getPersonInfo() { return personInfo; }
	public void setPersonInfo(YFS_Person_Info p) { personInfo = p; }

	/**
	 * The value of an attribute of the SelectionCriteria element, or null.
	 */
	public String getAttribute(String sXMLName) {
		return attributes.get(sXMLName);
	}
}
