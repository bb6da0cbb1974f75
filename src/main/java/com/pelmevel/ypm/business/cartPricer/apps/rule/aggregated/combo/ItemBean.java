/*
 * Holds one cart item for ItemComboCount: its ID, unit of measure, the quantity the solver may
 * hand out, and the properties a criteria group must all find in it.
 */
package com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo;

import java.util.HashSet;
import java.util.Set;

/**
 * An item of the cart as the solver sees it: its quantity and its properties.
 */
public class ItemBean {

	private final String itemId;
	private final String uom;
	private final double qty;
	/**
	 * A key added twice is kept once.
	 */
	private final Set<ItemProperty> properties = new HashSet<ItemProperty>();

	public ItemBean(String itemId, String uom, Double qty) {
		this.itemId = itemId;
		this.uom = uom;
		// A null quantity counts as 0, so the item can meet criteria but gives them no units.
		this.qty = qty == null ? 0d : qty.doubleValue();
	}

	public void associateProperty(ItemProperty property) {
		properties.add(property);
	}

	public String getItemId() {
		return itemId;
	}

	public String getUom() {
		return uom;
	}

	public double getQty() {
		return qty;
	}

	Set<ItemProperty> getProperties() {
		return properties;
	}

	@Override
	public String toString() {
		return "ItemBean[" + itemId + "," + uom + ",qty=" + qty + "," + properties + "]";
	}
}
