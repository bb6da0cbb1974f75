package com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo;

/**
 * An item within one criteria of a solution. Its quantity is what the criteria took for the
 * combinations plus what is left of the item unused (the leftover goes to the first criteria the
 * item meets); getAllocatedQty is the part the combinations took.
 */
public class ItemBeanState {

	private final ItemBean bean;
	private double allocatedQty = 0d;
	private double qty = 0d;

	ItemBeanState(ItemBean bean) {
		this.bean = bean;
	}

	public String getItemId() {
		return bean.getItemId();
	}

	public String getUom() {
		return bean.getUom();
	}

	public double getQty() {
		return qty;
	}

	public double getAllocatedQty() {
		return allocatedQty;
	}

	ItemBean getBean() {
		return bean;
	}

	/**
	 * Allocation raises both the allocated quantity and the total quantity.
	 */
	void allocate(double q) {
		allocatedQty += q;
		qty += q;
	}

	/**
	 * Leftover raises only the total, so getQty minus getAllocatedQty is the unused part held by
	 * this state.
	 */
	void addLeftover(double q) {
		qty += q;
	}

	@Override
	public String toString() {
		return "ItemBeanState[" + getItemId() + "," + getUom() + ",qty=" + qty + ",allocated=" + allocatedQty + "]";
	}
}
