package com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo;

import com.pelmevel.yfc.util.YFCCommon;

import java.util.ArrayList;
import java.util.List;

/**
 * How many whole times a promotion's criteria are met, with one state per criteria.
 */
public class ComboCountSolution {

	/**
	 * This starts at 0 and can be overridden after solving, as IgnoreCombinationCountRule does, so
	 * it need not agree with the states.
	 */
	private double combinationCount = 0d;
	private final List<RuleCriteriaState> criteriaList = new ArrayList<RuleCriteriaState>();

	public double getCombinationCount() {
		return combinationCount;
	}

	public void setCombinationCount(double combinationCount) {
		this.combinationCount = combinationCount;
	}

	public List<RuleCriteriaState> getCriteriaList() {
		return criteriaList;
	}

	/**
	 * The condition quantity of the first criteria holding some quantity of the item, 0 when none
	 * does.
	 */
	public double getConditionQty(String itemId, String uom) {
		for (RuleCriteriaState criteria : criteriaList) {
			for (ItemBeanState item : criteria) {
				// An item with no quantity in a criteria is passed over, even when it matched that
				// criteria. Criteria are searched in the order they were added.
				if (item.getQty() > 0d && YFCCommon.equals(item.getItemId(), itemId) && YFCCommon.equals(item.getUom(), uom))
					return criteria.getConditionQty();
			}
		}
		return 0d;
	}

	@Override
	public String toString() {
		return "ComboCountSolution[count=" + combinationCount + "," + criteriaList + "]";
	}
}
