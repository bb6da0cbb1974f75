package com.pelmevel.ypm.business.pricetype;

import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;

/**
 * The weights of one cart line for one price type: the unit and extended weight properties (shared
 * with the rule state, so adjustments made through them are seen by every holder), the line's
 * quantity, index and price lock. The natural order is by line index (numerically when the
 * indices are numbers), then by price type name, null first.
 */
public class ItemUOMPriceTypePriceStruct implements Comparable<ItemUOMPriceTypePriceStruct> {

	private final ItemUOMStruct itemUOMStruct;
	private final RuleEngineDoubleProperty unitWeight;
	private final RuleEngineDoubleProperty extendedWeight;
	private final boolean isPriceLocked;
	private final double quantity;
	private final String lineIndex;
	private final String priceTypeName;
	private final boolean isForInfoOnly;

	public ItemUOMPriceTypePriceStruct(ItemUOMStruct itemUOMStruct, RuleEngineDoubleProperty unitWeight,
			RuleEngineDoubleProperty extendedWeight, boolean isPriceLocked, double quantity, String lineIndex,
			String priceTypeName) {
		// A line built with this constructor is not info-only.
		this(itemUOMStruct, unitWeight, extendedWeight, isPriceLocked, quantity, lineIndex, priceTypeName, false);
	}

	public ItemUOMPriceTypePriceStruct(ItemUOMStruct itemUOMStruct, RuleEngineDoubleProperty unitWeight,
			RuleEngineDoubleProperty extendedWeight, boolean isPriceLocked, double quantity, String lineIndex,
			String priceTypeName, boolean isForInfoOnly) {
		this.itemUOMStruct = itemUOMStruct;
		this.unitWeight = unitWeight;
		this.extendedWeight = extendedWeight;
		this.isPriceLocked = isPriceLocked;
		this.quantity = quantity;
		this.lineIndex = lineIndex;
		this.priceTypeName = priceTypeName;
		this.isForInfoOnly = isForInfoOnly;
	}

	public ItemUOMStruct getItemUOMStruct() {
		return itemUOMStruct;
	}

	public RuleEngineDoubleProperty getUnitWeight() {
		return unitWeight;
	}

	public RuleEngineDoubleProperty getExtendedWeight() {
		return extendedWeight;
	}

	public boolean isPriceLocked() {
		return isPriceLocked;
	}

	public double getQuantity() {
		return quantity;
	}

	public String getLineIndex() {
		return lineIndex;
	}

	public String getPriceTypeName() {
		return priceTypeName;
	}

	public boolean isForInfoOnly() {
		return isForInfoOnly;
	}

	public int compareTo(ItemUOMPriceTypePriceStruct other) {
		int rc = compareLineIndex(lineIndex, other.lineIndex);
		if (rc != 0)
			return rc;
		// A null price type name sorts first, and two nulls are equal.
		if (priceTypeName == null || other.priceTypeName == null)
			return priceTypeName == null ? (other.priceTypeName == null ? 0 : -1) : 1;
		return priceTypeName.compareTo(other.priceTypeName);
	}

	/**
	 * Numeric line indices compare as numbers ("2" before "10"); anything else compares as text.
	 */
	public static int compareLineIndex(String a, String b) {
		// A null index sorts before any other, and two nulls are equal.
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		// If either index is not an int (for example "A", or a value beyond int range), both are
		// compared as text, so "10" sorts before "9a".
		try {
			return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}

	@Override
	public String toString() {
		// The weights shown are the current values of the shared properties.
		return "ItemUOMPriceTypePriceStruct[item=" + itemUOMStruct + ",line=" + lineIndex + ",priceType=" + priceTypeName
				+ ",unitWeight=" + (unitWeight == null ? null : unitWeight.getValue()) + ",extendedWeight="
				+ (extendedWeight == null ? null : extendedWeight.getValue()) + ",qty=" + quantity + ",locked="
				+ isPriceLocked + ",infoOnly=" + isForInfoOnly + "]";
	}
}
