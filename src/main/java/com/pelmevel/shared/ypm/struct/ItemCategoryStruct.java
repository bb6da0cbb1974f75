package com.pelmevel.shared.ypm.struct;

/**
 * A category (category domain and category path), as items belong to it and as pricing rules name
 * it for their triggers and targets. Two structs are equal when domain and path are; the key is the
 * category path.
 */
public class ItemCategoryStruct {

	private final String categoryDomain;

	private final String categoryPath;

	public ItemCategoryStruct(String categoryDomain, String categoryPath) {
		// Nulls become empty strings, so equals and hashCode need no null checks; a null domain
		// and an empty domain are the same.
		this.categoryDomain = categoryDomain == null ? "" : categoryDomain;
		this.categoryPath = categoryPath == null ? "" : categoryPath;
	}

	/**
	 * The key is the path alone, so two domains with the same path share a key while the structs
	 * stay unequal.
	 */
	public String getKey() {
		return categoryPath;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ItemCategoryStruct && categoryDomain.equals(((ItemCategoryStruct) o).categoryDomain)
				&& categoryPath.equals(((ItemCategoryStruct) o).categoryPath);
	}

	@Override
	public int hashCode() {
		return categoryDomain.hashCode() * 31 + categoryPath.hashCode();
	}

	@Override
	public String toString() {
		return categoryDomain + ":" + categoryPath;
	}
}
