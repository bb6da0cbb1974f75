package com.pelmevel.ypm.customdb;

import com.pelmevel.shared.dbi.YPM_Coupon_Code_Batch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Batch of generated coupon codes. Its anchors are the positions of the code format whose
 * characters are taken only from the listed indexes of their character set; they are stored in
 * BaseValues as "position:index,index;position:index" (setBaseValues) and read back from it.
 */
public class YPM_Coupon_Code_BatchImpl extends YPM_Coupon_Code_Batch {

	/** Character set indexes by anchor position; null until set or read from BaseValues. */
	private Map<Integer, List<Integer>> anchors = null;

	/**
	 * BaseValues is parsed only on first use. Later changes to the attribute are not read again.
	 */
	private Map<Integer, List<Integer>> anchors() {
		if (anchors == null) {
			anchors = new LinkedHashMap<Integer, List<Integer>>();
			String baseValues = (String) getAttrForXMLName("BaseValues");
			if (!isVoid(baseValues)) {
				for (String anchor : baseValues.split(";")) {
					// Each entry must hold a ':'. The limit of 2 keeps any later ':' inside the
					// index text.
					String[] parts = anchor.split(":", 2);
					List<Integer> indexes = new ArrayList<Integer>();
					for (String index : parts[1].split(",")) {
						// Empty parts are skipped, so "3:" reads back as anchor 3 with no indexes,
						// which is what setBaseValues writes for an empty list. "2:0,5;7:3" gives
						// {2=[0,5], 7=[3]}.
						if (index.length() > 0) {
							indexes.add(Integer.valueOf(index));
						}
					}
					anchors.put(Integer.valueOf(parts[0]), indexes);
				}
			}
		}
		return anchors;
	}

	@Override
	public List<Integer> getAnchorIndexes() {
		// A new list of the positions, in the order they were set or stored.
		return new ArrayList<Integer>(anchors().keySet());
	}

	@Override
	public void setAnchorIndexes(List<Integer> anchorIndexes) {
		// Replaces every anchor and its indexes. BaseValues changes only when setBaseValues runs.
		anchors = new LinkedHashMap<Integer, List<Integer>>();
		for (Integer index : anchorIndexes) {
			anchors.put(index, new ArrayList<Integer>());
		}
	}

	@Override
	public void addAnchor(Integer index, Integer charsetIndex) {
		// Adding to a position that is not an anchor makes it one.
		anchors().computeIfAbsent(index, k -> new ArrayList<Integer>()).add(charsetIndex);
	}

	@Override
	public boolean containsAnchor(Integer index) {
		return anchors().containsKey(index);
	}

	@Override
	public List<Integer> getCharsetIndexList(Integer index) {
		// null for a position that is not an anchor.
		return anchors().get(index);
	}

	@Override
	public void setBaseValues() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Integer, List<Integer>> anchor : anchors().entrySet()) {
			// The reverse of anchors(): {2=[0,5], 7=[3]} is written as "2:0,5;7:3", in the map's
			// order.
			sb.append(sb.length() == 0 ? "" : ";").append(anchor.getKey()).append(':');
			for (int i = 0; i < anchor.getValue().size(); i++) {
				sb.append(i == 0 ? "" : ",").append(anchor.getValue().get(i));
			}
		}
		setAttrForXMLName("BaseValues", sb.toString());
	}
}
