// Stand-in for the server's YCPBestMatch: ranks candidates by how specific their matching values are.
package com.pelmevel.ycp.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class YCPBestMatch {

	private YCPMatchEvaluatorImpl evaluator = new YCPMatchEvaluatorImpl();

	public void setMatchEvaluator(YCPMatchEvaluatorImpl evaluator) {
		this.evaluator = evaluator;
	}

	/**
	 * Drops each candidate whose value of some criterion's attribute is not among its possible
	 * values, and sorts the others, stably, by the position of their values in the possible values
	 * (a lower position is a better match), criteria with a lower priority number deciding first.
	 */
	public <T> List<T> getSortedListForBestMatchCriteria(List<T> candidates, List<YCPBestMatchCriteria> criteria) {
		List<YCPBestMatchCriteria> ordered = new ArrayList<>(criteria);
		ordered.sort(Comparator.comparingInt(YCPBestMatchCriteria::getAttributePriority));
		Map<T, int[]> ranks = new IdentityHashMap<>();
		List<T> out = new ArrayList<>();
		for (T candidate : candidates) {
			int[] rank = new int[ordered.size()];
			for (int i = 0; rank != null && i < rank.length; i++) {
				YCPBestMatchCriteria c = ordered.get(i);
				rank[i] = c.getPossibleValues().indexOf(evaluator.getValue(candidate, c.getAttributeName()));
				if (rank[i] < 0) {
					rank = null;
				}
			}
			if (rank != null) {
				ranks.put(candidate, rank);
				out.add(candidate);
			}
		}
		out.sort((a, b) -> Arrays.compare(ranks.get(a), ranks.get(b)));
		return out;
	}
}
