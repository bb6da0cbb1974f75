package com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo;

/**
 * A named property of an item (its item key, a category key or an attribute key). Two properties
 * are equal when name and value are; the reference only describes where a rule property came from
 * (for coupon overrides and rejection reasons).
 */
public class ItemProperty {

	private final String name;
	private final String value;
	private final String reference;

	public ItemProperty(String name, String value, String reference) {
		this.name = name;
		this.value = value;
		this.reference = reference;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getReference() {
		return reference;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ItemProperty))
			return false;
		ItemProperty other = (ItemProperty) o;
		// Equality and hash use only name and value. This is what lets an item-side property equal
		// a rule-side one that carries a reference, and containsAll and the bean sets depend on
		// it.
		return (name == null ? other.name == null : name.equals(other.name))
				&& (value == null ? other.value == null : value.equals(other.value));
	}

	@Override
	public int hashCode() {
		return (name == null ? 0 : name.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
	}

	@Override
	public String toString() {
		return name + "=" + value + (reference == null || reference.length() == 0 ? "" : " (" + reference + ")");
	}
}
