package com.pelmevel.shared.ypm.struct;

/**
 * An item in a unit of measure, the unit the cart pricer aggregates lines by. Used as map key, in
 * sorted sets, and (through getKey) as the rule state path of the item. Price list lines with item
 * attributes are kept apart from plain ones of the same item and unit, so that flag is part of the
 * identity too.
 */
public class ItemUOMStruct implements Comparable<ItemUOMStruct> {

	private final String itemID;

	private final String uom;

	private final boolean hasItemAttributes;

	private final String key;

	public ItemUOMStruct(String itemID, String uom) {
		this(itemID, uom, false);
	}

	public ItemUOMStruct(String itemID, String uom, boolean hasItemAttributes) {
		this.itemID = itemID;
		this.uom = uom;
		this.hasItemAttributes = hasItemAttributes;
		// Example: item A1 in EACH gives A1::EACH, or A1::EACH::Y with item attributes. Equality,
		// hashing and ordering all go by this key.
		this.key = itemID + "::" + uom + (hasItemAttributes ? "::Y" : "");
	}

	public String getItemID() {
		return itemID;
	}

	public String getUOM() {
		return uom;
	}

	public boolean getHasItemAttributes() {
		return hasItemAttributes;
	}

	/**
	 * @return the item and unit of measure as one string, unique per struct
	 */
	public String getKey() {
		return key;
	}

	@Override
	public int compareTo(ItemUOMStruct other) {
		// Ordering is by the plain text of the key.
		return key.compareTo(other.key);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ItemUOMStruct && key.equals(((ItemUOMStruct) o).key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public String toString() {
		return key;
	}
}
