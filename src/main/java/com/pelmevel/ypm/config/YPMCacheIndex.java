package com.pelmevel.ypm.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The index of one cache and the evaluator of the queries YPMCacheExecutionManager builds.
 * <p>
 * Rows are indexed under 'key'='value' pairs. A segment "*" in an indexed value (segments are
 * separated by "->") matches any value in that segment of a query term. A query is terms combined
 * with '&amp;' (binds tighter) and '|', grouped by parentheses; quotes are ' or ". A missing operand
 * (as in "(|(term))") is skipped, and an empty group "()" stands for the open rows (those the cache
 * registered with addOpen). A query with no term at all matches every row. Answers are new
 * lists, in load order.
 */
class YPMCacheIndex<T> {

	private static final String ANY_SEGMENT = "*";

	private final Map<String, Map<String, Set<T>>> index = new HashMap<String, Map<String, Set<T>>>();

	private final Map<String, Map<String, Set<T>>> wildIndex = new HashMap<String, Map<String, Set<T>>>();

	private final Set<T> open = new LinkedHashSet<T>();

	private final List<T> rows = new ArrayList<T>();

	private final Map<T, Integer> order = new HashMap<T, Integer>();

	void addRow(T row) {
		if (!order.containsKey(row)) {
			order.put(row, rows.size());
			rows.add(row);
		}
	}

	void add(String key, String value, T row) {
		addRow(row);
		// Any value holding "*" goes to wildIndex. There it matches per segment: a segment "*"
		// matches anything, and any other segment only equals itself.
		Map<String, Map<String, Set<T>>> target = value.contains(ANY_SEGMENT) ? wildIndex : index;
		// Indexing the same key, value and row twice keeps one entry.
		target.computeIfAbsent(key, k -> new HashMap<String, Set<T>>()).computeIfAbsent(value, v -> new LinkedHashSet<T>()).add(row);
	}

	void addOpen(T row) {
		addRow(row);
		open.add(row);
	}

	int size() {
		return rows.size();
	}

	List<T> query(String query) {
		Parser parser = new Parser(query);
		Set<T> result = parser.parseOr();
		// The parser stops at the first character it cannot use, such as a stray ')', so leftover
		// text fails instead of being ignored.
		if (parser.pos < query.length()) {
			throw new IllegalArgumentException("Unexpected '" + query.charAt(parser.pos) + "' at " + parser.pos + " in cache query " + query);
		}
		// A null result means no term at all, so every row is returned.
		List<T> list = new ArrayList<T>(result == null ? rows : result);
		if (result != null) {
			// Each answer is a set built for this query, so it is sorted back into load order.
			// Every row has an order because add and addOpen go through addRow.
			list.sort((a, b) -> order.get(a) - order.get(b));
		}
		return list;
	}

	private Set<T> lookup(String key, String value) {
		Set<T> result = new LinkedHashSet<T>();
		Map<String, Set<T>> exact = index.get(key);
		if (exact != null && exact.containsKey(value)) {
			result.addAll(exact.get(value));
		}
		Map<String, Set<T>> wild = wildIndex.get(key);
		if (wild != null) {
			// The -1 limit keeps trailing empty segments. "E->*->*" matches "E->C1->Y" but not
			// "E->C1" or "E->C1->".
			String[] segments = value.split("->", -1);
			for (Map.Entry<String, Set<T>> entry : wild.entrySet()) {
				String[] pattern = entry.getKey().split("->", -1);
				boolean match = pattern.length == segments.length;
				for (int i = 0; match && i < pattern.length; i++) {
					match = ANY_SEGMENT.equals(pattern[i]) || pattern[i].equals(segments[i]);
				}
				if (match) {
					result.addAll(entry.getValue());
				}
			}
		}
		return result;
	}

	/** Recursive descent over the query; null stands for "no condition". */
	private class Parser {
		private final String s;
		private int pos = 0;

		Parser(String s) {
			this.s = s;
		}

		private char peek() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
				pos++;
			}
			// 0 at the end of the text matches no operator, so the loops end.
			return pos < s.length() ? s.charAt(pos) : 0;
		}

		/**
		 * parseOr is built on parseAnd, which is why '&' binds tighter than '|'.
		 */
		Set<T> parseOr() {
			Set<T> result = parseAnd();
			while (peek() == '|') {
				pos++;
				Set<T> right = parseAnd();
				// A missing operand never narrows or widens: "'k'='v'|" answers like "'k'='v'".
				if (result == null) {
					result = right;
				} else if (right != null) {
					result.addAll(right);
				}
			}
			return result;
		}

		private Set<T> parseAnd() {
			Set<T> result = parseTerm();
			while (peek() == '&') {
				pos++;
				Set<T> right = parseTerm();
				if (result == null) {
					result = right;
				} else if (right != null) {
					result.retainAll(right);
				}
			}
			return result;
		}

		private Set<T> parseTerm() {
			char c = peek();
			if (c == '(') {
				pos++;
				if (peek() == ')') {
					pos++;
					// A copy, so that a later retainAll or addAll leaves open untouched.
					return new LinkedHashSet<T>(open);
				}
				Set<T> result = parseOr();
				expect(')');
				return result;
			}
			if (c == '\'' || c == '"') {
				String key = quoted();
				expect('=');
				return lookup(key, quoted());
			}
			// A missing operand.
			return null;
		}

		private String quoted() {
			char quote = peek();
			// There is no escape. A value ends at the next copy of its opening quote, so a value
			// holding ' must be quoted with " and the other way round.
			int end = s.indexOf(quote, pos + 1);
			if (end < 0) {
				throw new IllegalArgumentException("Unclosed quote at " + pos + " in cache query " + s);
			}
			String value = s.substring(pos + 1, end);
			pos = end + 1;
			return value;
		}

		private void expect(char c) {
			if (peek() != c) {
				throw new IllegalArgumentException("Expected '" + c + "' at " + pos + " in cache query " + s);
			}
			pos++;
		}
	}
}
