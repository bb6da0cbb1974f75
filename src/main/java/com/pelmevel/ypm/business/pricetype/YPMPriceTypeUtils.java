/*
 * Resolves and totals price weights held in the rule engine state for a line path. getWeight
 * returns either the default unitPrice/extendedPrice property or a named price type's unit or
 * extended weight. When none exists yet, it builds one from a default or as zero and stores it
 * back in the state. createPriceTypeLineStruct then gathers the stored weights for a chosen set of
 * price type names, with null meaning the default price, into a PriceTypeLineStruct and sums a
 * line total. getPriceType looks up a price type record through the factory cache.
 */
package com.pelmevel.ypm.business.pricetype;

import com.comergent.api.appservices.rulesEngine.IStateEntry;
import com.pelmevel.shared.dbi.YPM_Price_Type;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.YPMFactory;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class YPMPriceTypeUtils {
    private static final YFCLogCategory logger = YFCLogCategory
		    .instance(YPMPriceTypeUtils.class);

    /**
     * Unit-weight form of getWeight, passing extended as false; getExtendedWeight below passes
     * true.
     */
    public static RuleEngineDoubleProperty getUnitWeight(
					    YPMRuleEngineState state, String path, String sLineIndex,
					    String sPriceTypeName,
					    ItemUOMPriceTypePriceStruct defaultValue) {
		return getWeight(state, path, sLineIndex, sPriceTypeName, false,
				defaultValue);
    }

    public static RuleEngineDoubleProperty getExtendedWeight(
					    YPMRuleEngineState state, String path, String sLineIndex,
					    String sPriceTypeName,
					    ItemUOMPriceTypePriceStruct defaultValue) {
		return getWeight(state, path, sLineIndex, sPriceTypeName, true,
				defaultValue);
    }

    /**
     * Returns the extended weight when extended is true and the unit weight otherwise. A null
     * sPriceTypeName selects the line's default price, kept under the state keys extendedPrice and
     * unitPrice; any other name goes through the path's price-type map. When nothing exists yet,
     * the result is built from defaultValue if given, else as zero, and is stored in the state
     * before being returned.
     */
    public static RuleEngineDoubleProperty getWeight(YPMRuleEngineState state,
					    String path, String sLineIndex, String sPriceTypeName,
					    boolean extended, ItemUOMPriceTypePriceStruct defaultValue) {
		RuleEngineDoubleProperty ret = null;

		if (null == sPriceTypeName) {

		    // the default price
		    IStateEntry entry = state.getStateEntry(path, extended ? "extendedPrice"
				    : "unitPrice");
		    if (null == entry) {
				// nothing is here yet, lets add a property
				if (defaultValue != null) {
				    ret = extended ? defaultValue.getExtendedWeight()
						    .getBaseCopy() : defaultValue.getUnitWeight()
						    .getBaseCopy();
				    ret.setValue(extended ? defaultValue.getExtendedWeight()
						    .getValue() : defaultValue.getUnitWeight().getValue());

				} else {
				    // With no default, the property starts at 0 and takes the priceable's total
				    // precision and rounding for extendedPrice, or its unit precision and rounding
				    // for unitPrice.
				    ret = new RuleEngineDoubleProperty(extended ? "extendedPrice"
						    : "unitPrice", Double.valueOf(0), extended ? state
						    .getPriceable().getPrecision_For_Total() : state
						    .getPriceable().getPrecision_For_Unit(), extended ? state
						    .getPriceable().getRounding_For_Total() : state
						    .getPriceable().getRounding_For_Unit());

				}

				// push that back in there
				state.add(path, ret);
		    } else {
				ret = (RuleEngineDoubleProperty) entry.getProperty();
		    }
		} else {
		    // Either the struct or its requested weight may be missing, and both cases fall
		    // through to the creation below.
		    ItemUOMPriceTypePriceStruct ptpStruct = state.getUnitWeight(path,
				    sPriceTypeName);
		    if (ptpStruct != null)
				ret = extended ? ptpStruct.getExtendedWeight() : ptpStruct
						.getUnitWeight();

		    if (null == ret) {
				// Both weights are created even though only one is returned, because the stored
				// struct holds a unit and an extended weight; ret fills the slot that was asked
				// for and othWeight the other.
				RuleEngineDoubleProperty othWeight;
				// OK, we need to create the price type now
				// also create the extended price type
				if (defaultValue != null) {
				    ret = extended ? defaultValue.getExtendedWeight()
						    .getBaseCopy() : defaultValue.getUnitWeight()
						    .getBaseCopy();
				    ret.setValue(extended ? defaultValue.getExtendedWeight()
						    .getValue() : defaultValue.getUnitWeight().getValue());

				    othWeight = extended ? defaultValue.getUnitWeight()
						    .getBaseCopy() : defaultValue.getExtendedWeight()
						    .getBaseCopy();
				    othWeight.setValue(extended ? defaultValue.getUnitWeight()
						    .getValue() : defaultValue.getExtendedWeight()
						    .getValue());
					
				    // push that back in there
				    state.getPriceTypesToUnitWeight(path).put(
						    sPriceTypeName,
						    new ItemUOMPriceTypePriceStruct(defaultValue
								    .getItemUOMStruct(), extended ? othWeight
								    : ret, extended ? ret : othWeight, defaultValue
								    .isPriceLocked(), defaultValue.getQuantity(),
								    defaultValue.getLineIndex(), sPriceTypeName,
								    defaultValue.isForInfoOnly()));
				} else {
				    ret = extended ? new RuleEngineDoubleProperty(path
						    + "\u241f" + sPriceTypeName
						    + "\u241f" + "EXT", Double.valueOf(0), state
						    .getPriceable().getPrecision_For_Total(), state
						    .getPriceable().getRounding_For_Total())
						    : new RuleEngineDoubleProperty(path
								    + "\u241f" + sPriceTypeName, Double
								    .valueOf(0), state.getPriceable()
								    .getPrecision_For_Unit(), state.getPriceable()
								    .getRounding_For_Unit());

				    othWeight = extended ? new RuleEngineDoubleProperty(path
						    + "\u241f" + sPriceTypeName, Double
						    .valueOf(0), state.getPriceable()
						    .getPrecision_For_Unit(), state.getPriceable()
						    .getRounding_For_Unit())
						    : new RuleEngineDoubleProperty(path
								    + "\u241f" + sPriceTypeName
								    + "\u241f" + "EXT", Double
								    .valueOf(0), state.getPriceable()
								    .getPrecision_For_Total(), state.getPriceable()
								    .getRounding_For_Total());

				    // Quantity and item UOM are read from the line's state entries with no null
				    // check, so both entries must already exist at path for this branch. The new
				    // struct is not price-locked and takes sLineIndex as its line index.
				    RuleEngineDoubleProperty stateQty = (RuleEngineDoubleProperty) state
						    .getStateEntry(path, "quantity").getProperty();
				    ItemUOMStruct item = (ItemUOMStruct) state.getStateEntry(
						    path, "itemUOM").getProperty().getValue();

				    // push that back in there
				    state.getPriceTypesToUnitWeight(path).put(
						    sPriceTypeName,
						    new ItemUOMPriceTypePriceStruct(item,
								    extended ? othWeight : ret, extended ? ret
										    : othWeight, false, stateQty.doubleValue(),
								    sLineIndex, sPriceTypeName));
				}
		    }
		}

		return ret;
    }

    /**
     * Passes a null quantity, so the total uses the stored extended weights instead of recomputing
     * them.
     */
    public static PriceTypeLineStruct createPriceTypeLineStruct(
					    YPMRuleEngineState state, String sPath, String lineId,
					    ItemUOMStruct sku, Set<String> priceTypeTargets) {
		return createPriceTypeLineStruct(state, sPath, lineId, sku,
				priceTypeTargets, null);
    }

    /**
     * Builds a new map sized to the target set and fills it with the path's stored price types
     * whose names are targets; targets absent from the state are skipped. The total adds unit ×
     * quantityToUse per type when a quantity is given, else the stored extended weight: unit 2.5
     * with quantityToUse 4 adds 10.0, whatever the stored extended value is.
     */
    public static PriceTypeLineStruct createPriceTypeLineStruct(
					    YPMRuleEngineState state, String sPath, String lineId,
					    ItemUOMStruct sku, Set<String> priceTypeTargets,
					    Double quantityToUse) {
		PriceTypeLineStruct ret = new PriceTypeLineStruct();

		Map<String, ItemUOMPriceTypePriceStruct> statePTUWMap = state
				.getPriceTypesToUnitWeight(sPath);
		ret.setPriceTypeToUnitWeight(new HashMap<String, ItemUOMPriceTypePriceStruct>(
				priceTypeTargets.size()));

		for (Map.Entry<String, ItemUOMPriceTypePriceStruct> entry : statePTUWMap
				.entrySet()) {
		    if (priceTypeTargets.contains(entry.getKey())) {
				ret.getPriceTypeToUnitWeight().put(entry.getKey(), entry.getValue());
				if (quantityToUse != null)
				    ret.addToTotalLineWeight(entry.getValue().getUnitWeight()
						    .doubleValue()
						    * quantityToUse);
				else
				    ret.addToTotalLineWeight(entry.getValue().getExtendedWeight()
						    .doubleValue());
		    }
		}

		// A null target stands for the default price, which is not in the price-type map. It is
		// assembled from the unitPrice, quantity, extendedPrice and isPriceLocked state entries
		// and stored under the null key, which HashMap accepts.
		if (priceTypeTargets.contains(null)) {
		    // the default price
		    RuleEngineDoubleProperty dUnitPrice = state.getRuleEngineDoubleProperty(
				    sPath, "unitPrice");

		    if (quantityToUse == null)
		    	quantityToUse = state.getRuleEngineDoubleProperty(sPath, "quantity")
					    .doubleValue();

		    // The extended value is recomputed as quantity × unit price on the base copy rather
		    // than read from state: unit 3.0 with quantity 2 gives 6.0.
		    RuleEngineDoubleProperty dExtPrice = state.getRuleEngineDoubleProperty(
				    sPath, "extendedPrice").getBaseCopy();
		    dExtPrice.zero().add(
		    		Double.valueOf(quantityToUse.doubleValue() * dUnitPrice.doubleValue()));
		    // Locked only when the entry exists, has a property and its value equals "Y"; a
		    // missing entry or any other value means unlocked.
		    IStateEntry priceLockEntry = state.getStateEntry(sPath, "isPriceLocked");
		    boolean isPriceLocked = (priceLockEntry != null
							    && priceLockEntry.getProperty() != null && "Y"
							    .equals(priceLockEntry.getProperty().getValue()));
		    ret.getPriceTypeToUnitWeight().put(
				    null,
				    new ItemUOMPriceTypePriceStruct(sku, dUnitPrice, dExtPrice,
						    isPriceLocked, quantityToUse.doubleValue(), lineId,
						    YPMConstants.YPM_DEFAULT_PRICE));

		    ret.addToTotalLineWeight(dExtPrice.doubleValue());
		}

		return ret;
    }
    
    /**
     * Resolves the price type from the factory's cache for this context, scoped by the priceable's
     * pricing organization code.
     */
    public static YPM_Price_Type getPriceType(YFSContext oCtx, String sPriceTypeKey, IYPMPriceableEntity priceable, String sPriceTypeName) {
		return YPMFactory.getInstance().getCache(oCtx).getPriceType(oCtx
		 		,sPriceTypeKey
		 		,priceable.getPricingOrgCode()
		 		,sPriceTypeName
		 		);
	}    

    /**
     * Result of createPriceTypeLineStruct: each price type name maps to its weight struct, with
     * null for the default price, alongside the running sum of the weights added for them. The map
     * stays null until it is set.
     */
    public static class PriceTypeLineStruct {
		HashMap<String, ItemUOMPriceTypePriceStruct> priceTypeToUnitWeight = null;
		double dTotalLineWeight = 0d;

		public HashMap<String, ItemUOMPriceTypePriceStruct> getPriceTypeToUnitWeight() {
		    return priceTypeToUnitWeight;
		}

		public void setPriceTypeToUnitWeight(
					    HashMap<String, ItemUOMPriceTypePriceStruct> priceTypeToUnitWeight) {
		    this.priceTypeToUnitWeight = priceTypeToUnitWeight;
		}

		public double getTotalLineWeight() {
		    return dTotalLineWeight;
		}

		public void setTotalLineWeight(double dTotalLineWeight) {
		    this.dTotalLineWeight = dTotalLineWeight;
		}

		public void addToTotalLineWeight(double dWeightToAdd) {
		    dTotalLineWeight += dWeightToAdd;
		}
    }
}
