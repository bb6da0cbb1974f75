package com.pelmevel.ypm.business.cartPricer.apps;

import com.comergent.api.appservices.rulesEngine.IStateEntry;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Target_Item;
import com.pelmevel.shared.ypm.pricing.YPMPricingCouponLineReference;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.MultiLineBasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.ComboCountSolution;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.ItemBeanState;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.RuleCriteriaState;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The lines that qualified an action (its trigger or qualifier lines), with the quantity each line
 * holds, and the coupon references assigned to the lines the action adjusts.
 * <p>
 * Chosen here: one application of the action uses the criteria quantity (the action's quantity
 * for an item quantity rule, the criteria's condition quantity for a combination); the lines give
 * it in their order, each at most its quantity. With no criteria quantity, or once the consumed
 * quantity is set, the lines are reported with all they hold or with the consumed quantity.
 */
public class QualifierLinesInfoStruct {

	/**
	 * Null only when built from a null parent; then every line quantity read is 0 and the item
	 * line map is empty.
	 */
	private YPMRuleEngineState state;

	/** qualifier line index to the quantity the line holds for this action */
	private Map<String, Double> lineQuantities = new LinkedHashMap<String, Double>();

	/**
	 * -1 while no criteria is known: the item quantity and solution constructors leave it so.
	 */
	private int ruleCriteriaId = -1;

	private double ruleCriteriaQuantity = 0d;

	private double remainderQty = 0d;

	/**
	 * When set, it replaces the criteria quantity times the applications as the quantity
	 * getQualifierLines hands out, even when it is 0.
	 */
	private Double totalAmountConsumed = null;

	private Map<String, Set<YPMPricingCouponLineReference>> assignedReferenceMap = Collections.emptyMap();

	/**
	 * A copy of the parent's information for a child action.
	 */
	public QualifierLinesInfoStruct(BasePricingAction action, QualifierLinesInfoStruct parent) {
		if (parent != null) {
			state = parent.state;
			// The line map is copied, so setQualifierLines on the child leaves the parent's lines
			// as they are.
			lineQuantities.putAll(parent.lineQuantities);
			ruleCriteriaId = parent.ruleCriteriaId;
			ruleCriteriaQuantity = parent.ruleCriteriaQuantity;
			remainderQty = parent.remainderQty;
			totalAmountConsumed = parent.totalAmountConsumed;
			// The same reference map object is held by parent and child.
			assignedReferenceMap = parent.assignedReferenceMap;
		}
	}

	/**
	 * Item quantity rules: the action's own lines qualify, one application taking the action
	 * quantity.
	 */
	public QualifierLinesInfoStruct(YPMRuleEngineState state, BasePricingRule rule, MultiLineBasePricingAction action) {
		this.state = state;
		setQualifierLines(action.getAllLineIndices());
		// Without an action quantity, the criteria quantity stays 0 and getQualifierLines reports
		// every line with all it holds.
		if (action.getRuleAction() != null && action.getRuleAction().getQuantity() != null) {
			ruleCriteriaQuantity = action.getRuleAction().getQuantity();
		}
	}

	/**
	 * Combination rules: the lines of the items the solution allocated qualify.
	 */
	public QualifierLinesInfoStruct(YPMRuleEngineState state, BasePricingRule rule, MultiLineBasePricingAction action,
			ComboCountSolution combo) {
		this.state = state;
		addSolutionLines(combo);
	}

	public QualifierLinesInfoStruct(YPMRuleEngineState state, BasePricingRule rule, MultiLineBasePricingAction action,
			RuleCriteriaState criteriaState, int criteriaId, Set<String> qualifierLines) {
		this.state = state;
		this.ruleCriteriaId = criteriaId;
		// A null criteria state leaves the criteria quantity at 0, with the same effect.
		this.ruleCriteriaQuantity = criteriaState == null ? 0d : criteriaState.getConditionQty();
		setQualifierLines(qualifierLines);
	}

	public QualifierLinesInfoStruct(YPMRuleEngineState state, BasePricingRule rule, MultiLineBasePricingAction action,
			double comboCount, ComboCountSolution combo, int criteriaId, double targetQty) {
		this.state = state;
		this.ruleCriteriaId = criteriaId;
		this.ruleCriteriaQuantity = targetQty;
		addSolutionLines(combo);
	}

	private void addSolutionLines(ComboCountSolution combo) {
		if (combo == null || combo.getCriteriaList() == null) {
			return;
		}
		Map<ItemUOMStruct, List<String>> itemLineIndexMap = getItemLineIndexMap();
		for (RuleCriteriaState criteria : combo.getCriteriaList()) {
			if (criteria.getItemBeanStatesList() == null) {
				continue;
			}
			for (ItemBeanState bean : criteria.getItemBeanStatesList()) {
				// Lines are found by item id and UOM. An item with no lines in the cart map adds
				// nothing, and a line reached through two items is kept once with its quantity.
				List<String> lines = itemLineIndexMap.get(new ItemUOMStruct(bean.getItemId(), bean.getUom()));
				if (lines == null) {
					continue;
				}
				for (String line : lines) {
					lineQuantities.put(line, getLineQuantity(line));
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private Map<ItemUOMStruct, List<String>> getItemLineIndexMap() {
		IStateEntry entry = state == null ? null : state.getStateEntry("cart", "itemLineIndexMap");
		return entry == null ? Collections.<ItemUOMStruct, List<String>>emptyMap()
				: (Map<ItemUOMStruct, List<String>>) entry.getProperty().getValue();
	}

	private double getLineQuantity(String line) {
		return state == null ? 0d : state.getRuleEngineDoubleProperty("line[" + line + "]", "quantity").doubleValue();
	}

	@Deprecated
	public Set<String> getQualifierLines() {
		return lineQuantities.keySet();
	}

	/**
	 * The quantity of each qualifier line used to qualify the action the given number of times.
	 */
	public Map<String, Double> getQualifierLines(double timesApplied) {
		// A hash map: the result does not keep the lines' order.
		Map<String, Double> ret = new HashMap<String, Double>();
		// Example: criteria quantity 2, applied 3 times, remainder 1 gives 7; lines A holding 4
		// and B holding 5 give A 4 and B 3. -1 marks no limit, so each line is reported with all
		// it holds.
		double needed = totalAmountConsumed != null ? totalAmountConsumed
				: (ruleCriteriaQuantity > 0 && timesApplied > 0 ? ruleCriteriaQuantity * timesApplied + remainderQty : -1d);
		for (Map.Entry<String, Double> entry : lineQuantities.entrySet()) {
			if (needed < 0) {
				ret.put(entry.getKey(), entry.getValue());
				continue;
			}
			// Once the needed quantity is given out, later lines are left out rather than reported
			// with 0. A consumed quantity of 0 gives an empty result.
			if (needed <= 0) {
				break;
			}
			double used = Math.min(needed, entry.getValue());
			ret.put(entry.getKey(), used);
			needed -= used;
		}
		return ret;
	}

	public void setQualifierLines(Set<String> qualifierLines) {
		// Cleared first, so lines of an earlier call do not stay.
		lineQuantities.clear();
		if (qualifierLines != null) {
			for (String line : qualifierLines) {
				lineQuantities.put(line, getLineQuantity(line));
			}
		}
	}

	public int getRuleCriteriaId() {
		return ruleCriteriaId;
	}

	public double getRuleCriteriaQuantity() {
		return ruleCriteriaQuantity;
	}

	public void setRemainderQty(double remainderQty) {
		this.remainderQty = remainderQty;
	}

	/**
	 * The quantity the action consumed (the name says amount, the callers pass a quantity).
	 */
	public void setTotalAmountConsumed(Double totalAmountConsumed) {
		this.totalAmountConsumed = totalAmountConsumed;
	}

	public void setAssignedReferenceMap(Map<String, Set<YPMPricingCouponLineReference>> assignedReferenceMap) {
		this.assignedReferenceMap = assignedReferenceMap == null
				? Collections.<String, Set<YPMPricingCouponLineReference>>emptyMap() : assignedReferenceMap;
	}

	/**
	 * The target units one combination of the rule covers: the quantities of its target items, or 1
	 * when it names none.
	 */
	public static Double getTargetQuantity(YPM_Pricing_Rule rule) {
		return getTargetQuantity(rule, 1.0);
	}

	/**
	 * As above, with the criteria quantity used when the rule names no target item quantity.
	 */
	public static Double getTargetQuantity(YPM_Pricing_Rule rule, double criteriaQty) {
		double qty = 0d;
		List<YPM_Pricing_Rule_Target_Item> targets = rule == null ? null : rule.getIncludedTargetItemList();
		if (targets != null) {
			for (YPM_Pricing_Rule_Target_Item target : targets) {
				if (target.getQuantity() != null) {
					qty += target.getQuantity();
				}
			}
		}
		// Example: target items of quantity 2 and 3 give 5. When none has a quantity, or the sum
		// is not positive, the criteria quantity is used.
		return qty > 0 ? qty : criteriaQty;
	}

	/**
	 * Hands out coupon references to lines: each reference covers unitsPerRef units, in the order
	 * of the list.
	 */
	public static class ReferenceTrackingStruct {

		private final double unitsPerRef;

		private final List<YPMPricingCouponLineReference> references;

		private int current = 0;

		private double unitsUsedOfCurrent = 0d;

		public ReferenceTrackingStruct(double unitsPerRef, List<YPMPricingCouponLineReference> references) {
			// A unit count of 0 or less would take nothing from a reference and never leave the
			// loop in getReferences, so 1 is used instead.
			this.unitsPerRef = unitsPerRef <= 0 ? 1d : unitsPerRef;
			this.references = references;
		}

		/**
		 * Records in refsMap, under the line, the references that cover the next qty units. The
		 * price type is not used: references are counted over all of them.
		 */
		public void getReferences(double qty, String lineIndex, String sPriceTypeName,
				Map<String, Set<YPMPricingCouponLineReference>> refsMap) {
			// The position is kept between calls. With 2 units per reference, a line of 3 units
			// gets references 1 and 2, and a following line of 1 unit gets only the rest of 2;
			// reference 3 is next. Units beyond the last reference get none, and a null list hands
			// out nothing.
			while (qty > 0 && references != null && current < references.size()) {
				Set<YPMPricingCouponLineReference> refs = refsMap.get(lineIndex);
				if (refs == null) {
					refs = new LinkedHashSet<YPMPricingCouponLineReference>();
					refsMap.put(lineIndex, refs);
				}
				// A reference spanning two lines is recorded under both; the linked set keeps
				// handout order and holds each reference once.
				refs.add(references.get(current));
				double take = Math.min(qty, unitsPerRef - unitsUsedOfCurrent);
				unitsUsedOfCurrent += take;
				qty -= take;
				if (unitsUsedOfCurrent >= unitsPerRef) {
					current++;
					unitsUsedOfCurrent = 0d;
				}
			}
		}
	}
}
