package com.pelmevel.ypm.business.cartPricer.apps.action.priceType;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.ypm.business.cartPricer.api.IDiscountAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.api.IQuantityAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

import java.util.Collections;
import java.util.Set;

/**
 * A line action that works on one price type of its line (null for the default price): its
 * adjustment entries and exclusivity states are kept for that price type only.
 */
public abstract class BasePriceTypePricingAction extends BasePricingAction {

	/**
	 * Null stands for the default price.
	 */
	protected String priceTypeName;

	public BasePriceTypePricingAction(int nLineIndex, YPM_Pricing_Rule_Action action, String sPriceTypeName) {
		super(nLineIndex, action);
		priceTypeName = sPriceTypeName;
	}

	public BasePriceTypePricingAction(int nLineIndex, YPM_Pricing_Rule_Action action,
			IQuantityAdjustmentFilter oQuantityFilter, IDiscountAdjustmentFilter oDiscountFilter, String sPriceTypeName) {
		super(nLineIndex, action, oQuantityFilter, oDiscountFilter);
		priceTypeName = sPriceTypeName;
	}

	public String getPriceTypeName() {
		return priceTypeName;
	}

	@Override
	protected Set<String> getTargetPriceTypeNames(YPMRuleEngineState state) {
		// Only this action's own price type is targeted. The set holds null for the default price.
		return Collections.singleton(priceTypeName);
	}
}
