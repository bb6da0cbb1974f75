/*
 * Selects the non-global manual item actions, then totals, per item/UOM, the quantity on lines
 * that carry any manual adjustment and stores the map on the cart as productManualItemQtyMap.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action;

import com.comergent.api.appservices.rulesEngine.RuleEngineProperty;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ManuallyAdjustedQtySummationAction extends BasePricingAction {

    @SuppressWarnings("unchecked")
    @Override
    public void execute(YPMRuleEngineState rstate) {

	rstate.getExclusivityProcessor().selectNonGlobalManualItemActions();
	Map<ItemUOMStruct, List<String>> itemLineIndexMap =
	    (Map<ItemUOMStruct, List<String>>) getString(rstate, "cart", "itemLineIndexMap").getProperty().getValue();
	Map<ItemUOMStruct, Double> itemManualQtyMap = new HashMap<ItemUOMStruct, Double>();

	Iterator<Map.Entry<ItemUOMStruct, List<String>>> iter = itemLineIndexMap.entrySet().iterator();
	while (iter.hasNext()) {
	    Map.Entry<ItemUOMStruct, List<String>> anEntry = iter.next();
	    ItemUOMStruct skuStruct = anEntry.getKey();
	    List<String> lineIndexList = anEntry.getValue();
	    double manuallyAdjustedLineQty = 0D;
	    Iterator<String> iiter = lineIndexList.iterator();
	    while (iiter.hasNext()) {
		String sLineIndex = iiter.next();
		String path = new StringBuffer("line[").append(sLineIndex).append("]").toString();
		// Lines without a manual adjustment add nothing, so an item with no such lines still gets
		// an entry of 0.
		if (rstate.hasAnyManualAdjustment(sLineIndex)) {
		    manuallyAdjustedLineQty +=
			getRuleEngineDoubleProperty(rstate, path, "quantity").doubleValue();
		}
	    }
	    itemManualQtyMap.put(skuStruct, new Double(manuallyAdjustedLineQty));
	}
	// The map is replaced on each run, since it is rebuilt from scratch rather than updated.
	rstate.add("cart", new RuleEngineProperty("productManualItemQtyMap", itemManualQtyMap, -1));
    }

}
