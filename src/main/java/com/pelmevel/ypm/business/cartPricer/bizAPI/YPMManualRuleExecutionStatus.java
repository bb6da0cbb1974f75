package com.pelmevel.ypm.business.cartPricer.bizAPI;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.priced.YPMPricedManualRuleAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMManualRuleHeaderAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMManualRuleLineAdjustment;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.ypm.business.price.order.priced.YPMPricedManualRuleAdjustmentImpl;
import com.pelmevel.ypm.util.YPMSparseMatrix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Sparse matrix keyed by rule (row) and path (column). Each cell maps a price type name to a list
 * of adjustment statuses.
 */
public class YPMManualRuleExecutionStatus extends
		YPMSparseMatrix<String, YPM_Pricing_Rule, HashMap<String, List<YPMManualRuleExecutionStatus.CellValue>>> {
	
	private static final YFCLogCategory _cat = YFCLogCategory
	.instance(YPMManualRuleExecutionStatus.class);
	
	/**
	 * One passed manual adjustment for a rule at one path. The index gives its sequence among the
	 * passed adjustments.
	 */
	public class CellValue extends YPMPricedManualRuleAdjustmentImpl implements
			Comparable<CellValue> {
		
		private String path = "";

		private int index = -1;

		private boolean isValid = true;
		
		private String priceTypeName = null;

		public int getIndex() {
			return index;
		}

		public boolean isValid() {
			return isValid;
		}

		public void setValid(boolean isValid) {
			this.isValid = isValid;
		}

		public String getPath() {
			return path;
		}
		
		public String getPriceTypeName(){
			return priceTypeName;
		}

		public CellValue() {
		}

		public CellValue(int index, YPMManualRuleHeaderAdjustment adj,
				String path) {
			super(adj);
			this.path = path;
			this.index = index;
		}

		public CellValue(int index, YPMManualRuleLineAdjustment adj,
				String path, String sPriceTypeName) {
			super(adj);
			this.path = path;
			this.index = index;
			this.priceTypeName = sPriceTypeName;
		}
		
		public boolean isAtHeaderLevel() {
			// Only the path "cart" counts as header level; any line path is not.
			return YFCObject.equals(getPath(), "cart") ? true
					: false;
		}

		// Overriding toString method to give more meaningful output in
		// verbose logs
		public String toString() {
			StringBuffer sbuf = new StringBuffer().append(this.index).append("::")
					.append(this.getPricing_Rule_Key()).append("::");
			sbuf.append(this.getPricing_Rule_Name()).append("::").append(
					getAdjustment()).append("::").append(
					getStatus_Msg_Code()).append("::").append(isValid());
			return sbuf.toString();
		}

		// Overiding compareTo to help in sorting the list of CellValue values
		// corresponding to particular priceType and path for sequence accoring
		// to index
		public int compareTo(CellValue o) {
			// Index subtraction for ordering; it assumes the indexes are small enough that the
			// difference does not overflow.
			return (this.getIndex() - o.getIndex());
		}
	}

	// Add the manual rule execution status for the header adjustment along with
	// the path
	public void addPassedManualRuleAdjustment(String path,
			YPMManualRuleHeaderAdjustment manualAdj,
			YPM_Pricing_Rule manualRule, int index, String statusCode,
			Map<String, Object> statusMap, boolean isValid) {
		CellValue ruleStatus = null;
		// Creates the cell lazily, so a rule and path pair gets a map only when an adjustment is
		// first passed for it.
		HashMap<String, List<CellValue>> ruleAdjMap = super
				.getCell(manualRule, path);
		if (ruleAdjMap == null) {
			ruleAdjMap = new HashMap<String, List<CellValue>>();
			setCell(manualRule, path, ruleAdjMap);
		}

		List<CellValue> ruleAdjList = null;
		// Header adjustments are always filed under YPM_DEFAULT_PRICE, which the header branch of
		// addManualRuleExecutionStatus relies on.
		ruleAdjList = ruleAdjMap.get(YPMConstants.YPM_DEFAULT_PRICE);
		if (null == ruleAdjList) {
			ruleAdjList = new ArrayList<CellValue>();
			// Here also YPM_DEFAULT_PRICE is used as price type as manual price
			// header adjustment is not price type specific.
			ruleAdjMap.put(YPMConstants.YPM_DEFAULT_PRICE, ruleAdjList);
		}
		ruleStatus = new CellValue(index, manualAdj, path);
		ruleStatus.setValid(isValid);
		// Duplicate calls append further entries rather than replacing earlier ones; order of
		// insertion is kept in the list.
		ruleAdjList.add(ruleStatus);
		// Setting the passed status code and attributes for manual rule
		ruleStatus.setStatus_Msg_Code(statusCode);
		ruleStatus.setStatus_Attributes(statusMap);
	}

	// Add the manual rule execution status for the line adjustment along with
	// the path

	public void addPassedManualRuleAdjustment(String path,
			String sPriceTypeName, YPMManualRuleLineAdjustment manualAdj,
			YPM_Pricing_Rule manualRule, int index, String statusCode,
			Map<String, Object> statusMap, boolean isValid) {
		CellValue ruleStatus = null;
		HashMap<String, List<CellValue>> ruleAdjMap = super
				.getCell(manualRule, path);
		if (ruleAdjMap == null) {
			ruleAdjMap = new HashMap<String, List<CellValue>>();
			setCell(manualRule, path, ruleAdjMap);
		}
		List<CellValue> ruleAdjList = null;
		// Line adjustments are kept apart by price type, so one rule at one path can hold several
		// lists.
		ruleAdjList = ruleAdjMap.get(sPriceTypeName);
		if (null == ruleAdjList) {
			ruleAdjList = new ArrayList<CellValue>();
			ruleAdjMap.put(sPriceTypeName, ruleAdjList);
		}
		ruleStatus = new CellValue(index, manualAdj,path, sPriceTypeName);
		ruleStatus.setValid(isValid);
		ruleAdjList.add(ruleStatus);
		// Setting the passed status code and attributes for manual rule
		ruleStatus.setStatus_Msg_Code(statusCode);
		ruleStatus.setStatus_Attributes(statusMap);
	}

	// Setting the status code without path

	public void addManualRuleExecutionStatus(YPM_Pricing_Rule manualRule,
			String statusCode, Map<String, Object> statusMap, boolean isValid) {
		if (_cat.isVerboseEnabled()) {
			_cat.verbose("addManualRuleExecutionStatus no path for status: " + statusCode);
		}
		
		CellValue ruleStatus = null;
		HashMap<String, List<CellValue>> manualAdjMap = null;
		
		Map<String, HashMap<String, List<CellValue>>> row = super.getRow(manualRule);
		// No row means no adjustment was ever passed for this rule, so there is nothing to mark.
		if(row == null){
			if (_cat.isVerboseEnabled()) {
				_cat.verbose("No manual adjustment passed for: " + manualRule);
			}
			return;
		}
		
		List<CellValue> manualAdjList = null;
	
		if (manualRule.isItemRule()) {
			Collection<HashMap<String, List<CellValue>>> values = row.values();
			if (values == null || values.isEmpty()) {
				if (_cat.isVerboseEnabled()) {
					_cat.verbose("No manual adjustment passed for: " + manualRule);
				}
				return;
			}
			
			for (Map<String, List<CellValue>> map : values) {
				Collection<List<CellValue>> adjustmentSet = map.values();
				for (List<CellValue> lst : adjustmentSet) {
					manualAdjList = lst;
					if (manualAdjList == null)
						continue;
					for (Object ruleStatusObj : manualAdjList) {
						ruleStatus = (CellValue) ruleStatusObj;
						if(!ruleStatus.isValid()){
							continue;
						}
						ruleStatus.setStatus_Attributes(statusMap);
						ruleStatus.setStatus_Msg_Code(statusCode);
						ruleStatus.setValid(isValid);
						if (_cat.isVerboseEnabled()) {
							_cat.verbose("Updated value for ManualRuleExecutionStatus: " + ruleStatus);
						}
					}
				}
	
			}
		} else {
			manualAdjMap = row.get("cart");
			if (null == manualAdjMap || manualAdjMap.isEmpty()) {
				if (_cat.isVerboseEnabled()) {
					_cat.verbose("No manual adjustment passed for: " + manualRule);
				}
				return;
			}
			
			// for manual rule at header, only YPM_DEFAULT price type should be available
			manualAdjList = manualAdjMap.get(YPMConstants.YPM_DEFAULT_PRICE);
			if(manualAdjList==null)
				return;
			
			for (Object ruleStatusObj : manualAdjList) {
				ruleStatus = (CellValue) ruleStatusObj;
				
				if(!ruleStatus.isValid()){
					continue;
				}
				ruleStatus.setStatus_Attributes(statusMap);
				ruleStatus.setStatus_Msg_Code(statusCode);
				ruleStatus.setValid(isValid);

				if (_cat.isVerboseEnabled()) {
					_cat.verbose("Updated value for ManualRuleExecutionStatus: " + ruleStatus);
				}
			}
		}//end of else
	}// end of addManualRuleExecutionStatus(rule,statusCode)

	// Setting the status code with path
	public void addManualRuleExecutionStatus(String path,
			YPM_Pricing_Rule manualRule, String statusCode,
			Map<String, Object> statusMap, boolean isValid) {
		
		if (_cat.isVerboseEnabled()) {
			_cat.verbose("addManualRuleExecutionStatus with path for status: "+ statusCode+" and path: "+path);
		}
		
		CellValue ruleStatus = null;
		HashMap<String, List<CellValue>> manualAdjMap = super
				.getCell(manualRule, path);

		if (manualAdjMap == null || manualAdjMap.isEmpty()) {
			if (_cat.isVerboseEnabled()) {
				_cat.verbose("No manual adjustment passed for: " + path+"::"+manualRule );
			}
			return;
		}

		List<CellValue> manualAdjList = null;
		Collection<List<CellValue>> adjustmentSet = manualAdjMap.values();
		for (List<CellValue> lst : adjustmentSet) {
			manualAdjList = lst;
			if (manualAdjList == null)
				continue;
			for (Object ruleStatusObj : manualAdjList) {
				ruleStatus = (CellValue) ruleStatusObj;
				if(!ruleStatus.isValid()){
					continue;
				}
				ruleStatus.setStatus_Attributes(statusMap);
				ruleStatus.setStatus_Msg_Code(statusCode);
				ruleStatus.setValid(isValid);
				
				if (_cat.isVerboseEnabled()) {
					_cat.verbose("Updated value for ManualRuleExecutionStatus: " + ruleStatus);
				}
			}
		}
	}

	// Get the list of manual rule adjustments for corresponding row (rule) and
	// column(path)
	private List<YPMPricedManualRuleAdjustment> getManualRuleAdjustmentList(
			String path, YPM_Pricing_Rule rule, String sPriceTypeName) {
		List<YPMPricedManualRuleAdjustment> manualRuleAdjList = new ArrayList<YPMPricedManualRuleAdjustment>();
		Map<String, HashMap<String, List<CellValue>>> row = super.getRow(rule);
		if (row != null) {
			HashMap<String, List<CellValue>> map = row.get(path);
			if (map != null) {
				List<CellValue> values = map.get(sPriceTypeName);
				if (values != null) {
					manualRuleAdjList.addAll(values);
				}
			}
		}
		return manualRuleAdjList;
	}

	// Get the manual rule adjustment to be applied for particular rule while
	// calculating the rule adjustment
	public YPMPricedManualRuleAdjustment getManualRuleAdjustmentToApply(
			String path, YPM_Pricing_Rule rule, String sPriceTypeName) {
		List<YPMPricedManualRuleAdjustment> adjList = getManualRuleAdjustmentList(
				path, rule, sPriceTypeName);
		YPMPricedManualRuleAdjustment adjToApply = null;
		if (adjList != null) {
			CellValue manualRuleAdj = null;
			for (Iterator<YPMPricedManualRuleAdjustment> iter = adjList.iterator(); iter
					.hasNext();) {
				manualRuleAdj = (CellValue) iter.next();
				if (!manualRuleAdj.isValid()) {
					continue;
				}
				// Only the last valid entry is the matching adjustment, so an
				// earlier valid one is marked as not applied and invalid
				if (adjToApply != null) {
					// a later valid entry exists, so the earlier one is not the
					// matching adjustment for the rule.
					CellValue prevAdj = (CellValue) adjToApply;
					prevAdj
							.setStatus_Attributes((Map<String,Object>) null);
					prevAdj
							.setStatus_Msg_Code("YPM_RULE_NOT_APPLIED");
					prevAdj.setValid(false);
				}
				adjToApply = manualRuleAdj;
			}
		}
		return adjToApply;
	}

	// Method used to get the list of all manual rule execution status objects
	// for the header or the given line, sorted by index.
	// The match result can be same rule with different price type, resulting
	// in price type specific values for the same line at different paths
	public List<YPMPricedManualRuleAdjustment> getManualRuleExecutionStatusList(
			Integer nLineIndex, boolean priceTypeSpecific, String sPriceTypeName) {
		List<YPMPricedManualRuleAdjustment> ruleExcnStatusList = new ArrayList<YPMPricedManualRuleAdjustment>();
		List<CellValue> tempRuleExcnStatusList = new ArrayList();

		Map<YPM_Pricing_Rule, HashMap<String, List<CellValue>>> row = null;
		// A null line index selects the "cart" column; any other value builds a column key such as
		// "line[3]" for index 3.
		if (nLineIndex == null) {
			row = getColumn("cart");
		} else {
			row = getColumn((new StringBuffer("line[").append(nLineIndex).append(
					"]")).toString());
		}

		if (row != null) {
			int nCount = 0;
			for (HashMap<String, List<CellValue>> map : row.values()) {
				// When priceTypeSpecific is true, only lists for sPriceTypeName are gathered;
				// otherwise every price type is gathered. Entries are included whether valid or
				// not.
				if (priceTypeSpecific) {
					List<CellValue> list = map.get(sPriceTypeName);
					if (list != null && !list.isEmpty()) {
						tempRuleExcnStatusList.addAll(list);
						nCount++;
					}
				} else {
					for (List<CellValue> list : map.values()) {
						if (list != null && !list.isEmpty()) {
							tempRuleExcnStatusList.addAll(list);
							nCount++;
						}
					}
				}
			}
			// Sorting only when at least one cell value is present
			if (nCount > 0) {
				// Sorts by CellValue index so the output follows the order in which adjustments
				// were passed, no matter which rule or price type they sit under.
				Collections.sort(tempRuleExcnStatusList);
			}
			ruleExcnStatusList.addAll(tempRuleExcnStatusList);
		}
		return ruleExcnStatusList;
	}
}
