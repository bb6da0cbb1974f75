// Stand-in for the server's YCPMatchEvaluatorImpl: reads the value a best-match criterion compares from an entity.
package com.pelmevel.ycp.util;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YCPMatchEvaluatorImpl {

	/**
	 * The entity's value of the attribute with that XML name (CustomerID, RegionKey...), trimmed,
	 * with a null or blank value read as "" so that it matches an appended blank possible value.
	 */
	public String getValue(Object candidate, String attributeName) {
		Object value = ((YFCEntity) candidate).getAttrForXMLName(attributeName);
		return value == null ? "" : value.toString().trim();
	}
}
