package com.pelmevel.shared.ypm.struct;

import java.util.List;

/**
 * An item at one unit price, with the cart lines (indexes) that have it. Kept in sorted sets from
 * the highest unit price to the lowest (a missing price sorts last); equal prices are ordered by
 * item, price lock and line indexes, so distinct entries never collapse.
 */
public class ItemUOMPriceStruct implements Comparable<ItemUOMPriceStruct> {

	private final ItemUOMStruct itemUOMStruct;

	private final Double unitPrice;

	private final boolean priceLocked;

	private final double quantity;

	private final List<String> indexes;

	public ItemUOMPriceStruct(ItemUOMStruct itemUOMStruct, Double unitPrice, boolean priceLocked, double quantity,
			List<String> indexes) {
		this.itemUOMStruct = itemUOMStruct;
		this.unitPrice = unitPrice;
		this.priceLocked = priceLocked;
		this.quantity = quantity;
		this.indexes = indexes;
	}

	/**
	 * The last argument is the unit price the lines were grouped at; its only caller passes the
	 * unit price itself, so it is not kept.
	 */
	public ItemUOMPriceStruct(ItemUOMStruct itemUOMStruct, Double unitPrice, Boolean priceLocked, Double quantity,
			List<String> indexes, Double groupUnitPrice) {
		// A null lock flag counts as unlocked, and a null quantity counts as 0.
		this(itemUOMStruct, unitPrice, Boolean.TRUE.equals(priceLocked), quantity == null ? 0 : quantity.doubleValue(),
				indexes);
	}

	public ItemUOMStruct getItemUOMStruct() {
		return itemUOMStruct;
	}

	public Double getUnitPrice() {
		return unitPrice;
	}

	public boolean isPriceLocked() {
		return priceLocked;
	}

	public double getQuantity() {
		return quantity;
	}

	public List<String> getIndexes() {
		return indexes;
	}

	@Override
	public int compareTo(ItemUOMPriceStruct other) {
		int ret;
		if (unitPrice == null || other.unitPrice == null) {
			// This branch runs only when at least one price is null, so == is true only when both
			// are null. A null price sorts after any price.
			ret = unitPrice == other.unitPrice ? 0 : (unitPrice == null ? 1 : -1);
		} else {
			// The arguments are swapped to sort descending: 12.0 comes before 9.5.
			ret = Double.compare(other.unitPrice, unitPrice);
		}
		if (ret == 0)
			ret = itemUOMStruct.compareTo(other.itemUOMStruct);
		if (ret == 0)
			ret = Boolean.compare(priceLocked, other.priceLocked);
		if (ret == 0)
			ret = String.valueOf(indexes).compareTo(String.valueOf(other.indexes));
		return ret;
	}

	@Override
	public boolean equals(Object o) {
		// Equality follows compareTo, so it agrees with the sorted sets.
		return o instanceof ItemUOMPriceStruct && compareTo((ItemUOMPriceStruct) o) == 0;
	}

	@Override
	public int hashCode() {
		// The hash uses only item and price, both of which compareTo checks, so equal entries
		// always hash alike.
		return itemUOMStruct.hashCode() * 31 + String.valueOf(unitPrice).hashCode();
	}

	@Override
	public String toString() {
		return itemUOMStruct + "@" + unitPrice + (priceLocked ? "(locked)" : "") + indexes;
	}
}
