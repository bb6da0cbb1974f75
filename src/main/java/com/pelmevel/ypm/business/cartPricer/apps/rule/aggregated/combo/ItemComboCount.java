package com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts how many whole times a promotion's criteria are met by the items, each unit used once.
 * <ul>
 * <li>ALL_ITEMS: the largest count k for which every criteria can take k times its quantity at
 * once (searched by halving below the upper bound); units are handed out criteria by criteria,
 * the criteria with the fewest matching units first, and within a criteria from the items that
 * meet the fewest other criteria first (then the largest quantity first).</li>
 * <li>ANY_ITEM: every whole occurrence of any criteria counts; the criteria take their
 * occurrences in the same order.</li>
 * </ul>
 * Without mix-n-match one occurrence of a criteria is taken from a single item, so an item only
 * gives whole multiples of the criteria quantity.
 */
public class ItemComboCount {

	/**
	 * This is a tolerance for division rounding. 0.3 / 0.1 is slightly under 3, and with EPS it
	 * still counts as 3 whole occurrences.
	 */
	private static final double EPS = 1e-9;

	public ComboCountSolution solve(PromotionRule rule, List<ItemBean> beans) {
		final List<RuleCriteria> criteria = rule.getCriteria();
		final int n = criteria.size();
		final double[] qty = new double[n];
		final List<List<ItemBean>> matching = new ArrayList<List<ItemBean>>(n);
		// Beans are counted per instance. The count of criteria each bean meets orders the
		// matching lists.
		final Map<ItemBean, Integer> criteriaPerBean = new IdentityHashMap<ItemBean, Integer>();
		final double[] matchingQty = new double[n];
		for (int i = 0; i < n; i++) {
			// A quantity of 0 or less is treated as 1, which also keeps the divisions below from
			// dividing by zero.
			qty[i] = rule.getQuantity(i) > 0d ? rule.getQuantity(i) : 1d;
			List<ItemBean> list = new ArrayList<ItemBean>();
			for (ItemBean bean : beans) {
				if (criteria.get(i).isMetBy(bean.getProperties())) {
					list.add(bean);
					matchingQty[i] += bean.getQty();
					Integer c = criteriaPerBean.get(bean);
					criteriaPerBean.put(bean, Integer.valueOf(c == null ? 1 : c.intValue() + 1));
				}
			}
			matching.add(list);
		}
		// items meeting fewer criteria are used first, then larger quantities
		Comparator<ItemBean> beanOrder = new Comparator<ItemBean>() {
			public int compare(ItemBean a, ItemBean b) {
				// Every bean in a matching list was counted above, so get never returns null here.
				int rc = criteriaPerBean.get(a).compareTo(criteriaPerBean.get(b));
				return rc != 0 ? rc : Double.compare(b.getQty(), a.getQty());
			}
		};
		for (List<ItemBean> list : matching)
			Collections.sort(list, beanOrder);
		List<Integer> order = new ArrayList<Integer>(n);
		for (int i = 0; i < n; i++)
			order.add(Integer.valueOf(i));
		Collections.sort(order, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				// Criteria with the least matching quantity are served first. The sort is stable,
				// so ties keep the order in which criteria were added.
				return Double.compare(matchingQty[a.intValue()], matchingQty[b.intValue()]);
			}
		});

		double count = 0d;
		Map<ItemBean, double[]> allocation = null;
		if (n > 0 && rule.getOperator() == ITEM_OPERATOR.ALL_ITEMS) {
			// The upper bound is the fewest occurrences any criteria could get on its own. For
			// example, quantities 2 and 3 with one item of 7 give 3 and 2, so the bound is 2. A
			// criteria no item meets makes it 0.
			long upper = Long.MAX_VALUE;
			for (int i = 0; i < n; i++)
				upper = Math.min(upper, occurrences(matching.get(i), null, qty[i], rule.isMixNMatch()));
			long lo = 0;
			while (lo < upper) {
				// Rounding mid up guarantees that lo = mid always moves forward, so the loop ends.
				long mid = lo + (upper - lo + 1) / 2;
				if (allocate(matching, order, qty, rule.isMixNMatch(), beans, mid) != null)
					lo = mid;
				else
					upper = mid - 1;
			}
			if (lo > 0) {
				// Allocation is redone for lo because the search's last attempt may have been a
				// larger k that failed.
				allocation = allocate(matching, order, qty, rule.isMixNMatch(), beans, lo);
				count = lo;
			}
		} else if (n > 0) {
			// With k = -1, each criteria in turn takes as many whole occurrences as the remaining
			// units allow.
			allocation = allocate(matching, order, qty, rule.isMixNMatch(), beans, -1);
			for (int i = 0; i < n; i++) {
				double taken = 0d;
				for (double[] a : allocation.values())
					taken += a[i];
				// Each criteria adds its whole occurrences, so 4 units taken for a quantity of 2
				// add 2 to the count.
				count += Math.floor(taken / qty[i] + EPS);
			}
		}
		return buildSolution(rule, beans, matching, qty, allocation, count);
	}

	/**
	 * Whole occurrences of a criteria the items still have (remaining null: their full quantity).
	 */
	private static long occurrences(List<ItemBean> items, Map<ItemBean, Double> remaining, double q, boolean mixNMatch) {
		double total = 0d;
		long whole = 0;
		for (ItemBean bean : items) {
			double avail = remaining == null ? bean.getQty() : remaining.get(bean).doubleValue();
			total += avail;
			whole += (long) Math.floor(avail / q + EPS);
		}
		// With mix-n-match, units from different items pool. Two items of 1.5 at quantity 2 give 1
		// occurrence pooled but 0 separately.
		return mixNMatch ? (long) Math.floor(total / q + EPS) : whole;
	}

	/**
	 * Hands units to the criteria in the given order: k occurrences each (k &lt; 0: as many as
	 * possible). Returns item -> quantity per criteria, or null when some criteria cannot get k.
	 */
	private static Map<ItemBean, double[]> allocate(List<List<ItemBean>> matching, List<Integer> order, double[] qty,
			boolean mixNMatch, List<ItemBean> beans, long k) {
		int n = qty.length;
		Map<ItemBean, Double> remaining = new IdentityHashMap<ItemBean, Double>();
		Map<ItemBean, double[]> allocation = new IdentityHashMap<ItemBean, double[]>();
		for (ItemBean bean : beans) {
			remaining.put(bean, Double.valueOf(bean.getQty()));
			allocation.put(bean, new double[n]);
		}
		for (Integer idx : order) {
			int i = idx.intValue();
			double need = (k < 0 ? occurrences(matching.get(i), remaining, qty[i], mixNMatch) : k) * qty[i];
			for (ItemBean bean : matching.get(i)) {
				if (need <= EPS)
					break;
				double avail = remaining.get(bean).doubleValue();
				// Without mix-n-match, a bean gives only whole multiples of the quantity, capped
				// by what is still needed. For example, 5 units at quantity 2 with 6 needed give
				// 4.
				double take = mixNMatch ? Math.min(avail, need)
						: qty[i] * Math.min(Math.floor(avail / qty[i] + EPS), Math.floor(need / qty[i] + EPS));
				if (take <= 0d)
					continue;
				remaining.put(bean, Double.valueOf(avail - take));
				allocation.get(bean)[i] += take;
				need -= take;
			}
			// A shortfall fails only a fixed k. In the open-ended mode a criteria simply keeps
			// what it could take.
			if (need > EPS && k >= 0)
				return null;
		}
		return allocation;
	}

	private static ComboCountSolution buildSolution(PromotionRule rule, List<ItemBean> beans, List<List<ItemBean>> matching,
			double[] qty, Map<ItemBean, double[]> allocation, double count) {
		ComboCountSolution solution = new ComboCountSolution();
		solution.setCombinationCount(count);
		List<RuleCriteria> criteria = rule.getCriteria();
		// The first criteria that matches a bean, in the order added, holds its leftover, so
		// unused units are shown once.
		Map<ItemBean, ItemBeanState> leftoverHolder = new IdentityHashMap<ItemBean, ItemBeanState>();
		Map<ItemBean, Double> used = new HashMap<ItemBean, Double>();
		for (int i = 0; i < criteria.size(); i++) {
			RuleCriteriaState state = new RuleCriteriaState(qty[i], rule.keepFullCriteriaInfo()
					? new ArrayList<ItemPropertyGroup>(criteria.get(i).getGroups()) : new ArrayList<ItemPropertyGroup>());
			for (ItemBean bean : beans) {
				if (!matching.get(i).contains(bean))
					continue;
				ItemBeanState beanState = state.addItem(bean);
				// With no allocation, such as a count of 0 under ALL_ITEMS or no criteria, every
				// matching item shows 0 taken.
				double taken = allocation == null ? 0d : allocation.get(bean)[i];
				beanState.allocate(taken);
				Double u = used.get(bean);
				used.put(bean, Double.valueOf((u == null ? 0d : u.doubleValue()) + taken));
				if (!leftoverHolder.containsKey(bean))
					leftoverHolder.put(bean, beanState);
			}
			solution.getCriteriaList().add(state);
		}
		for (Map.Entry<ItemBean, ItemBeanState> entry : leftoverHolder.entrySet()) {
			// A bean's leftover is what all criteria together did not take. For example, 7 units
			// with 4 and 2 taken leave 1.
			double leftover = entry.getKey().getQty() - used.get(entry.getKey()).doubleValue();
			if (leftover > EPS)
				entry.getValue().addLeftover(leftover);
		}
		return solution;
	}
}
