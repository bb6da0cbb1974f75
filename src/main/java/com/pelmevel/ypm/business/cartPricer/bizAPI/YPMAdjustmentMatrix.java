package com.pelmevel.ypm.business.cartPricer.bizAPI;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.priced.YPMAdjustment;
import com.pelmevel.shared.ypm.priced.YPMAdjustmentOrderLineInfo;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntityLine;
import com.pelmevel.ypm.business.price.item.priced.YPMAdjustmentImpl;
import com.pelmevel.ypm.util.YPMSparseMatrix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The adjustments of a pricing run. Row = rule action, column = path ("cart" or the bare line
 * index), cell = price type name to {@link CellValue}. A null price type is the default price type
 * (YPM_DEFAULT_PRICE). Entries added with no exclusivity state (manual adjustments) are FINAL.
 * <p>
 * Chosen here: a list filtered by lineLevel keeps item rule adjustments for true, the other rules
 * for false and all for null; a list with an exclusivity state keeps only the cells in that state.
 * The summary holds one adjustment per action: the sum of its cells of each price type, FINAL only
 * when every cell is.
 */
public class YPMAdjustmentMatrix extends
		YPMSparseMatrix<String, YPM_Pricing_Rule_Action, HashMap<String, YPMAdjustmentMatrix.CellValue>> {

	private final YFSContext oCtx;

	private final IYPMPriceableEntity priceable;

	private boolean zeroAdjustmentsAllowed = false;

	/**
	 * Kept in step with the rows by refreshSummary after every change made through this class.
	 * Action order is the order in which summaries were first put.
	 */
	private final Map<YPM_Pricing_Rule_Action, Map<String, CellValue>> summary = new LinkedHashMap<YPM_Pricing_Rule_Action, Map<String, CellValue>>();

	public YPMAdjustmentMatrix(YFSContext oCtx, IYPMPriceableEntity priceable) {
		this.oCtx = oCtx;
		this.priceable = priceable;
	}

	/**
	 * One adjustment of an action at a path for a price type. Beside the adjustment it keeps the
	 * amounts first recorded (before any capping), the prorated amounts, the free gift award
	 * quantity and the qualifier lines.
	 */
	public class CellValue extends YPMAdjustmentImpl implements YPMAdjustmentOrderLineInfo {

		private final String path;
		private Double adjustmentAppliedOrig;
		private Double adjustmentPerUnitOrig;
		private Double proratedAdjustment;
		private Double proratedQuantity;
		private Double awardQuantity;
		private Map<String, Double> qualifierLines;

		/**
		 * The line is found from the path. "cart" or an index matching no line gives no line.
		 */
		CellValue(String path, YPM_Pricing_Rule_Action action, String priceTypeName) {
			super(YPMAdjustmentMatrix.this.oCtx, YPMAdjustmentMatrix.this.priceable, YPMAdjustmentMatrix.this.getLine(path),
					priceTypeName);
			this.path = path;
			setPricing_Rule_Action(action);
		}

		public String getPath() {
			return path;
		}

		/**
		 * For a cart adjustment: the adjustments the same action made on the lines for the same
		 * price type.
		 */
		public List<YPMAdjustmentOrderLineInfo> getAdjustmentOrderLineInfoList() {
			List<YPMAdjustmentOrderLineInfo> ret = new ArrayList<YPMAdjustmentOrderLineInfo>();
			Map<String, HashMap<String, CellValue>> row = getRow(getPricing_Rule_Action());
			// Only a cart cell has line infos. A line cell, or an action with no row, gives an
			// empty list.
			if (!"cart".equals(path) || row == null) {
				return ret;
			}
			for (Map.Entry<String, HashMap<String, CellValue>> entry : row.entrySet()) {
				// The row's own cart cell is skipped, as are line cells with no entry for this
				// price type.
				CellValue cell = "cart".equals(entry.getKey()) ? null : entry.getValue().get(getPriceTypeName());
				if (cell != null) {
					ret.add(cell);
				}
			}
			return ret;
		}

		public Double getAdjustment_Applied_orig() { return adjustmentAppliedOrig; }
		public Double getAdjustment_Per_Unit_orig() { return adjustmentPerUnitOrig; }
		public Double getProrated_Adjustment() { return proratedAdjustment; }
		public void setProrated_Adjustment(Double d) { proratedAdjustment = d; }
		public Double getProrated_Quantity() { return proratedQuantity; }
		public void setProrated_Quantity(Double d) { proratedQuantity = d; }
		public void setAward_Quantity(Double d) { awardQuantity = d; }
		public Map<String, Double> getQualifierLines() { return qualifierLines; }

		/**
		 * No state (a manual adjustment) is FINAL.
		 */
		public void setExclusivityEvaluationState(String s) {
			super.setExclusivityEvaluationState(s == null ? "FINAL" : s);
		}

		public String toString() {
			YPM_Pricing_Rule rule = getPricing_Rule();
			return path + "::" + getPriceTypeName() + "::" + (rule == null ? "" : rule.getPricing_Rule_Name()) + "::"
					+ getPricing_Rule_Action().getPricing_Rule_Action_Key() + "::" + getAdjustment_Applied() + "::"
					+ getAdjustment_Quantity() + "::" + getExclusivityEvaluationState();
		}
	}

	private IYPMPriceableEntityLine getLine(String path) {
		// The path must equal Integer.toString of the line index, so "01" matches no line. The
		// first matching line wins.
		if (path == null || "cart".equals(path) || priceable == null || priceable.getPricingLineList() == null) {
			return null;
		}
		for (IYPMPriceableEntityLine line : priceable.getPricingLineList()) {
			if (path.equals(Integer.toString(line.getLineIndex()))) {
				return line;
			}
		}
		return null;
	}

	private static double nz(Double d) {
		return d == null ? 0d : d.doubleValue();
	}

	/**
	 * Every cell key goes through this, so null and YPM_DEFAULT_PRICE name the same entry.
	 */
	private static String pt(String sPriceTypeName) {
		return sPriceTypeName == null ? YPMConstants.YPM_DEFAULT_PRICE : sPriceTypeName;
	}

	public void setZeroAdjustmentsAllowed(boolean allowed) {
		zeroAdjustmentsAllowed = allowed;
	}

	public CellValue getCellValue(YPM_Pricing_Rule_Action action, String path, String sPriceTypeName) {
		HashMap<String, CellValue> cell = getCell(action, path);
		return cell == null ? null : cell.get(pt(sPriceTypeName));
	}

	/**
	 * The variant for manual rule suggestions; the maximum amounts are not kept (nothing reads them).
	 */
	public void addAdjustmentEntry(String path, Double dAdjustmentPerUnit, Double dAdjustmentPerLine,
			Double dAdjustmentAvailable, AdjustedQuantity adjustmentApplied, Double dMaxAdjustmentPerUnit,
			Double dMaxAdjustmentAvailable, YPM_Pricing_Rule_Action action, String exclusivityState,
			Map<String, Double> qualifierLines, String sPriceTypeName) {
		// Passes checkNonZeroAdj false, so a zero manual adjustment is always stored.
		addAdjustmentEntry(path, dAdjustmentPerUnit, dAdjustmentPerLine, dAdjustmentAvailable, adjustmentApplied, action,
				exclusivityState, qualifierLines, sPriceTypeName, false);
	}

	public void addAdjustmentEntry(String path, Double dAdjustmentPerUnit, Double dAdjustmentPerLine,
			Double dAdjustmentAvailable, AdjustedQuantity adjustmentApplied, YPM_Pricing_Rule_Action action,
			String exclusivityState, Map<String, Double> qualifierLines, String sPriceTypeName, boolean checkNonZeroAdj) {
		double applied = adjustmentApplied == null ? 0d : adjustmentApplied.getAdjustment();
		// A null adjustmentApplied counts as 0 here. It is dropped only when the caller asks for
		// the check and zeros are not allowed.
		if (checkNonZeroAdj && !zeroAdjustmentsAllowed && applied == 0d) {
			return;
		}
		HashMap<String, CellValue> cell = getCell(action, path);
		if (cell == null) {
			cell = new HashMap<String, CellValue>();
			setCell(action, path, cell);
		}
		// This replaces any earlier entry of the same price type in the cell. The original amounts
		// are taken from this call.
		CellValue value = new CellValue(path, action, pt(sPriceTypeName));
		value.setAdjustment_Per_Unit(dAdjustmentPerUnit);
		value.adjustmentPerUnitOrig = dAdjustmentPerUnit;
		value.setAdjustment_Per_Line(dAdjustmentPerLine);
		value.setAdjustment_Available(dAdjustmentAvailable);
		value.setAdjustment_Applied(applied);
		value.adjustmentAppliedOrig = applied;
		value.setAdjustment_Quantity(adjustmentApplied == null ? 0d : adjustmentApplied.getAdjustedQuantity());
		value.qualifierLines = qualifierLines;
		// Goes through the override, so a null state is stored as FINAL.
		value.setExclusivityEvaluationState(exclusivityState);
		cell.put(pt(sPriceTypeName), value);
		refreshSummary(action);
	}

	/**
	 * Replaces the amounts of an existing entry; the original amounts are kept.
	 */
	public void updateAdjustmentEntry(String path, Double dAdjustmentPerUnit, Double dAdjustmentPerLine,
			Double dAdjustmentApplied, YPM_Pricing_Rule_Action action, String sPriceTypeName) {
		// Nothing happens when there is no entry. Quantity, available amount and original amounts
		// stay as they were.
		CellValue value = getCellValue(action, path, sPriceTypeName);
		if (value != null) {
			value.setAdjustment_Per_Unit(dAdjustmentPerUnit);
			value.setAdjustment_Per_Line(dAdjustmentPerLine);
			value.setAdjustment_Applied(dAdjustmentApplied);
			refreshSummary(action);
		}
	}

	/**
	 * Only the action is used; the whole row is summed again.
	 */
	public void updateSummary(YPM_Pricing_Rule_Action action, String path, CellValue value, String sPriceTypeName) {
		refreshSummary(action);
	}

	public void removeCellValue(YPM_Pricing_Rule_Action action, String path, String sPriceTypeName) {
		HashMap<String, CellValue> cell = getCell(action, path);
		if (cell != null) {
			cell.remove(pt(sPriceTypeName));
			if (cell.isEmpty()) {
				// An emptied cell is removed so rows and columns list no action without
				// adjustments. The super call avoids a second refresh through the override below.
				super.removeCell(action, path);
			}
			refreshSummary(action);
		}
	}

	public HashMap<String, CellValue> removeCell(YPM_Pricing_Rule_Action action, String path) {
		HashMap<String, CellValue> ret = super.removeCell(action, path);
		refreshSummary(action);
		return ret;
	}

	private void refreshSummary(YPM_Pricing_Rule_Action action) {
		Map<String, HashMap<String, CellValue>> row = getRow(action);
		// With no row left, the action leaves the summary.
		if (row == null) {
			summary.remove(action);
			return;
		}
		Map<String, CellValue> byPriceType = new LinkedHashMap<String, CellValue>();
		for (HashMap<String, CellValue> cell : row.values()) {
			for (CellValue value : cell.values()) {
				String pt = value.getPriceTypeName();
				CellValue sum = byPriceType.get(pt);
				if (sum == null) {
					// Summary cells have the path "cart" and so no line.
					sum = new CellValue("cart", action, pt);
					sum.setAdjustment_Applied(0d);
					sum.setAdjustment_Quantity(0d);
					byPriceType.put(pt, sum);
				}
				// a cart entry distributed to the lines is counted once, from the cart entry
				boolean cartCell = "cart".equals(value.path);
				// Example: a cart entry of 10 spread as 4 and 6 on two lines sums to 10 from the
				// cart cell, not 20. Line cells count only when the action has no cart cell of
				// that price type.
				if (cartCell || getCellValue(action, "cart", pt) == null) {
					sum.setAdjustment_Applied(sum.getAdjustment_Applied() + nz(value.getAdjustment_Applied()));
					sum.setAdjustment_Quantity(sum.getAdjustment_Quantity() + nz(value.getAdjustment_Quantity()));
				}
				// Available amount, award quantity and status message come only from the cart
				// cell; without one they stay unset.
				if (cartCell) {
					sum.setAdjustment_Available(value.getAdjustment_Available());
					sum.awardQuantity = value.awardQuantity;
					sum.setStatus_Msg_Code(value.getStatus_Msg_Code());
				}
				// Any non-FINAL cell gives its state to the summary. With several such states, the
				// last one visited wins.
				if (!"FINAL".equals(value.getExclusivityEvaluationState())) {
					sum.setExclusivityEvaluationState(value.getExclusivityEvaluationState());
				}
			}
		}
		summary.put(action, byPriceType);
	}

	/**
	 * Cells may have been changed in place since they were added, so every row is summed again.
	 */
	public List<YPMAdjustment> getAdjustmentSummary() {
		for (YPM_Pricing_Rule_Action action : new ArrayList<YPM_Pricing_Rule_Action>(getRowIndices())) {
			refreshSummary(action);
		}
		List<YPMAdjustment> ret = new ArrayList<YPMAdjustment>();
		for (Map<String, CellValue> byPriceType : summary.values()) {
			ret.addAll(byPriceType.values());
		}
		return ret;
	}

	public List<YPMAdjustment> getAdjustmentList(String path, String sRuleCategory, Boolean lineLevel,
			boolean priceTypeSpecific, String sPriceTypeName) {
		return getAdjustmentList(path, sRuleCategory, lineLevel, null, priceTypeSpecific, sPriceTypeName);
	}

	/**
	 * The adjustments at the path, filtered by rule category, line level (item rule or not),
	 * exclusivity state and price type; a null filter keeps all.
	 */
	public List<YPMAdjustment> getAdjustmentList(String path, String sRuleCategory, Boolean lineLevel,
			String exclusivityState, boolean priceTypeSpecific, String sPriceTypeName) {
		List<YPMAdjustment> ret = new ArrayList<YPMAdjustment>();
		// A path with no adjustments gives an empty list.
		Map<YPM_Pricing_Rule_Action, HashMap<String, CellValue>> column = getColumn(path);
		if (column == null) {
			return ret;
		}
		for (Map.Entry<YPM_Pricing_Rule_Action, HashMap<String, CellValue>> entry : column.entrySet()) {
			YPM_Pricing_Rule rule = entry.getKey().getPricingRule();
			// A category or line level filter also drops actions that have no rule.
			if (sRuleCategory != null && (rule == null || !sRuleCategory.equals(rule.getRule_Category()))) {
				continue;
			}
			if (lineLevel != null && (rule == null || rule.isItemRule() != lineLevel.booleanValue())) {
				continue;
			}
			for (CellValue value : entry.getValue().values()) {
				// With priceTypeSpecific false, every price type is kept whatever sPriceTypeName
				// is.
				if (priceTypeSpecific && !pt(sPriceTypeName).equals(value.getPriceTypeName())) {
					continue;
				}
				if (exclusivityState != null && !exclusivityState.equals(value.getExclusivityEvaluationState())) {
					continue;
				}
				ret.add(value);
			}
		}
		return ret;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (YPM_Pricing_Rule_Action action : getRowIndices()) {
			for (HashMap<String, CellValue> cell : getRow(action).values()) {
				for (CellValue value : cell.values()) {
					sb.append(value).append('\n');
				}
			}
		}
		return sb.toString();
	}
}
