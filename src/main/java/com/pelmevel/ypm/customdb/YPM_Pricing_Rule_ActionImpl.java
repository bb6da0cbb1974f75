package com.pelmevel.ypm.customdb;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

import java.util.HashMap;
import java.util.Map;

/**
 * Action (adjustment) of a pricing rule.
 */
public class YPM_Pricing_Rule_ActionImpl extends YPM_Pricing_Rule_Action {

	/**
	 * @return The action's attributes that have a value, by XML name.
	 */
	@Override
	public Map<String, Object> getAttrValueMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		for (YFCEntityDBHome.Attribute a : getDBHome().getAttributes()) {
			// Attributes with a null value are left out, so a missing key means null. Keys are XML
			// names.
			if (getAttrForXMLName(a.getName()) != null) {
				map.put(a.getName(), getAttrForXMLName(a.getName()));
			}
		}
		return map;
	}
}
