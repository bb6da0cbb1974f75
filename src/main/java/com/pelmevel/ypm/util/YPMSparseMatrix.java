package com.pelmevel.ypm.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A sparse matrix: only the cells that were set are stored. Each cell is kept in a row map and in a
 * column map, so both a row and a column are read without a scan. Rows and columns keep their
 * insertion order.
 *
 * @param <C> column index
 * @param <R> row index
 * @param <V> cell value
 */
public class YPMSparseMatrix<C, R, V> {

	/**
	 * Every cell here is also in columns; both maps must change together or rows and columns
	 * disagree.
	 */
	private final Map<R, Map<C, V>> rows = new LinkedHashMap<R, Map<C, V>>();

	private final Map<C, Map<R, V>> columns = new LinkedHashMap<C, Map<R, V>>();

	/**
	 * Null for a missing row, a missing cell or a stored null value; these cannot be told apart.
	 */
	public V getCell(R row, C column) {
		Map<C, V> rowMap = rows.get(row);
		return rowMap == null ? null : rowMap.get(column);
	}

	/**
	 * Overwrites an existing cell in both maps. A null value is stored, not removed, so the row
	 * and column stay.
	 */
	public void setCell(R row, C column, V value) {
		rows.computeIfAbsent(row, r -> new LinkedHashMap<C, V>()).put(column, value);
		columns.computeIfAbsent(column, c -> new LinkedHashMap<R, V>()).put(row, value);
	}

	/**
	 * Removes the cell; a row or column left empty is removed too.
	 */
	public V removeCell(R row, C column) {
		Map<C, V> rowMap = rows.get(row);
		if (rowMap == null) {
			return null;
		}
		// The value returned comes from the row map; the column map holds the same one, set
		// together in setCell.
		V value = rowMap.remove(column);
		if (rowMap.isEmpty()) {
			rows.remove(row);
		}
		Map<R, V> colMap = columns.get(column);
		if (colMap != null) {
			colMap.remove(row);
			if (colMap.isEmpty()) {
				columns.remove(column);
			}
		}
		return value;
	}

	/**
	 * The cells of the row by column, or null when the row has none.
	 */
	public Map<C, V> getRow(R row) {
		// This is the live inner map: changing it does not touch the column map.
		return rows.get(row);
	}

	/**
	 * The cells of the column by row, or null when the column has none.
	 */
	public Map<R, V> getColumn(C column) {
		return columns.get(column);
	}

	/**
	 * A live view in insertion order; removing through it leaves the row's cells in the column
	 * map.
	 */
	public Set<R> getRowIndices() {
		return rows.keySet();
	}
}
