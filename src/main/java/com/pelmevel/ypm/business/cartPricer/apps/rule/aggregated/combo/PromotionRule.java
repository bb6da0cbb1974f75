package com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo;

import java.util.ArrayList;
import java.util.List;

/**
 * What ItemComboCount solves: the criteria, each with the quantity one combination needs of it.
 * With mix-n-match a criteria's quantity may be made up of several items; without it, each
 * occurrence of the criteria comes from one item. ALL_ITEMS needs every criteria for a
 * combination, ANY_ITEM counts each occurrence of any criteria. keepFullCriteriaInfo keeps the
 * property groups in the solution (for coupon overrides and rejection reasons).
 */
public class PromotionRule {

	private final String name;
	private final boolean mixNMatch;
	private final ITEM_OPERATOR operator;
	private final boolean keepFullCriteriaInfo;
	/**
	 * The criteria and quantities lists run in parallel. addCriteria appends to both, so index i
	 * of each refers to the same criteria.
	 */
	private final List<RuleCriteria> criteria = new ArrayList<RuleCriteria>();
	private final List<Double> quantities = new ArrayList<Double>();

	public PromotionRule(String name, boolean mixNMatch, ITEM_OPERATOR operator, boolean keepFullCriteriaInfo) {
		this.name = name;
		this.mixNMatch = mixNMatch;
		this.operator = operator;
		this.keepFullCriteriaInfo = keepFullCriteriaInfo;
	}

	public void addCriteria(RuleCriteria ruleCriteria, double qty) {
		criteria.add(ruleCriteria);
		// The quantity is stored as given. ItemComboCount treats 0 or less as 1.
		quantities.add(Double.valueOf(qty));
	}

	public String getName() {
		return name;
	}

	public boolean isMixNMatch() {
		return mixNMatch;
	}

	public ITEM_OPERATOR getOperator() {
		return operator;
	}

	boolean keepFullCriteriaInfo() {
		return keepFullCriteriaInfo;
	}

	/**
	 * The solver reads the criteria and quantities by index, so they must not be reordered apart.
	 */
	List<RuleCriteria> getCriteria() {
		return criteria;
	}

	double getQuantity(int i) {
		return quantities.get(i).doubleValue();
	}

	@Override
	public String toString() {
		return "PromotionRule[" + name + "," + operator + ",mixNMatch=" + mixNMatch + ",criteria=" + criteria + ",qty="
				+ quantities + "]";
	}
}
