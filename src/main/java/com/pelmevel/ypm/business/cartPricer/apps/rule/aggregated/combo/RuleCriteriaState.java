package com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One criteria of a solution: the quantity one combination needs (condition quantity), the
 * total quantity of the items meeting it, its property groups (a modifiable list, empty unless the
 * rule keeps full criteria information) and the items meeting it.
 */
public class RuleCriteriaState implements Iterable<ItemBeanState> {

	private final double conditionQty;
	private double totalQty = 0d;
	private final List<ItemPropertyGroup> criteria;
	private final List<ItemBeanState> itemBeanStates = new ArrayList<ItemBeanState>();

	RuleCriteriaState(double conditionQty, List<ItemPropertyGroup> criteria) {
		this.conditionQty = conditionQty;
		this.criteria = criteria;
	}

	public double getConditionQty() {
		return conditionQty;
	}

	public double getTotalQty() {
		return totalQty;
	}

	public List<ItemPropertyGroup> getCriteria() {
		return criteria;
	}

	/**
	 * This is the live list, not a copy. Beans added straight to it are not counted in totalQty.
	 */
	public List<ItemBeanState> getItemBeanStatesList() {
		return itemBeanStates;
	}

	public Iterator<ItemBeanState> iterator() {
		return itemBeanStates.iterator();
	}

	/**
	 * The returned state is the one now held in the list. Every added bean raises totalQty by its
	 * quantity and nothing here removes items, so totalQty stays the sum of the added beans'
	 * quantities.
	 */
	ItemBeanState addItem(ItemBean bean) {
		ItemBeanState state = new ItemBeanState(bean);
		itemBeanStates.add(state);
		totalQty += bean.getQty();
		return state;
	}

	@Override
	public String toString() {
		return "RuleCriteriaState[conditionQty=" + conditionQty + ",totalQty=" + totalQty + "," + itemBeanStates + "]";
	}
}
