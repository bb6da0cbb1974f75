// Stand-in for the server's YCPBestMatchCriteria: one attribute and its accepted values, best first.
package com.pelmevel.ycp.util;

import java.util.ArrayList;
import java.util.List;

public class YCPBestMatchCriteria {

	private String attributeName;
	private List<String> possibleValues = new ArrayList<>();
	private int attributePriority;

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public List<String> getPossibleValues() {
		return possibleValues;
	}

	public void setPossibleValues(List<String> possibleValues) {
		this.possibleValues = new ArrayList<>(possibleValues);
	}

	/** Adds a value after the ones already given, so it ranks last. */
	public void appendPossibleValues(String value) {
		possibleValues.add(value);
	}

	public int getAttributePriority() {
		return attributePriority;
	}

	public void setAttributePriority(int attributePriority) {
		this.attributePriority = attributePriority;
	}
}
