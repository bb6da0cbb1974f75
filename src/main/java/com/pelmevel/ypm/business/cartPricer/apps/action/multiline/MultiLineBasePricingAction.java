package com.pelmevel.ypm.business.cartPricer.apps.action.multiline;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.ypm.business.cartPricer.api.IUnitPriceFilter;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.ItemQtyShipDistStruct;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.pricetype.ItemUOMPriceTypePriceStruct;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * An action over several cart lines of one item (or of one combination criteria). It keeps the
 * lines per price type (the default price under YPMConstants.YPM_DEFAULT_PRICE; a null name means
 * the same), ordered by unit weight, highest first, then (after setShouldSortByQuanity) by
 * quantity, largest first, then by line index. Lines are used in that order, lowest weight first
 * when the action targets the lowest priced item. Subclasses create one child action per line and
 * spread totals by line weight, the last line taking the remainder.
 * Rules may also share one distribution set between all the actions they create
 * (setLineIndicesForDistribution), so an amount can be spread over the lines of every item.
 * The quantity this action takes from each line, per price type, is kept for the exclusivity
 * processor.
 */
public abstract class MultiLineBasePricingAction extends BasePricingAction {

	protected double dTotalQuantity = 0d;

	/**
	 * Price type key -> this action's lines, in the order built by getLineComparator.
	 */
	private HashMap<String, TreeSet<ItemUOMPriceTypePriceStruct>> m_lineIndices = new HashMap<String, TreeSet<ItemUOMPriceTypePriceStruct>>();
	/**
	 * Every line index added, ordered by ItemUOMPriceTypePriceStruct.compareLineIndex regardless
	 * of weight.
	 */
	private TreeSet<String> m_allLineIndices = new TreeSet<String>(LINE_INDEX_ORDER);
	/**
	 * Sum of absolute line weights over all price types. Used only to tell whether every line
	 * weighs zero.
	 */
	private double m_totalLineWeight = 0d;
	private boolean m_sortByQuantity = false;
	private HashMap<String, TreeSet<ItemUOMPriceTypePriceStruct>> m_distributionLineIndices = null;
	private Set<String> m_distributionIndexSet = null;
	private Map<String, HashMap<String, Double>> m_consumedQuantityMap = new HashMap<String, HashMap<String, Double>>();
	private ItemQtyShipDistStruct m_itemQtyShipDistStruct = null;

	private static final Comparator<String> LINE_INDEX_ORDER = new Comparator<String>() {
		public int compare(String a, String b) {
			return ItemUOMPriceTypePriceStruct.compareLineIndex(a, b);
		}
	};

	public MultiLineBasePricingAction(YPM_Pricing_Rule_Action action) {
		super(action);
	}

	private static String ptKey(String sPriceTypeName) {
		return sPriceTypeName == null ? YPMConstants.YPM_DEFAULT_PRICE : sPriceTypeName;
	}

	private Comparator<ItemUOMPriceTypePriceStruct> getLineComparator() {
		// The flag is captured when the comparator is made, so existing sets keep their old order
		// until they are rebuilt.
		final boolean byQuantity = m_sortByQuantity;
		return new Comparator<ItemUOMPriceTypePriceStruct>() {
			public int compare(ItemUOMPriceTypePriceStruct a, ItemUOMPriceTypePriceStruct b) {
				// Arguments swapped: higher unit weight sorts first.
				int rc = Double.compare(b.getUnitWeight().doubleValue(), a.getUnitWeight().doubleValue());
				if (rc == 0 && byQuantity)
					rc = Double.compare(b.getQuantity(), a.getQuantity());
				// The final compareTo keeps distinct lines of equal weight. A TreeSet drops an
				// element whose compare result is 0.
				return rc != 0 ? rc : a.compareTo(b);
			}
		};
	}

	public void addLineIndex(YPMRuleEngineState state, ItemUOMStruct item, String sLineIndex,
			HashMap<String, ItemUOMPriceTypePriceStruct> priceTypeToLineWeight, double dTotalLineWeight) {
		addActionTargetedItem(item);
		addLineIndex(state, sLineIndex, priceTypeToLineWeight, dTotalLineWeight);
	}

	public void addLineIndex(YPMRuleEngineState state, String sLineIndex,
			HashMap<String, ItemUOMPriceTypePriceStruct> priceTypeToLineWeight, double dTotalLineWeight) {
		m_allLineIndices.add(sLineIndex);
		// Absolute values, so lines with opposite-signed weights cannot cancel out and look all
		// zero.
		m_totalLineWeight += Math.abs(dTotalLineWeight);
		for (Map.Entry<String, ItemUOMPriceTypePriceStruct> entry : priceTypeToLineWeight.entrySet()) {
			String key = ptKey(entry.getKey());
			TreeSet<ItemUOMPriceTypePriceStruct> lines = m_lineIndices.get(key);
			if (lines == null) {
				lines = new TreeSet<ItemUOMPriceTypePriceStruct>(getLineComparator());
				m_lineIndices.put(key, lines);
			}
			lines.add(entry.getValue());
		}
		// Must come after the line is in m_lineIndices, since the distribution copy reads the line
		// structs from there.
		addToDistribution(sLineIndex);
	}

	private void addToDistribution(String sLineIndex) {
		// Skips when no shared set is joined, or when the line is already in it through another
		// action, so each line enters the shared set once.
		if (m_distributionLineIndices == null || !m_distributionIndexSet.add(sLineIndex))
			return;
		// Copies this action's struct for the line under every price type it was added for.
		for (Map.Entry<String, TreeSet<ItemUOMPriceTypePriceStruct>> entry : m_lineIndices.entrySet()) {
			for (ItemUOMPriceTypePriceStruct line : entry.getValue()) {
				if (!YFCCommon.equals(line.getLineIndex(), sLineIndex))
					continue;
				TreeSet<ItemUOMPriceTypePriceStruct> lines = m_distributionLineIndices.get(entry.getKey());
				if (lines == null) {
					lines = new TreeSet<ItemUOMPriceTypePriceStruct>(getLineComparator());
					m_distributionLineIndices.put(entry.getKey(), lines);
				}
				lines.add(line);
			}
		}
	}

	public HashMap<String, TreeSet<ItemUOMPriceTypePriceStruct>> getLineIndices() {
		return m_lineIndices;
	}

	public TreeSet<ItemUOMPriceTypePriceStruct> getLineIndices(String sPriceTypeName) {
		TreeSet<ItemUOMPriceTypePriceStruct> lines = m_lineIndices.get(ptKey(sPriceTypeName));
		// An unknown price type gets a fresh empty set that is not stored, so adding to it changes
		// nothing.
		return lines == null ? new TreeSet<ItemUOMPriceTypePriceStruct>(getLineComparator()) : lines;
	}

	public Set<String> getAllLineIndices() {
		return m_allLineIndices;
	}

	/**
	 * The lines of the price type in the order they are to be used.
	 */
	public Iterator<ItemUOMPriceTypePriceStruct> getLineIndexIterator(YPMRuleEngineState state, String sPriceTypeName) {
		TreeSet<ItemUOMPriceTypePriceStruct> lines = getLineIndices(sPriceTypeName);
		// Descending gives lowest weight first when targeting the lowest priced item.
		return isTargetLowestPrice() ? lines.descendingIterator() : lines.iterator();
	}

	/**
	 * Joins the rule-wide distribution set: lines already added to this action go into it now,
	 * later lines as they are added.
	 */
	public void setLineIndicesForDistribution(HashMap<String, TreeSet<ItemUOMPriceTypePriceStruct>> lineOrdering,
			Set<String> lineIndices, YPMRuleEngineState state) {
		m_distributionLineIndices = lineOrdering;
		m_distributionIndexSet = lineIndices;
		// Lines added before joining go in now; later ones go in from addLineIndex.
		for (String sLineIndex : m_allLineIndices)
			addToDistribution(sLineIndex);
	}

	/**
	 * The shared distribution lines of the price type, or this action's own lines when it has no
	 * distribution set.
	 */
	public TreeSet<ItemUOMPriceTypePriceStruct> getLineIndicesForDistribution(String sPriceTypeName) {
		if (m_distributionLineIndices == null)
			return getLineIndices(sPriceTypeName);
		TreeSet<ItemUOMPriceTypePriceStruct> lines = m_distributionLineIndices.get(ptKey(sPriceTypeName));
		return lines == null ? new TreeSet<ItemUOMPriceTypePriceStruct>(getLineComparator()) : lines;
	}

	public Iterator<ItemUOMPriceTypePriceStruct> getLineIndexIteratorForDistribution(String sPriceTypeName) {
		// Always highest weight first, even when the action targets the lowest priced item.
		return getLineIndicesForDistribution(sPriceTypeName).iterator();
	}

	public double getTotalQuantity() {
		return dTotalQuantity;
	}

	public void setTotalQuantity(double dTotalQuantity) {
		this.dTotalQuantity = dTotalQuantity;
	}

	/**
	 * The quantity still free on this action's lines of the price type.
	 */
	public double getTotalRemainingQuantity(YPMRuleEngineState state, String sPriceTypeName) {
		double total = 0d;
		for (ItemUOMPriceTypePriceStruct line : getLineIndices(sPriceTypeName))
			total += getRemaingQuantity(state, line.getLineIndex(), sPriceTypeName);
		return total;
	}

	/**
	 * Adds to the quantity this action takes from the line for the price type.
	 */
	public void setLinePriceTypeConsumedQuantityForThisAction(YPMRuleEngineState state, String sLineIndex,
			String sPriceTypeName, double dQuantity) {
		HashMap<String, Double> map = m_consumedQuantityMap.get(sLineIndex);
		if (map == null) {
			map = new HashMap<String, Double>();
			m_consumedQuantityMap.put(sLineIndex, map);
		}
		Double old = map.get(ptKey(sPriceTypeName));
		// Quantities add up: calls with 2 and then 3 for the same line and price type leave 5.
		map.put(ptKey(sPriceTypeName), Double.valueOf((old == null ? 0d : old.doubleValue()) + dQuantity));
	}

	public Map<String, HashMap<String, Double>> getConsumedQuantityMapForThisAction() {
		return m_consumedQuantityMap;
	}

	/**
	 * Units taken over all lines; a line consumed for several price types counts its largest
	 * quantity once.
	 */
	public double getTotalConsumedQtyForThisAction() {
		double total = 0d;
		for (HashMap<String, Double> map : m_consumedQuantityMap.values()) {
			double lineQty = 0d;
			for (Double qty : map.values())
				lineQty = Math.max(lineQty, qty.doubleValue());
			total += lineQty;
		}
		return total;
	}

	public double getTotalWeight(YPMRuleEngineState state, String sPriceTypeName) {
		return sumExtendedWeight(getLineIndices(sPriceTypeName));
	}

	/**
	 * When every line weighs zero, each distribution line counts as one, so an amount is spread
	 * evenly.
	 */
	public double getTotalWeightForDistribution(YPMRuleEngineState state, String sPriceTypeName) {
		TreeSet<ItemUOMPriceTypePriceStruct> lines = getLineIndicesForDistribution(sPriceTypeName);
		// The zero test uses the weight of all lines over every price type. Three zero-weight
		// lines give a total of 3, so each gets a third.
		return areAllLinesZero() ? lines.size() : sumExtendedWeight(lines);
	}

	private static double sumExtendedWeight(Set<ItemUOMPriceTypePriceStruct> lines) {
		double total = 0d;
		for (ItemUOMPriceTypePriceStruct line : lines)
			total += line.getExtendedWeight().doubleValue();
		return total;
	}

	public boolean areAllLinesZero() {
		// Compared with a tolerance, so a tiny rounding residue still counts as zero.
		return YFCDoubleUtils.equals(m_totalLineWeight, 0d);
	}

	/**
	 * The first line, in the order lines are used (highest unit weight first, lowest first when
	 * targeting the lowest priced item), that still has quantity for the price type; null when
	 * there is none.
	 */
	public Integer getHighestOrLowestLineUnitPrice(YPMRuleEngineState state, String sPriceTypeName) {
		for (Iterator<ItemUOMPriceTypePriceStruct> it = getLineIndexIterator(state, sPriceTypeName); it.hasNext();) {
			String sLineIndex = it.next().getLineIndex();
			// Lines whose remaining quantity is zero, within tolerance, are skipped.
			if (YFCDoubleUtils.greaterThan(getRemaingQuantity(state, sLineIndex, sPriceTypeName), 0d))
				return Integer.valueOf(sLineIndex);
		}
		return null;
	}

	public ItemQtyShipDistStruct getItemQtyShipDistStruct() {
		return m_itemQtyShipDistStruct;
	}

	public void setItemQtyShipDistStruct(ItemQtyShipDistStruct itemQtyShipDistStruct) {
		m_itemQtyShipDistStruct = itemQtyShipDistStruct;
	}

	/**
	 * From now on lines of equal unit weight are ordered by quantity, largest first.
	 */
	public void setShouldSortByQuanity(YPMRuleEngineState state) {
		m_sortByQuantity = true;
		for (Map.Entry<String, TreeSet<ItemUOMPriceTypePriceStruct>> entry : m_lineIndices.entrySet()) {
			// Each set is rebuilt because a TreeSet keeps the order it was built with. The new
			// comparator includes quantity.
			TreeSet<ItemUOMPriceTypePriceStruct> lines = new TreeSet<ItemUOMPriceTypePriceStruct>(getLineComparator());
			lines.addAll(entry.getValue());
			entry.setValue(lines);
		}
	}

	/**
	 * For TARGET_MINIMUM_UNIT_PRICE actions, lines priced below the qualifier amount are not
	 * adjusted; other actions have no unit price filter.
	 */
	public IUnitPriceFilter getUnitPriceFilter(YPMRuleEngineState state, String sPriceTypeName) {
		// Null when there is no qualifier amount or its type is not TARGET_MINIMUM_UNIT_PRICE.
		if (ruleAction == null || ruleAction.getQualifier_Amount() == null || !YFCCommon.equals(
				YPMConstants.YPM_ACTION_QUALIFY_AMOUNT_TYPE_TARGET_MINIMUM_UNIT_PRICE, ruleAction.getQualifier_Amount_Type()))
			return null;
		final double minimum = ruleAction.getQualifier_Amount().doubleValue();
		return new IUnitPriceFilter() {
			public boolean canApply(double unitPrice) {
				// A unit price equal to the minimum still qualifies.
				return YFCDoubleUtils.greaterThanEqualTo(unitPrice, minimum);
			}
		};
	}

	/**
	 * A count form for callers with a plain number. An action that has no rule action yet still
	 * keeps the count.
	 */
	public void setTimesToApply(double times) {
		setTimesToApply(Double.valueOf(times));
		// Without a rule action the count is stored directly as well.
		if (getRuleAction() == null)
			m_timesToApply = Double.valueOf(times);
	}

	/** Makes the child action of one line for executePerLine. */
	protected interface LineActionFactory {
		BasePricingAction newLineAction(int lineIndex, double timesToApply, String sPriceTypeName);
	}

	/**
	 * Runs one child action per line, for each target price type, while the times to apply last.
	 * The lines are used in order and share the action's times to apply, quantity and discount
	 * filters, so the limits span all the lines.
	 */
	protected void executePerLine(YPMRuleEngineState state, LineActionFactory factory) {
		double totalAdj = 0d;
		for (String sPriceTypeName : getTargetPriceTypeNames(state)) {
			// Each price type starts with its own times to apply.
			double timesLeft = getTimesToApply(sPriceTypeName);
			// Stops once the times are used up or the lines run out.
			for (Iterator<ItemUOMPriceTypePriceStruct> it = getLineIndexIterator(state, sPriceTypeName); it.hasNext()
					&& YFCDoubleUtils.greaterThan(timesLeft, 0d);) {
				String sLineIndex = it.next().getLineIndex();
				// Line indices must be numeric strings; parseInt throws otherwise.
				BasePricingAction discount = factory.newLineAction(Integer.parseInt(sLineIndex), timesLeft, sPriceTypeName);
				addChildAction(discount);
				discount.setQualiferLinesInfo(getQualiferLinesInfo());
				discount.setAddToExistingAdjustmentEntry(addToExistingAdjustmentEntry());
				discount.setIsPartOfMultiLineAction(true);
				discount.setQuantityRemainingMap(getQuantityRemainingMap());
				discount.perform(state);
				totalAdj += discount.getAdjustmentToApply();
				// The next line is offered only what is left. With 5 times, if the first line
				// adjusts 3, the second is offered 2.
				timesLeft -= discount.getAdjustedQuantity();
				if (YFCDoubleUtils.greaterThan(discount.getAdjustedQuantity(), 0d))
					setLinePriceTypeConsumedQuantityForThisAction(state, sLineIndex, sPriceTypeName, discount.getAdjustedQuantity());
			}
		}
		// The adjusted quantity is units over all lines, per getTotalConsumedQtyForThisAction, not
		// the sum over price types.
		setAdjustedQuantity(getTotalConsumedQtyForThisAction());
		setAdjustmentToApply(totalAdj);
	}

	/**
	 * The copy gets its own line sets and consumed quantities; a shared distribution set stays
	 * shared.
	 */
	@Override
	public Object clone() {
		MultiLineBasePricingAction action = (MultiLineBasePricingAction) super.clone();
		// The copy's sets are rebuilt with a comparator reflecting the current sort-by-quantity
		// flag.
		action.m_lineIndices = new HashMap<String, TreeSet<ItemUOMPriceTypePriceStruct>>();
		for (Map.Entry<String, TreeSet<ItemUOMPriceTypePriceStruct>> entry : m_lineIndices.entrySet()) {
			TreeSet<ItemUOMPriceTypePriceStruct> lines = new TreeSet<ItemUOMPriceTypePriceStruct>(getLineComparator());
			lines.addAll(entry.getValue());
			action.m_lineIndices.put(entry.getKey(), lines);
		}
		action.m_allLineIndices = new TreeSet<String>(m_allLineIndices);
		// The copy starts with nothing consumed; consumption is not carried over.
		action.m_consumedQuantityMap = new HashMap<String, HashMap<String, Double>>();
		return action;
	}
}
