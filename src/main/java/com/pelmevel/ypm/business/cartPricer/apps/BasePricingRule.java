/*
 * Base class for pricing rules run by the cart rule engine; evaluate() drives each rule through
 * validation, item filtering and action creation. isValidRule runs a fixed chain of checks:
 * status, redemption limits, dates, currency, shipping, assignments, payment type, then day and
 * time. Each failure records a status code on the engine state, and a rejected-rule entry when the
 * priceable asks for one. Filters then fill the trigger and target item sets, and a subclass's
 * getRuleActions builds the actions. Custom rules instead call the custom pricing rule user exit
 * and turn the adjustments it returns into executed actions. Coupon references are sorted, checked
 * against promotion usage records and handed out by getNextReferences; every read of engine state
 * goes through getString or getNumeric, which create a default entry when one is missing.
 */
package com.pelmevel.ypm.business.cartPricer.apps;

import com.comergent.api.appservices.rulesEngine.IAction;
import com.comergent.api.appservices.rulesEngine.IStateEntry;
import com.comergent.api.appservices.rulesEngine.Rule;
import com.comergent.api.appservices.rulesEngine.RuleEngineProperty;
import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_ActionBase;
import com.pelmevel.shared.dbclasses.YPM_Promotion_UsageDBHome;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Assignment;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Seller_Assignment;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Target_Item;
import com.pelmevel.shared.dbi.YPM_Promotion_Usage;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.YPMDynamicAttributeUtils;
import com.pelmevel.shared.ypm.pricing.RejectedPricingRule;
import com.pelmevel.shared.ypm.pricing.YPMPricingCouponLineReference;
import com.pelmevel.shared.ypm.pricing.YPMRejectionReason;
import com.pelmevel.shared.ypm.struct.ItemUOMPriceStruct;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.core.YFCIterable;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCConfigurator;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.japi.YFSUserExitException;
import com.pelmevel.ypm.business.cartPricer.api.IBasePricingRule;
import com.pelmevel.ypm.business.cartPricer.api.IDiscountAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.api.IFilter;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.api.TieredAmountActions;
import com.pelmevel.ypm.business.cartPricer.api.TieredQuantityActions;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.cartPricer.apps.action.DeferredAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.DoNothingAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.ItemSingleUnitFlatDiscountAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.MaxAbsoluteAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.apps.action.NthItemStruct;
import com.pelmevel.ypm.business.cartPricer.apps.action.ReferenceLimitFilter;
import com.pelmevel.ypm.business.cartPricer.apps.action.cart.CartFlatDiscountAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.MultiLineBasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated.AggregatedMultiLineItemSingleUnitFlatDiscountAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated.BundledActionSet;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated.DistributeAcrossCombinationActionSet;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated.FixedPriceBundledActionSet;
import com.pelmevel.ypm.business.cartPricer.apps.rule.RejectedPricingRuleImpl;
import com.pelmevel.ypm.business.cartPricer.apps.rule.YPMRejectionReasonImpl;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.CombinationCountUtil;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.ComboCountSolution;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.ItemProperty;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.ItemPropertyGroup;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.RuleCriteriaState;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.price.coupon.pricing.YPMCouponOverrides;
import com.pelmevel.ypm.business.price.item.priceable.YPMLowestPriceableItem;
import com.pelmevel.ypm.business.price.order.priced.YPMPricedCouponLineImpl;
import com.pelmevel.ypm.business.price.order.priced.YPMPricedOrderLineImpl;
import com.pelmevel.ypm.business.pricetype.ItemUOMPriceTypePriceStruct;
import com.pelmevel.ypm.business.pricetype.YPMPriceTypeUtils;
import com.pelmevel.ypm.japi.ue.YPMRunCustomPricingRuleUE;
import com.pelmevel.ypm.util.YPMFreeGiftUtils;
import com.pelmevel.ypm.util.YPMUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Document;

public abstract class BasePricingRule extends Rule implements IBasePricingRule, RejectedPricingRule
{
	/**
	 * Verbose messages are built only after isVerboseEnabled() is checked, so string concatenation
	 * costs nothing when logging is off.
	 */
	private static YFCLogCategory	_cat = YFCLogCategory
												.instance(BasePricingRule.class);
	/**
	 * Persisted rule definition that almost every check reads. It is null only when the
	 * action-list or no-argument constructor is used, and then isValidRule returns true without
	 * running any check.
	 */
	protected YPM_Pricing_Rule		m_dbRule				= null;
	/**
	 * Every action of the rule, in the order addAction appended it. Actions that target an item
	 * are also indexed in m_itemActions, and clearActions empties both collections together.
	 */
	protected ArrayList<IAction>	m_ruleAction			= new ArrayList<IAction>();
	/**
	 * Per-item view of the same action objects held in m_ruleAction. getEvaluatedRuleActions reads
	 * it for item-level lookups unless the actions have been bundled.
	 */
	protected Map<ItemUOMStruct, List<IAction>>	m_itemActions		= new HashMap<ItemUOMStruct, List<IAction>>();
	/**
	 * Trigger and target item sets. FilterProcessor.invoke fills them in place during
	 * executeFilters, and the tier-selection methods later narrow them with retainAll.
	 */
	protected Set<ItemUOMStruct>	m_triggerItems			= new HashSet<ItemUOMStruct>();
	protected Set<ItemUOMStruct>	m_targetItems			= new HashSet<ItemUOMStruct>();
	protected int					m_item					= 0;
	/**
	 * Default path for the one-argument getNumeric, so that overload reads properties under "cart"
	 * unless a subclass changes this.
	 */
	protected String				m_itemName				= "cart";
	protected YTimestamp			m_pricingdate			= null;
	/**
	 * When true, evaluate skips processCustomRule for a valid custom rule, so the user exit is not
	 * called and no actions are produced.
	 */
	protected boolean				skipCustomRuleExecution	= false;
	/**
	 * Set by initializeFlags when the rule defines trigger or target criteria. initializeFlags
	 * only ever sets them to true, so once set they stay set for the life of this object.
	 */
	protected boolean				b_triggerItemDefined	= false;
	protected boolean				b_targetItemDefined		= false;
	/**
	 * Once set by one of the bundle methods, getEvaluatedRuleActions returns the whole rule-level
	 * list for any item, and addAction stops wrapping new actions in DeferredAction.
	 */
	protected boolean				b_isBundleActionSet		= false;
	/**
	 * Fixed sentinel key. getEvaluatedRuleActions treats an item equal to it the same as a null
	 * item and returns the rule-level list.
	 */
	private final ItemUOMStruct		m_cartItemStruct		= new ItemUOMStruct("__CART123", "__CART123");

	/**
	 * Context given to the constructor. getDBContext returns it for promotion usage queries, while
	 * the user-exit and coupon-override paths use the rule's own DB context instead.
	 */
	private YFSContext				oCtx;
	/**
	 * Set by evaluate from the rule definition before the trigger and target check, so subclasses
	 * can read it during that check.
	 */
	protected boolean				isCustomRule			= false;


	/**
	 * Plain holder written through setAdjustmentAppliedForRule; nothing in this class reads it.
	 */
	private double adjustmentAppliedForRule = 0.0D;

	public double getAdjustmentAppliedForRule()
	{
		return adjustmentAppliedForRule;
	}


	public void setAdjustmentAppliedForRule(double adj)
	{
		adjustmentAppliedForRule = adj;
	}

	/**
	 * Both exclusivity fields are filled lazily by their getters from the rule definition, unless
	 * a setter has already assigned them.
	 */
	private String m_exclusivityId = null;
	private YPMExclusivityProcessor.ExclusivityType m_exclusivityType = null;


	/**
	 * Coupon override values. applyCouponOverrides uses them only for coupon rules, and only when
	 * at least one of the two is non-null.
	 */
	private Double overrideMaxAdjustment = null;

	public void setOverride_Max_Adjustment (Double overrideMaxAdjustment) {
		this.overrideMaxAdjustment = overrideMaxAdjustment;
	}

	public Double getOverride_Max_Adjustment() {
		return overrideMaxAdjustment;
	}


	private Double overrideAdjustment = null;

	public Double getOverride_Adjustment() {
		return  overrideAdjustment;
	}

	public void setOverride_Adjustment(Double overrideAdjustment) {
		this.overrideAdjustment = overrideAdjustment;
	}

	/**
	 * Reference map: price type name, rule criteria id, reference, remaining qty.
	 * When a rule action needs to apply a code within a given criteria,
	 * call getNextReferences() to retrieve the next code(s) with
	 * remaining quantity in the criteria.
	 *
	 */
	private HashMap<String,
	           Map<Integer,
	           Map<YPMPricingCouponLineReference, Integer>>> oReferencesToApply
	                        = new HashMap<String,
                               Map<Integer,
                               Map<YPMPricingCouponLineReference, Integer>>>(0);
	/**
	 * References in ReferenceCompare order. validateInOrderRefs may mark entries invalid, and
	 * resetReferencesToApply copies only the valid ones into the per-criteria maps.
	 */
	List<YPMPricingCouponLineReference> oFullReferenceList = new ArrayList<YPMPricingCouponLineReference>();

	/**
	 * Appends to the existing list rather than replacing it, so repeated calls accumulate
	 * references. An entry with neither an id nor a sequence is skipped; each kept entry is marked
	 * not applied, and the whole list is re-sorted by sequence, then id.
	 */
	public void setReferenceList(List<YPMPricingCouponLineReference> oRefList)
	{
		for(YPMPricingCouponLineReference referenceObj : oRefList)
		{
			if((YFCCommon.isVoid(referenceObj.getReference_Id())
				&& YFCCommon.isVoid(referenceObj.getReference_Sequence())))
			{
				continue;
			}
			oFullReferenceList.add(referenceObj);
			referenceObj.setReference_Applied("N");
		}
		if(!oFullReferenceList.isEmpty())
		{
			Collections.sort(oFullReferenceList,
							 new ReferenceCompare());
		}
	}

	/**
	 * Rebuilds the remaining-quantity map for one price type and criteria; a null info uses
	 * criteria id -1. Each valid reference gets the same quota: 1 for most rules, or the rule's
	 * target quantity for COMBINATION rules. intValue() truncates the quota, so a target quantity
	 * of 2.5 gives 2 units per reference. A LinkedHashMap keeps the sorted reference order, which
	 * decides which codes getNextReferences hands out first.
	 */
	public void resetReferencesToApply(String priceTypeName, QualifierLinesInfoStruct info)
	{
		int criteriaId = info==null ? -1 : info.getRuleCriteriaId();
		if(!oReferencesToApply.containsKey(priceTypeName))
		{
			oReferencesToApply.put(priceTypeName,
					new HashMap<Integer, Map<YPMPricingCouponLineReference, Integer>>());
		}

		Map<Integer, Map<YPMPricingCouponLineReference, Integer>> priceTypeRefMap
		                        = oReferencesToApply.get(priceTypeName);

		priceTypeRefMap.put(criteriaId,
				new LinkedHashMap<YPMPricingCouponLineReference, Integer>(oFullReferenceList.size()));

		Map<YPMPricingCouponLineReference, Integer> priceTypeCriteriaRefMap
                            = priceTypeRefMap.get(criteriaId);

		if(!oFullReferenceList.isEmpty())
		{
			Double targetQuantity = 1.0;
			if("COMBINATION"
				.equals(m_dbRule.getRule_Type()))
			{
				// When no criteria info is given, a criteria quantity of 1.0 is passed to the
				// target-quantity calculation.
				targetQuantity = QualifierLinesInfoStruct.
										getTargetQuantity(
												m_dbRule,
												info != null ? info.getRuleCriteriaQuantity() : 1.0);
			}
			for(YPMPricingCouponLineReference referenceObj : oFullReferenceList)
			{
				// References invalidated by validateInOrderRefs (used on another order, or over a
				// redemption limit) get no quota, so they are never handed out.
				if(referenceObj.getIsValid())
				{
					priceTypeCriteriaRefMap.put(
													 referenceObj,
													 targetQuantity.intValue());

				}
			}
		}
	}

	/**
	 * Same as the four-argument form with reset false, so quotas already consumed for this price
	 * type and criteria stay consumed.
	 */
	public List<YPMPricingCouponLineReference> getNextReferences(int quantity,
			String priceTypeName,
			QualifierLinesInfoStruct info)
	{
		return getNextReferences(quantity, priceTypeName, info, false);
	}

	/**
	 * Consumes up to quantity units from the remaining quotas in reference order and returns each
	 * reference it touched once. Example: quotas A=2 and B=2 with a request of 3 take all of A,
	 * which is removed, and 1 of B, leaving B=1, and return [A, B]. A later request of 2 returns
	 * only [B]. The list can be shorter than the quantity asked for once all quotas are used up.
	 */
	public List<YPMPricingCouponLineReference> getNextReferences(
			int quantity,
			String priceTypeName,
			QualifierLinesInfoStruct info,
			boolean reset)
	{
		int criteriaId = info==null ? -1 : info.getRuleCriteriaId();
		// Quotas are built lazily the first time a price type and criteria pair is asked for, and
		// rebuilt from scratch when reset is true.
		if(reset
		   || !oReferencesToApply.containsKey(priceTypeName)
		   || !oReferencesToApply.get(priceTypeName).containsKey(criteriaId))
		{
			resetReferencesToApply(priceTypeName, info);
		}
		List<YPMPricingCouponLineReference> refList = new ArrayList<YPMPricingCouponLineReference>(quantity);
		Iterator<Map.Entry<YPMPricingCouponLineReference, Integer>> it =
				oReferencesToApply.get(priceTypeName).get(criteriaId).entrySet().iterator();
		while(it.hasNext() && quantity>0)
		{
			Map.Entry<YPMPricingCouponLineReference, Integer> entry = it.next();
			int count = entry.getValue();
			int quantityToTake = Math.min(count, quantity);
			count -= quantityToTake;
			quantity -= quantityToTake;
			if(count>0)
			{
				entry.setValue(count);
			}
			else
			{
				// Exhausted references are removed so the next call starts at the first reference
				// that still has quota.
				it.remove();
			}

			refList.add(entry.getKey());
		}
		return refList;
	}

	public List<YPMPricingCouponLineReference> getReferenceList()
	{
		return oFullReferenceList;
	}

	/**
	 * Counts the references still flagged valid. getReferenceLimitFilter uses this count to cap
	 * how many times a coupon can apply.
	 */
	public int getNumValidReferences()
	{
		int count = 0;
		for(YPMPricingCouponLineReference ref : getReferenceList())
		{
			if(ref.getIsValid())
			{
				count++;
			}
		}

		return count;
	}
	/**
	 * A null action is not added, so the action list stays empty until a subclass or addAction
	 * fills it.
	 */
	public BasePricingRule(YPM_Pricing_Rule dbRule, IAction ruleAction, YFSContext oCtx) {

		m_dbRule = dbRule;
		if(ruleAction != null) {

			m_ruleAction.add(ruleAction);
		}


		this.oCtx = oCtx;
	}

	public BasePricingRule(YPM_Pricing_Rule dbRule, YFSContext oCtx) {

		m_dbRule  = dbRule;
		this.oCtx = oCtx;
	}

	/**
	 * Uses the caller's list itself as the action list; the rule definition and context stay null.
	 */
	public BasePricingRule (ArrayList<IAction> actions) {

		m_ruleAction = actions;
	}

	public BasePricingRule () {
	}

	public void setPricingDate(YTimestamp date) {

		m_pricingdate = date;
	}

	public YTimestamp getPricingDate() {

		return m_pricingdate;
	}

	/**
	 * Default name; subclasses override it. The name appears in timer labels, and FilterProcessor
	 * compares it with "CartTotalRule" and "CartTotalShippingRule" to decide whether to seed the
	 * item sets from all cart lines.
	 */
	public String getRuleName() {

		return "base rule";
	}

	public YPM_Pricing_Rule getPricingCartRule() {

		return m_dbRule;
	}

	/**
	 * With no rule definition, or for an external coupon, returns true without any check and
	 * without recording a status. Otherwise the first check that fails records its status code
	 * with false and returns false, and passing every check records YPM_RULE_VALID.
	 */
	public boolean isValidRule() {

		if (m_dbRule != null && !m_dbRule.getIs_External_Coupon()) {

			YPMRuleEngineState state = getState();

			Map<String, Object> statusAttribute = new HashMap<String, Object>();

			// A rule already evaluated in this engine state returns its cached validity. The
			// exception is a coupon rule that was valid while default coupon validation is on for
			// the enterprise; that rule is checked again.
			if(state.isRuleAlreadyEvaluated(m_dbRule))
			{

				String sEnterpriseCode =
					   (String) getString(
							"cart",
							"EnterpriseCode" )
						.getProperty().getValue();


				// A valid coupon rule with default coupon validation is
				// evaluated again; otherwise the earlier result is returned.
				if( m_dbRule.isCouponRule() && state.isRuleValid(m_dbRule)
						&& YPMUtils.performDefaultCouponValidation(oCtx, sEnterpriseCode)) {
					// go ahead
				} else {
					return state.isRuleValid(m_dbRule);
				}
			}

			if (_cat.isVerboseEnabled()) {

				_cat.verbose("Evaluating validity of rule: " + m_dbRule.getPricing_Rule_Name());


			}

			// An INACTIVE rule is rejected before any redemption count is queried.
			if (YFCCommon.equals(m_dbRule.getPricing_Status(),"INACTIVE")) {

				statusAttribute.put("PricingStatus", m_dbRule.getPricing_Status());

		        state.addRuleExecutionStatus(m_dbRule, statusAttribute,"YPM_RULE_NOT_ACTIVE", false);

		        if(state.getPriceable().doRejectedRuleProcessing()) {


			          RejectedPricingRuleImpl rejectedRule = new RejectedPricingRuleImpl(getPricingCartRule());

			          rejectedRule.addRejectionReason("PricingStatus", m_dbRule.getPricing_Status());
			          rejectedRule.setStatusMsgCode("YPM_RULE_NOT_ACTIVE");
			          state.getPriceable().addRejectedPricingRule(rejectedRule);


		        }

				return false;
			}

			// hasReachedRedemptions queries usage records. Even when it returns false, it may mark
			// individual coupon references invalid, which later limits getNextReferences and
			// getReferenceLimitFilter.
			if (hasReachedRedemptions()) {
				return false;
			}

			// Validate pricing date
			_cat.verbose("Validate pricing date");

			// Dates are checked only when a pricing date was set. Coupon rules go through
			// isCouponActive, which lets the coupon overrides entity accept a coupon outside its
			// window.
			if(getPricingDate() != null) {

				if(m_dbRule.isCouponRule()) {
					if (!isCouponActive(state, statusAttribute)) {
						return false;
					}
				} else {


					// after() is strict, so a rule whose start date equals the pricing date is
					// already effective.
					if (m_dbRule.getStart_Date_Active().after(getPricingDate())) {

						statusAttribute.put(
								"StartDateActive",
								m_dbRule.getStart_Date_Active());

						state.addRuleExecutionStatus(m_dbRule, statusAttribute,
								"YPM_RULE_NOT_YET_EFFECTIVE", false);

						if (getState().getPriceable().doRejectedRuleProcessing()) {

							RejectedPricingRuleImpl rejectedRule = new RejectedPricingRuleImpl(
									getPricingCartRule());
							rejectedRule.addRejectionReason(
									"PricingDate",
									getPricingDate().toString());
							rejectedRule.addRejectionReason(
									"StartDateActive",
									m_dbRule.getStart_Date_Active().toString());
							rejectedRule
									.setStatusMsgCode("YPM_RULE_NOT_YET_EFFECTIVE");
							getState().getPriceable()
									.addRejectedPricingRule(rejectedRule);

						}

						return false;
					}

					// A pricing date equal to the end date still passes; only a pricing date
					// strictly after the end date marks the rule expired.
					if (getPricingDate().after(m_dbRule.getEnd_Date_Active())) {

						statusAttribute.put(
								"EndDateActive",
								m_dbRule.getEnd_Date_Active());
						state.addRuleExecutionStatus(m_dbRule, statusAttribute,
								"YPM_RULE_EXPIRED", false);

						if (getState().getPriceable()
								.doRejectedRuleProcessing()) {

							RejectedPricingRuleImpl rejectedRule = new RejectedPricingRuleImpl(
									getPricingCartRule());

							rejectedRule.addRejectionReason(
									"PricingDate",
									getPricingDate().toString());
							rejectedRule.addRejectionReason(
									"EndDateActive",
									m_dbRule.getEnd_Date_Active().toString());
							rejectedRule
									.setStatusMsgCode("YPM_RULE_EXPIRED");
							getState().getPriceable()
									.addRejectedPricingRule(rejectedRule);

						}

						return false;
					}
				}
			}

			// validate currency..
			_cat.verbose("Validate currency");
			// The currency check runs only when the rule names a currency, and the rule's currency
			// must equal the cart currency exactly.
			if (!YFCCommon.isVoid(m_dbRule.getCurrency()))
			{

				String sCurrency =
					 (String) getString(
							"cart",
							"currency")
						.getProperty().getValue();

				if (!YFCCommon.equals(m_dbRule.getCurrency(),sCurrency))
				{
					statusAttribute.put("Currency", m_dbRule.getCurrency());

					state.addRuleExecutionStatus(m_dbRule, statusAttribute,
							"YPM_RULE_BAD_CURRENCY", false);

					if (getState().getPriceable().doRejectedRuleProcessing()) {

						RejectedPricingRuleImpl rejectedRule = new RejectedPricingRuleImpl(
								getPricingCartRule());

						rejectedRule.addRejectionReason(
								"Currency", sCurrency);
						rejectedRule
								.setStatusMsgCode("YPM_RULE_BAD_CURRENCY");
						getState().getPriceable()
								.addRejectedPricingRule(rejectedRule);

					}

					return false;
				}
			}

			/*
			 At this point, we need to ensure that if a ship method is specified, it match at the shipping level
			 */
			if (YFCCommon.equals(
					m_dbRule.getRule_Category(),
					"SHIPPING"))
			{
				// For SHIPPING rules, a carrier service code on the rule must match the cart's
				// code or, failing that, the code on at least one line.
				_cat.verbose("Validate carrier service code");
				String sCarrierServiceCode =
					 (String) getString(
							"cart",
							"carrierServiceCode")
						.getProperty().getValue();

				if (!YFCCommon.isVoid(m_dbRule.getCarrier_Service_Code()) &&
					!YFCCommon.equals(
							m_dbRule.getCarrier_Service_Code(),
							sCarrierServiceCode))
				{
	                /*
	                    The carrier service code was not found at the cart level, so search for it on the
	                    lines. If it is not found there either, the rule is not valid.
	                 */
	                List<String> lineIndices = (List<String>)getString("cart", "lineIndexList").getProperty().getValue();
	                boolean foundOnLine = false;
	                // With no line index list there are no lines to search, so foundOnLine stays
	                // false and the rule is rejected.
	                if (lineIndices != null) {

	                    for (String lineIndex : lineIndices) {

	                        String sLineCarrierServiceCode = (String)getString("line[" + lineIndex + "]", "carrierServiceCode").
												                    getProperty().getValue();

	                        if (YFCCommon.equals(
			                        m_dbRule.getCarrier_Service_Code(),
			                        sLineCarrierServiceCode)) {

	                            foundOnLine = true;
	                            break;
	                        }
	                    }
		            }

	                if (!foundOnLine) {

		                statusAttribute.put("CarrierServiceCode",m_dbRule.getCarrier_Service_Code());

		                state.addRuleExecutionStatus(
				                m_dbRule,
				                statusAttribute,
				                "YPM_RULE_BAD_SHIP_METHOD",
				                false);

		                if (getState().getPriceable().doRejectedRuleProcessing()) {

			                RejectedPricingRuleImpl rejectedRule =
					                new RejectedPricingRuleImpl(
							                getPricingCartRule());

			                rejectedRule.addRejectionReason("CarrierServiceCode",m_dbRule.getCarrier_Service_Code());
			                rejectedRule.setStatusMsgCode(
					                "YPM_RULE_BAD_SHIP_METHOD");
			                getState().getPriceable().addRejectedPricingRule(rejectedRule);

		                }

		                return false;
	                }
				}

				/*
			     If you get here, and you have an Item rule, minimize number of shipments is irrelevant. So we ignore checking it.
			     Otherwise, we need to have it match against the attribute at the cart level.
			  */
				if (!m_dbRule.isItemRule()) {
					_cat.verbose("Validate MinimizeNoOfShipments");
					String sMinNoShipments =
						 (String) getString(
								"cart",
								"minimizeNoOfShipments")
							.getProperty().getValue();
					String sDBValue = null;

					if (YFCCommon.equals(
							m_dbRule.
								getMinimize_Number_Of_Shipments(),
							"Y"))
					{
						sDBValue = "Y";
					}
					else if (YFCCommon.equals(
							m_dbRule.
								getMinimize_Number_Of_Shipments(),
							"I"))
					{
						sDBValue = "I";
					}
					else
					{
						sDBValue = "N";
					}

					if( !YFCCommon.
							equals(
									"I",
									sDBValue))
					{
						if(!YFCCommon.equals(sDBValue,
							sMinNoShipments))
						{
							statusAttribute.put("MinimizeNumberOfShipments", sDBValue);

							state.
							addRuleExecutionStatus(
									m_dbRule,
									statusAttribute,
									"YPM_RULE_BAD_MIN_NO_OF_SHIPMENTS",false);

							if(getState().getPriceable().doRejectedRuleProcessing())
							{

								RejectedPricingRuleImpl rejectedRule = new RejectedPricingRuleImpl(getPricingCartRule());
								rejectedRule.addRejectionReason("MinimizeNumberOfShipments", sDBValue);
								rejectedRule.setStatusMsgCode(
										"YPM_RULE_BAD_MIN_NO_OF_SHIPMENTS");
								getState().getPriceable().addRejectedPricingRule(rejectedRule);

							}

							return false;
						}
					}
				}
			}


            // Assignment checks run for coupon rules, and for manual rules unless the rule
            // attribute ignoreAssignmentValidation is "Y".
            if ((m_dbRule.isCouponRule() ||
                    (m_dbRule.isManualRule()
                            && !YFCObject.equals(m_dbRule.getAttribute("ignoreAssignmentValidation"),
                                        "Y" )))) {

                boolean bIsRuleValid = validateRuleAssignments();

                // Validate at Seller Assignment level also
                if (!state.getPriceable().isPricingDataMaintainedAtSellerLevel()) {

                    // The seller check runs only when pricing data is not kept at seller level.
                    // Even then it needs the upgrade-complete property to be true, or the rule to
                    // have seller assignments for the enterprise.
                    boolean pricingUpgradeCompleted =
                            YFCConfigurator.getInstance().getBooleanProperty(
                                    "yfs.pricing.upgrade.complete",false);

                           String sEnterpriseCode =
                            (String) getString(
                                    "cart",
                                    "EnterpriseCode")
                                    .getProperty().getValue();

	                if(pricingUpgradeCompleted
	                                   || m_dbRule.getPricingRuleSellerAssignmentList(sEnterpriseCode).size() != 0)
		                {

		                // The cart supplies a list of seller organization codes, but only the
		                // first one is passed on, and only when the customer assignment check has
		                // already passed.
		                Object obj =
				                getString("cart", "SellerSellerOrganizationCode").getProperty().getValue();
		                List sellerOrgeCodeList = null;

		                if (!YFCCommon.isVoid(obj)) {
			                sellerOrgeCodeList = (List<String>)obj;
		                }

		                // Only the first seller is validated.
		                if (bIsRuleValid && !YFCCommon.isVoid(sellerOrgeCodeList) && sellerOrgeCodeList.size() > 0) {
			                bIsRuleValid = validateRuleSellerAssignments((String) sellerOrgeCodeList.get(0));
		                }
	                }
                }

                if (!bIsRuleValid) {
                    return false;
                }
            }

			// Validate paymentType for Coupon rules
			_cat.verbose("Validate Payment Type for Coupon rules");
			// A coupon rule with a payment type needs the cart's paymentType list to contain that
			// type. A void list rejects the coupon.
			if (m_dbRule.isCouponRule()
					&& !YFCCommon.isVoid(m_dbRule.getPayment_Type())) {

				List paymentTypeList =
                    (List) getString( "cart", "paymentType").getProperty().getValue();
              if (YFCCommon.isVoid(paymentTypeList)
                  || !paymentTypeList.contains(m_dbRule.getPayment_Type())) {

            statusAttribute.put("PaymentType",
                m_dbRule.getPayment_Type());

            state.addRuleExecutionStatus(m_dbRule, statusAttribute,
                "YPM_RULE_BAD_PAYMENT_METHOD", false);

                  if (getState().getPriceable().doRejectedRuleProcessing()) {

                      RejectedPricingRuleImpl rejectedRule = new RejectedPricingRuleImpl(
                          getPricingCartRule());

                      rejectedRule.addRejectionReason(
                          "PaymentType",
                          m_dbRule.getPayment_Type());
                      rejectedRule.setStatusMsgCode(
                          "YPM_RULE_BAD_PAYMENT_METHOD");
                      getState().getPriceable().addRejectedPricingRule(
                          rejectedRule);

                  }

                  return false;
              }
			}

			/* Validate the rule for the Day and Time which are optional fields for the rule.
        	 * If Day and Time are not set in the rule, then this rule is valid. (Nothing to validate)
        	 */

			if (!(isValidDayAndTime())) {
				 // A day or time mismatch is reported with the same status as a start date in the
				 // future. isValidDayAndTime can fail only when a pricing date is set, so
				 // getPricingDate() is non-null below.
				 statusAttribute.put("StartDateActive",
					 m_dbRule.getStart_Date_Active());
	             state.addRuleExecutionStatus(m_dbRule, statusAttribute,"YPM_RULE_NOT_YET_EFFECTIVE", false);

	             if (getState().getPriceable().doRejectedRuleProcessing()) {
		              RejectedPricingRuleImpl rejectedRule = new RejectedPricingRuleImpl(getPricingCartRule());
		              rejectedRule.addRejectionReason("PricingDate",
	                                     			  getPricingDate().toString());
	                  rejectedRule.addRejectionReason("StartDateActive",
	                                     			  m_dbRule.getStart_Date_Active().toString());
	                  rejectedRule.setStatusMsgCode("YPM_RULE_NOT_YET_EFFECTIVE");
	                  getState().getPriceable().addRejectedPricingRule(rejectedRule);
	             }

	             return false;
        	}
      		// Success is recorded with an empty attribute map; every failure path above returned
      		// before reaching this point.
      		state.addRuleExecutionStatus(m_dbRule, statusAttribute,"YPM_RULE_VALID", true);
		}
		_cat.verbose("Rule is valid:");
		return true;
	}

	/**
	 * The window is inclusive at both ends. Outside it, the coupon overrides entity decides
	 * whether the coupon may still apply; if it still may not, the status records whether the
	 * pricing date is before the start date or after the end date.
	 */
	private boolean isCouponActive(YPMRuleEngineState state, Map<String, Object> statusAttribute) {
		// Verify if the Coupon is within the active window.
		boolean allowCoupon =  !m_dbRule.getStart_Date_Active().after(getPricingDate());
		allowCoupon &= !getPricingDate().after(m_dbRule.getEnd_Date_Active());
		if (!allowCoupon) {
			YPMRuleEngineState pricingState = getState();
			// Uses the rule's own DB context, not the context given to this object's constructor.
			YFSContext oCtx = (YFSContext)(m_dbRule.getDBContext());
	    	YPMCouponOverrides overridesEntity = pricingState.getPriceable().getOverridesEntity();

	        _cat.verbose("SLDebug: Made it to rule_expired entry point");
	    	allowCoupon = overridesEntity.checkOverridesCouponExpired(pricingState.getPriceable(),oCtx,m_dbRule);
	    	if (!allowCoupon) {
				if (m_dbRule.getStart_Date_Active().after(getPricingDate())) {

					statusAttribute.put(
							"StartDateActive",
							m_dbRule.getStart_Date_Active());

					state.addRuleExecutionStatus(m_dbRule, statusAttribute,
							"YPM_RULE_NOT_YET_EFFECTIVE", false);

					if (getState().getPriceable().doRejectedRuleProcessing()) {

						RejectedPricingRuleImpl rejectedRule = new RejectedPricingRuleImpl(
								getPricingCartRule());

						rejectedRule.addRejectionReason(
								"PricingDate",
								getPricingDate().toString());
						rejectedRule.addRejectionReason(
								"StartDateActive",
								m_dbRule.getStart_Date_Active().toString());
						rejectedRule
								.setStatusMsgCode("YPM_RULE_NOT_YET_EFFECTIVE");
						getState().getPriceable()
								.addRejectedPricingRule(rejectedRule);

					}

				}

				if (!allowCoupon
						&& getPricingDate().after(
								m_dbRule.getEnd_Date_Active())) {

					statusAttribute.put(
							"EndDateActive",
							m_dbRule.getEnd_Date_Active());
					state.addRuleExecutionStatus(m_dbRule, statusAttribute,
							"YPM_RULE_EXPIRED", false);

					if (getState().getPriceable().doRejectedRuleProcessing()) {

						RejectedPricingRuleImpl rejectedRule = new RejectedPricingRuleImpl(
								getPricingCartRule());

						rejectedRule.addRejectionReason(
								"PricingDate",
								getPricingDate().toString());
						rejectedRule.addRejectionReason(
								"EndDateActive",
								m_dbRule.getEnd_Date_Active().toString());
						rejectedRule
								.setStatusMsgCode("YPM_RULE_EXPIRED");
						getState().getPriceable()
								.addRejectedPricingRule(rejectedRule);

					}
				}
			}
		}
		return allowCoupon;
	}

	/**
	 * With no pricing date, returns true. With no start and no end time, only the day is checked.
	 * Otherwise the pricing time must lie inclusively inside the window, where a missing bound is
	 * open. Example: window 09:00 to 17:00 with pricing at 17:00 passes, because end.lt(17:00) is
	 * false; a missing pricing time against any window returns false.
	 */
	private boolean isValidDayAndTime() {
        /* Validates the rule for the Day and Time which are optional fields for the rule.
       	 * If Day and Time are not set in the rule, then this rule is valid. (Nothing to validate)
       	 * If Day and Time are Not Null,
       	 * 1.Validate current day of week with the day in which rule is allowed
       	 * 2.Validate current time with start time and end time in which rule is allowed.
       	 */
		if(!YFCCommon.isVoid( getPricingDate()))
		{
			int pricingDay = getPricingDate().getDayOfWeek();
			YTime givenTime = getPricingDate().getYTime();
			YTime ruleStartTime = m_dbRule.getStart_Time();
			YTime ruleEndTime  = m_dbRule.getEnd_Time();

			//If Start Time and End Time are Null, only the day is validated
    		if(YFCCommon.isVoid(ruleStartTime) && YFCCommon.isVoid(ruleEndTime)) {

    			return isValidDay(pricingDay);



    		//If Start Time or End Time is not Null, Time validation is needed
    		} else if (!(YFCCommon.isVoid(givenTime)) &&
    			       (YFCCommon.isVoid(ruleStartTime) || !ruleStartTime.gt(givenTime)) &&
    			       (YFCCommon.isVoid(ruleEndTime) || !ruleEndTime.lt(givenTime))) {

    			return isValidDay(pricingDay);
    		}

    		//Given Time is not falling in Rule's time window
    		return false;
    	}

        return true;

	}

	/**
	 * Maps the pricing date's day-of-week number to the rule attribute name isValidDay reads, with
	 * 1 for Sunday through 7 for Saturday.
	 */
	public static HashMap<Integer, String>  dayInputMap = new HashMap<Integer, String>(7);
	static {
		dayInputMap.put(1,"IsActiveOnSunday");
		dayInputMap.put(2,"IsActiveOnMonday");
		dayInputMap.put(3,"IsActiveOnTuesday");
		dayInputMap.put(4,"IsActiveOnWednesday");
		dayInputMap.put(5,"IsActiveOnThursday");
		dayInputMap.put(6,"IsActiveOnFriday");
		dayInputMap.put(7,"IsActiveOnSaturday");
	}

	/**
	 * If no day flag is set on the rule, every day is allowed. Otherwise only a flag of exactly
	 * "Y" for the pricing day passes, and a void flag for that day counts as inactive. Example:
	 * only Monday set to Y, priced on day 1, looks up IsActiveOnSunday, finds it void and returns
	 * false.
	 */
	private boolean isValidDay(int pricingDay) {
		// When no isActiveOn[day] attribute is set, the rule is valid on every day.
		if(YFCCommon.isVoid(m_dbRule.getIs_Active_On_Sunday()) &&
		   YFCCommon.isVoid(m_dbRule.getIs_Active_On_Monday()) &&
		   YFCCommon.isVoid(m_dbRule.getIs_Active_On_Tuesday()) &&
		   YFCCommon.isVoid(m_dbRule.getIs_Active_On_Wednesday()) &&
		   YFCCommon.isVoid(m_dbRule.getIs_Active_On_Thursday()) &&
		   YFCCommon.isVoid(m_dbRule.getIs_Active_On_Friday()) &&
		   YFCCommon.isVoid(m_dbRule.getIs_Active_On_Saturday())){

			return true;
		}

		Object attrVal = m_dbRule.getAttrForXMLName(dayInputMap.get(pricingDay));

		if(!YFCCommon.isVoid(attrVal) && "Y".equals(attrVal))
			return true;

		return false;
	}

	/**
	 * A rule with no seller assignment for the enterprise is rejected, and a global seller
	 * assignment accepts at once. Otherwise the rule passes as soon as any assignment's value for
	 * any dynamic seller attribute appears in the cart's "Seller"+attribute list. The code
	 * argument is used only in the rejection status, not in the matching.
	 */
	private boolean validateRuleSellerAssignments(String sSellerOrgeCode) {
		_cat.verbose("validateRuleSellerAssignments");

		YPMRuleEngineState state = getState();

		String sEnterpriseCode =
			(String) getString(
								"cart",
								"EnterpriseCode")
				.getProperty().getValue();

		// Copied into a new set, so the set returned by the utility class is not changed here.
		Set<String> attrSet =
				new HashSet<String>(
						YPMDynamicAttributeUtils.getDynamicPricingRuleSellerAssgnAttrs());

		Map<String, Object> statusAttribute = new HashMap<String, Object>();

		// A rule needs at least one seller assignment.
		List<YPM_Pricing_Rule_Seller_Assignment> oAssignmentList =
				new ArrayList<YPM_Pricing_Rule_Seller_Assignment>(m_dbRule.getPricingRuleSellerAssignmentList(sEnterpriseCode));

		if (m_dbRule.isCouponRule()) {
			_cat.verbose("Evaluating validity of coupon: "
					+ m_dbRule.getCoupon().getCoupon_ID());
		}

		if (_cat.isVerboseEnabled()) {
			_cat.verbose("Evaluating validity of rule: RK:"
					+ m_dbRule.getPricing_Rule_Key() + ": RN:"
					+ m_dbRule.getPricing_Rule_Name());
		}

		if (oAssignmentList.size() <= 0) {
			_cat.verbose("No assignments for seller");

			state
					.addRuleExecutionStatus(m_dbRule, statusAttribute,
							"YPM_RULE_NOT_ASSIGNED_TO_SELLER", false);

			if (getState().getPriceable().doRejectedRuleProcessing()) {

				RejectedPricingRuleImpl rejectedRule =
					new RejectedPricingRuleImpl(getPricingCartRule());

				rejectedRule.setStatusMsgCode("YPM_RULE_NOT_ASSIGNED_TO_SELLER");
				getState().getPriceable().addRejectedPricingRule
					(rejectedRule);
			}
			return false;
		}

		if (m_dbRule.hasGlobalSellerAssignment(sEnterpriseCode))
			return true;

		Map<String, List> attrValueMap = new HashMap<String, List>();
		Iterator<String> iter = attrSet.iterator();

			while (iter.hasNext()) {
				String sAttrName = iter.next();
				// Each attribute's list of possible cart values is read once, before the loop over
				// assignments.
				List oPossibleValues =
					(List) getString(
								"cart",
								"Seller" + sAttrName)
							.getProperty().getValue();
				attrValueMap.put(sAttrName, oPossibleValues);
			}

		//Iterate through attributes to ensure if seller (passed along) is included in list of Sellers
		for (String sAttrName : attrSet) {

			List oPossibleValues =
				attrValueMap.get(sAttrName);

		    for (YPM_Pricing_Rule_Seller_Assignment anAssignment :
								oAssignmentList) {

                Object attrVal = anAssignment.getAttrForXMLName(sAttrName);

		        if (_cat.isVerboseEnabled()) {
			        StringBuffer sb = new StringBuffer("Seller Assignment Key = ").
										append(anAssignment.getPricing_Rule_Seller_Assignment_Key());

			        sb.append(" Assigned Value = ").
					append(attrVal);
			        _cat.verbose(sb.toString());
		        }

		        // A void assigned value never matches, and neither does an empty or missing cart
		        // list.
		        if(!YFCCommon.isVoid(attrVal) &&
				   oPossibleValues != null && oPossibleValues.size() > 0 &&
				   oPossibleValues.contains(attrVal)) {

			        return true;
		        }
			}
		}

		// Reached only when no assignment matched on any attribute.
		statusAttribute.put("SellerOrganizationCode", sSellerOrgeCode);

		state.addRuleExecutionStatus(m_dbRule, statusAttribute,
				"YPM_RULE_BAD_SELLER", false);

		if (getState().getPriceable().doRejectedRuleProcessing())
		{
			RejectedPricingRuleImpl rejectedRule =
				new RejectedPricingRuleImpl(getPricingCartRule());

			rejectedRule.setStatusMsgCode("YPM_RULE_BAD_SELLER");
			rejectedRule.addRejectionReason("SellerOrganizationCode", sSellerOrgeCode);
			getState().getPriceable().addRejectedPricingRule(rejectedRule);
		}
		return false;
	}

	/**
	 * Starts from every assignment for the enterprise and, one attribute at a time, drops the
	 * assignments that do not fit the cart. The first attribute that removes the last remaining
	 * assignment decides the rejection code: CUSTOMER, REGION or a generic BAD_ATTRIBUTE. If any
	 * assignment survives every attribute, the rule is valid.
	 */
	private boolean validateRuleAssignments() {
		_cat.verbose("validateRuleAssignments");

		YPMRuleEngineState state = getState();

		String sEnterpriseCode =
			(String) getString(
								"cart",
								"EnterpriseCode")
				.getProperty().getValue();

		Set<String> attrSet =
				new HashSet<String>(
						YPMDynamicAttributeUtils.getDynamicPricingRuleAssgnAttrs());

		// CustomerID is always checked, on top of the dynamic assignment attributes.
		attrSet.add("CustomerID");

		Map<String, Object> statusAttribute = new HashMap<String, Object>();

		// A rule needs at least one assignment.
		List<YPM_Pricing_Rule_Assignment> oAssignmentList = null;

		// A void assignment list is treated as empty and leads to YPM_RULE_NOT_ASSIGNED.
		if(!YFCCommon.isVoid(m_dbRule.getPricingRuleAssignmentList(sEnterpriseCode))) {

			oAssignmentList = new ArrayList<YPM_Pricing_Rule_Assignment>(m_dbRule.getPricingRuleAssignmentList(sEnterpriseCode));
		} else {
			oAssignmentList = new ArrayList<YPM_Pricing_Rule_Assignment>();
		}

		if (m_dbRule.isCouponRule()) {
			_cat.verbose("Evaluating validity of coupon: "
					+ m_dbRule.getCoupon().getCoupon_ID());
		}

		if (_cat.isVerboseEnabled()) {
			_cat.verbose("Evaluating validity of rule: RK:"
					+ m_dbRule.getPricing_Rule_Key() + ": RN:"
					+ m_dbRule.getPricing_Rule_Name());
		}

		if (oAssignmentList.size() <= 0) {
			_cat.verbose("No assignments for enterprise");

			state
					.addRuleExecutionStatus(m_dbRule, statusAttribute,
							"YPM_RULE_NOT_ASSIGNED", false);

			if (getState().getPriceable().doRejectedRuleProcessing()) {

				RejectedPricingRuleImpl rejectedRule =
					new RejectedPricingRuleImpl(getPricingCartRule());

				rejectedRule.setStatusMsgCode("YPM_RULE_NOT_ASSIGNED");
				getState().getPriceable().addRejectedPricingRule
					(rejectedRule);
			}
			return false;
		}

		List<String> rearrangedAttributeList = new ArrayList<String>();
		Map<String, List> attrValueMap = new HashMap<String, List>();
		Iterator<String> iter = attrSet.iterator();

			while (iter.hasNext()) {
				String sAttrName = iter.next();

				List oPossibleValues =
					(List) getString(
								"cart",
								sAttrName)
							.getProperty().getValue();
				// Only the first cart value is used as the input value and to decide the order of
				// checks below; the whole list is still used for membership tests.
				Object attrValue = oPossibleValues.size() > 0 ? oPossibleValues.get(0) : null;
				attrValueMap.put(sAttrName, oPossibleValues);
				// store the attributes with null values at the start
				if (!YFCObject.isVoid(attrValue)) {
					rearrangedAttributeList.add(sAttrName);
				} else {
					rearrangedAttributeList.add(0, sAttrName);
				}
			}

		for (Iterator<String> iter1 = rearrangedAttributeList.listIterator(); iter1.hasNext();) {
			String sAttrName = iter1.next();

			List oPossibleValues =
				attrValueMap.get(sAttrName);

			//Since there should only be a single value the assignment attributes, we reduce it to an object.

			Object oInputValue = oPossibleValues.size() > 0 ? oPossibleValues.get(0) : null;

		    if (_cat.isVerboseEnabled()) {
			        StringBuffer sb = new StringBuffer("Attribute = ").
										append(sAttrName);
			        sb.append(" Input Value = ").
					append(oInputValue);
			        _cat.verbose(sb.toString());
			}

		    for (Iterator<YPM_Pricing_Rule_Assignment> iiter =
					oAssignmentList.iterator(); iiter.hasNext(); ) {

		        YPM_Pricing_Rule_Assignment anAssignment =
				iiter.next();

                Object attrVal = anAssignment.getAttrForXMLName(sAttrName);

		        if (_cat.isVerboseEnabled()) {
			        StringBuffer sb = new StringBuffer("Assignment Key = ").
										append(anAssignment.getPricing_Rule_Assignment_Key());

			        sb.append(" Assigned Value = ").
					append(attrVal);
			        _cat.verbose(sb.toString());
		        }

		        if (YFCCommon.equals(
					sAttrName,
					"CustomerID")) {

			        // An assignment with a customer is dropped when the cart has no customer. It
			        // is also dropped when its customer differs from the cart's first customer,
			        // unless it is Shareable "Y" and its customer is somewhere in the cart's
			        // CustomerID list. Example: a Shareable assignment for C1 with cart list [C2,
			        // C1] is kept. An assignment with no customer always stays.
			        String sCustomerID = (String)oInputValue;

			        if(!YFCCommon.isVoid(attrVal)) {
				        if(YFCCommon.isVoid(sCustomerID)) {

					        iiter.remove();
					        continue;
				        } else if(!YFCCommon.equals(attrVal, sCustomerID) &&
						         ((!YFCCommon.equals(anAssignment.getShareable(), "Y")) ||
						         (!oPossibleValues.contains(attrVal)))) {

						        iiter.remove();
					       }
			        }

			        continue;
		          }

             	 // For other attributes a void assigned value acts as a wildcard; otherwise the
             	 // value must be in the cart's list.
             	 if(!YFCCommon.isVoid(attrVal) &&
             	    !oPossibleValues.contains(attrVal))  {
		            	iiter.remove();
		          }


             }

		        // Checked after each attribute, so the attribute that empties the list is the one
		        // reported.
		        if (oAssignmentList.size() <= 0) {

			        if (YFCCommon.equals(sAttrName, "CustomerID")) {

				          statusAttribute.put("CustomerID", oInputValue);

				          state.addRuleExecutionStatus(m_dbRule, statusAttribute,
						      "YPM_RULE_BAD_CUSTOMER", false);

				          if (getState().getPriceable().
						      doRejectedRuleProcessing()) {

					        RejectedPricingRuleImpl rejectedRule =
							    new RejectedPricingRuleImpl(
									getPricingCartRule());

					        rejectedRule.addRejectionReason("CustomerID", (String) oInputValue);
					        rejectedRule.setStatusMsgCode(
							      "YPM_RULE_BAD_CUSTOMER");
					        getState().getPriceable().
							    addRejectedPricingRule(rejectedRule);
				           }

				          return false;
			           }

			        if (YFCCommon.equals(sAttrName,
					    "RegionKey")) {

				        statusAttribute.put("RegionKey", oInputValue);

				        state.addRuleExecutionStatus(m_dbRule, statusAttribute,
						         "YPM_RULE_BAD_REGION", false);

				        if (getState().getPriceable().doRejectedRuleProcessing()) {

					       RejectedPricingRuleImpl rejectedRule =
							   new RejectedPricingRuleImpl(
									getPricingCartRule());

					       rejectedRule.addRejectionReason(
							   "RegionKey",
										     (String) oInputValue);
					        rejectedRule.setStatusMsgCode(
							    "YPM_RULE_BAD_REGION");
					        getState().getPriceable().
							    addRejectedPricingRule(rejectedRule);

	                    }

			           return false;
		           }

			        statusAttribute.put(sAttrName, oInputValue);

			        state.addRuleExecutionStatus(m_dbRule, statusAttribute,
                                    "YPM_RULE_BAD_ATTRIBUTE", false);

			        if (getState().getPriceable().doRejectedRuleProcessing()) {

				       RejectedPricingRuleImpl rejectedRule =
						new RejectedPricingRuleImpl(getPricingCartRule());

				       rejectedRule.addRejectionReason(sAttrName, (String) oInputValue);
				       rejectedRule.setStatusMsgCode(
						"YPM_RULE_BAD_ATTRIBUTE");
				       getState().getPriceable().addRejectedPricingRule
						(rejectedRule);

			           }

			        return false;
		           }

	       }

		return true;
	}

	/**
	 * Never returns null. A missing entry is created with 0.0 under the given path and then read
	 * back, which also adds that entry to the shared state.
	 */
	protected IStateEntry getNumeric(String path, String propName) {

		IStateEntry ret = getState().getStateEntry(path, propName);

		if (ret == null) {
			getState()
					.add(path,
							new RuleEngineProperty(propName, new Double(0.0),
									1));

			ret = getState().getStateEntry(path, propName);
		}
		return ret;
	}

	/**
	 * Uses the path held in m_itemName, "cart" by default.
	 */
	protected IStateEntry getNumeric(String propName) {

		return getNumeric(m_itemName, propName);

	}

	/**
	 * Creates a missing entry with an empty string. Callers cast getValue() to the type they
	 * expect, so the actual value type depends on whoever set the entry first.
	 */
	protected IStateEntry getString(String path, String propName) {

		IStateEntry ret = getState().getStateEntry(path, propName);

		if (ret == null) {

			getState()
					.add(path,
							new RuleEngineProperty(propName, new String(""),
									0));

			ret = getState().getStateEntry(path, propName);
		}
		return ret;
	}

	/**
	 * Acts only when the coupon's recorded status is YPM_RULE_APPLIED. It stamps the discounted
	 * flag, the exclusive flag and the coupon id that canApplyCustomCoupon reads back. Item rules
	 * stamp each target item key, with the suffix "nonLocked" when the rule ignores locked prices;
	 * other rules stamp the given path. The property names, including "isCuponDiscounted", must
	 * match the reader exactly.
	 */
	private void updateCouponStatusOnState(
			YPMRuleEngineState state,
			String sPropertyToCheck,
			String sCouponID) {

		YPMPricedCouponLineImpl couponStatus =
			state.getCouponExecutionStatus(sCouponID);

		//The coupon code could be used more than once, so we check its usage too.
		if (!YFCObject.isVoid(couponStatus) &&
			couponStatus.getCoupon_Status_Msg_Code().equals("YPM_RULE_APPLIED"))
		{
			if (m_dbRule.isItemRule()) {
                Iterator<YPM_Pricing_Rule_Target_Item> iter = m_dbRule.getPricing_Rule_Target_ItemList().iterator();

                while (iter.hasNext()) {

                    YPM_Pricing_Rule_Target_Item aTarget = iter.next();
                    ItemUOMStruct anItemStruct = new ItemUOMStruct(
                            aTarget.getTarget_Item_ID(), aTarget.getTarget_UOM());

                    sPropertyToCheck = anItemStruct.getKey();

                    if (m_dbRule.ignoreRuleOnPriceLock()) {

                        getString(sPropertyToCheck + "nonLocked", "isCuponDiscounted")
                            .getProperty().setValue("Y");

                        getString(sPropertyToCheck + "nonLocked", "isExclusiveDiscounted")
                            .getProperty().setValue(m_dbRule.getCoupon().getIs_Exclusive());

                        getString(sPropertyToCheck + "nonLocked", "couponID")
                            .getProperty().setValue(m_dbRule.getCoupon().getCoupon_ID());
                    }
                    else {

                        getString(sPropertyToCheck, "isCuponDiscounted")
                            .getProperty().setValue("Y");

                        getString(sPropertyToCheck, "isExclusiveDiscounted")
                            .getProperty().setValue(m_dbRule.getCoupon().getIs_Exclusive());

                        getString(sPropertyToCheck, "couponID")
                            .getProperty().setValue(m_dbRule.getCoupon().getCoupon_ID());
                    }
                }
			}
			else
			{	getString(sPropertyToCheck, "isCuponDiscounted").getProperty().setValue("Y");
                getString(sPropertyToCheck, "isExclusiveDiscounted").getProperty().setValue(m_dbRule.getCoupon().getIs_Exclusive());
				getString(sPropertyToCheck, "couponID").getProperty().setValue(m_dbRule.getCoupon().getCoupon_ID());
			}
		}
	}

	// Checks coupon exclusivity before a custom rule is run.
	private boolean canApplyCustomCoupon() {

		//if Rule is not a custom rule return false immediately
       if (m_dbRule == null || !m_dbRule.isCustomRule())
        {

            return false;
        }

		// A custom rule that is not a coupon always passes. An exclusive coupon fails if any
		// coupon was already applied, and any coupon fails if an exclusive one was applied. Item
		// rules test each target item key first and then test once more on the path left in
		// sPropertyToCheck, which after the loop is the last target's key; other rules test
		// "cart".
		if (m_dbRule != null && m_dbRule.isCouponRule()) {

			String sPropertyToCheck = "cart";
			boolean isAnyCouponApplied = false;
			boolean isAnyExclusiveCouponApplied = false;
			String sIsCouponDiscounted = "";
			String sIsExclusiveCouponDiscounted = "";
			String sCouponId = "";

			if ( _cat.isVerboseEnabled() ){
				_cat.verbose(" sPropertyToCheck : " + sPropertyToCheck );
			}

			if (m_dbRule.isItemRule()) {

				_cat.verbose("Item Rule and rule is ignored on price lock");
				Iterator<YPM_Pricing_Rule_Target_Item> iter =
					m_dbRule.getPricing_Rule_Target_ItemList().iterator();
				while (iter.hasNext()) {
					YPM_Pricing_Rule_Target_Item aTarget = iter.next();
					ItemUOMStruct anItemStruct =
						new ItemUOMStruct(
								aTarget.getTarget_Item_ID(), aTarget.getTarget_UOM());
					sPropertyToCheck = anItemStruct.getKey();

					if (m_dbRule.ignoreRuleOnPriceLock()) {
						sIsCouponDiscounted = (String) getString(
						sPropertyToCheck + "nonLocked","isCuponDiscounted")
								.getProperty().getValue();
						sIsExclusiveCouponDiscounted = (String) getString(
						sPropertyToCheck + "nonLocked","isExclusiveDiscounted")
								.getProperty().getValue();
						sCouponId = (String) getString(sPropertyToCheck + "nonLocked",
							"couponID")
								.getProperty().getValue();
					}
					else {
						sIsCouponDiscounted = (String) getString(
							sPropertyToCheck,
							"isCuponDiscounted")
								.getProperty().getValue();
						sIsExclusiveCouponDiscounted = (String) getString(
							sPropertyToCheck,
							"isExclusiveDiscounted")
								.getProperty().getValue();
						sCouponId = (String) getString(sPropertyToCheck,
							"couponID")
								.getProperty().getValue();
					}

					isAnyCouponApplied = YFCObject.equals(sIsCouponDiscounted, "Y");
					isAnyExclusiveCouponApplied = YFCObject.equals(sIsExclusiveCouponDiscounted, "Y");

					if (m_dbRule.getCoupon().isExclusive()
							&& isAnyCouponApplied) {

						Map<String, Object> statusAttr = new HashMap<String, Object>();
						statusAttr.put("CouponID", sCouponId);
						getState().
							addRuleExecutionStatus(m_dbRule, statusAttr,
								"YPM_RULE_EXCLUSIVE_COUPON_ORDER",
								true);
						if ( _cat.isVerboseEnabled() ){
							_cat.verbose("This is exclusive coupon and another coupon ( "
								+ sCouponId
								+ " ) has already applied.");
						}

						if (getState().getPriceable().doRejectedRuleProcessing()) {

							RejectedPricingRuleImpl rejectedRule = new RejectedPricingRuleImpl(getPricingCartRule());
							rejectedRule.addRejectionReason("CouponID",sCouponId);
							rejectedRule.setStatusMsgCode("YPM_RULE_EXCLUSIVE_COUPON_ORDER");
							getState().getPriceable().addRejectedPricingRule(rejectedRule);
						}

						return false;

					} else if(isAnyExclusiveCouponApplied) {

						Map<String, Object> statusAttr = new HashMap<String, Object>();
						statusAttr.put(
								"CouponID",
								sCouponId);
						getState()
								.addRuleExecutionStatus(
										m_dbRule,
										statusAttr,
										"YPM_RULE_EXCLUSIVE_COUPON_ALREADY_ORDER",
										true);
						if (_cat.isVerboseEnabled()) {
							_cat.verbose("An exclusive coupon ( " + sCouponId
									+ " ) has already applied.");
						}

						if (getState().getPriceable()
								.doRejectedRuleProcessing()) {

							RejectedPricingRuleImpl rejectedRule = new RejectedPricingRuleImpl(
									getPricingCartRule());

							rejectedRule
									.addRejectionReason(
											"CouponID",
											sCouponId);
							rejectedRule
									.setStatusMsgCode("YPM_RULE_EXCLUSIVE_COUPON_ALREADY_ORDER");
							getState().getPriceable()
									.addRejectedPricingRule(rejectedRule);
						}

						return false;
					}
				}
			}

			sIsCouponDiscounted = (String) getString(
					sPropertyToCheck,
					"isCuponDiscounted")
					.getProperty().getValue();
			sIsExclusiveCouponDiscounted = (String) getString(
					sPropertyToCheck,
					"isExclusiveDiscounted")
					.getProperty().getValue();
			sCouponId = (String) getString(sPropertyToCheck,
					"couponID")
					.getProperty().getValue();

			isAnyCouponApplied = YFCObject.equals(sIsCouponDiscounted, "Y");
			isAnyExclusiveCouponApplied = YFCObject.equals(
					sIsExclusiveCouponDiscounted, "Y");

			if (m_dbRule.getCoupon().isExclusive() && isAnyCouponApplied) {

				Map<String, Object> statusAttr = new HashMap<String, Object>();
				statusAttr.put(
						"CouponID",
						sCouponId);
				getState().addRuleExecutionStatus(
						m_dbRule,
						statusAttr,
						"YPM_RULE_EXCLUSIVE_COUPON_ORDER",
						true);
				if (_cat.isVerboseEnabled()) {
					_cat.verbose("This is exclusive coupon and another coupon ( "
							+ sCouponId + " ) has already applied.");
				}

				if (getState().getPriceable().doRejectedRuleProcessing()) {

					RejectedPricingRuleImpl rejectedRule = new RejectedPricingRuleImpl(
							getPricingCartRule());

					rejectedRule
							.setStatusMsgCode("YPM_RULE_EXCLUSIVE_COUPON_ORDER");
					getState().getPriceable()
							.addRejectedPricingRule(rejectedRule);

				}

				return false;
			} else if (isAnyExclusiveCouponApplied) {

				Map<String, Object> statusAttr = new HashMap<String, Object>();
				statusAttr.put(
						"CouponID",
						sCouponId);
				getState()
						.addRuleExecutionStatus(
								m_dbRule,
								statusAttr,
								"YPM_RULE_EXCLUSIVE_COUPON_ALREADY_ORDER",
								true);
				if (_cat.isVerboseEnabled()) {
					_cat.verbose("An exclusive coupon ( " + sCouponId
							+ " ) has already applied.");
				}

				if (getState().getPriceable().doRejectedRuleProcessing()) {

					RejectedPricingRuleImpl rejectedRule = new RejectedPricingRuleImpl(
							getPricingCartRule());

					rejectedRule
							.setStatusMsgCode("YPM_RULE_EXCLUSIVE_COUPON_ALREADY_ORDER");
					getState().getPriceable()
							.addRejectedPricingRule(rejectedRule);

				}

				return false;
			}

		}

		return true;

	}

	/**
	 * Public entry point that reruns the trigger and target filters outside evaluate.
	 */
	public void executeFiltersForManagerOverrides() {
        executeFilters();
	}

	/**
	 * Returns null for custom rules, which execute their actions directly, for invalid rules, and
	 * when the trigger or target condition fails. YPM_RULE_CONDITION_NOT_SATISFIED is recorded
	 * only for a valid non-custom rule whose conditions held but whose getRuleActions produced no
	 * actions.
	 */
	public final ArrayList<IAction> evaluate() {

		ArrayList<IAction> ret = null;
		boolean validRule = true;

		if (_cat.isVerboseEnabled()) {
			_cat.verbose("Evaluating rule : " + getRuleName());
		}

		if (isValidRule()) {
			if (m_dbRule != null && !m_dbRule.getIs_External_Coupon()) {
				// Filters must run before isRuleTriggerAndTargetConditionSatisfied, because
				// subclasses decide on the trigger and target sets these calls fill.
				executeFilters();
				initializeFlags();
			}
			isCustomRule = m_dbRule != null ? m_dbRule.isCustomRule() : false;
			if (isRuleTriggerAndTargetConditionSatisfied()) {
				if (isCustomRule) {
					if (!skipCustomRuleExecution())
						processCustomRule();
				} else {
					_cat.beginTimer("evaluate.getRuleActions"+this.getRuleName());
					try {
					ret = getRuleActions();
					} finally {
					_cat.endTimer("evaluate.getRuleActions"+this.getRuleName());
					}
					if (_cat.isVerboseEnabled()) {
						_cat
								.verbose("Number of actions to execute is: "
										+ (ret == null ? "No Actions" : ret
												.size()));
					}
				}
			} else {

				// A missing target is reported only for non-custom rules; the status carries the
				// item and unit of measure only when the rule has exactly one target item.
				if (!isCustomRule && !isRuleTargetPresent()) {

					YPMRuleEngineState state = getState();

					Map<String, Object> statusMap =
						new HashMap<String, Object>();

					if (m_dbRule.getPricing_Rule_Target_ItemList().size() == 1) {


						YPM_Pricing_Rule_Target_Item target =
							(YPM_Pricing_Rule_Target_Item)
								m_dbRule.getPricing_Rule_Target_ItemList().get(0);
						statusMap.put("TargetItemID",
										 target.getTarget_Item_ID());
						statusMap.put("TargetUnitOfMeasure",
									  target.getTarget_UOM());
					}

					state.addRuleExecutionStatus(m_dbRule,
							statusMap,"YPM_RULE_TARGET_SKU_MISSING", true);
					_cat.verbose("Rule target not present: ");
					return ret;
				}
				// Clearing validRule here keeps the condition-not-satisfied status from being
				// recorded when only the trigger or target check failed.
				validRule = false;
			}

		} else {
			validRule = false;
	     }

		if (validRule && m_dbRule != null && !m_dbRule.isCustomRule() && (ret == null || ret.size() == 0))
		{
			 YPMRuleEngineState state = getState();

	         state.addRuleExecutionStatus(m_dbRule, null,"YPM_RULE_CONDITION_NOT_SATISFIED", true);
	         _cat.verbose("Rule condition not satisfied: ");
		}

		return ret;
	}

	/**
	 * Hook; by default every valid rule counts as satisfied.
	 */
	protected boolean isRuleTriggerAndTargetConditionSatisfied() {
		return true;
	}

	/**
	 * Marks whether the rule has any trigger criteria (category, attribute value or item) and any
	 * target criteria.
	 */
	protected void initializeFlags()  {
		if(m_dbRule.getPricing_Rule_CategoryList().size() > 0 ||
				m_dbRule.getPricing_Rule_Attribute_ValueList().size() > 0 ||
				m_dbRule.getPricing_Rule_ItemList().size() > 0) {
			b_triggerItemDefined = true;
		}
		if(m_dbRule.getPricing_Rule_Target_CategoryList().size() > 0 ||
				m_dbRule.getPricing_Rule_Target_Attribute_ValueList().size() > 0 ||
				m_dbRule.getPricing_Rule_Target_ItemList().size() > 0) {
			b_targetItemDefined = true;
		}
	}

	/**
	 * Adds to the existing item sets and does not clear them first, so running it twice without
	 * clearing can only add items.
	 */
	protected void executeFilters() {
		_cat.beginTimer("executeFilters"+this.getRuleName());
		try{
		if (_cat.isVerboseEnabled()) {
			_cat
					.verbose("executeFilters: "
							+ m_dbRule.getPricing_Rule_Name());
		}
		// The subclass's two initializers supply the filter lists. Trigger filters run before
		// target filters.
		FilterProcessor oFilterProcessor = new FilterProcessor(m_dbRule, getState(), getRuleName(),getTriggerInitializer(), getTargetInitializer());
		oFilterProcessor.invoke(m_triggerItems, m_targetItems);
		} finally {
		_cat.endTimer("executeFilters"+this.getRuleName());
		}
	}

	// Subclasses can override this to define their own target filters
	protected FilterInitializer getTargetInitializer() {
		return new FilterInitializer() {
			public List<IFilter> getFilters(YPM_Pricing_Rule m_dbRule,YPMRuleEngineState m_state) {
				return new ArrayList<IFilter>();
			}
		};
	}

	// Subclasses can override this to define their own trigger filters
	protected FilterInitializer getTriggerInitializer() {
		return new FilterInitializer() {
			public List<IFilter> getFilters(YPM_Pricing_Rule m_dbRule,YPMRuleEngineState m_state) {
				return new ArrayList<IFilter>();
			}
		};
	}

	/**
	 * Supplies, per rule and state, the ordered filters that FilterInvoker applies to one item
	 * set.
	 */
	public static abstract class FilterInitializer {
		public abstract List<IFilter> getFilters(YPM_Pricing_Rule dbRule,YPMRuleEngineState state);
	}

	/**
	 * Each filter changes the same set in turn, so later filters see what earlier ones left.
	 */
	public static class FilterInvoker {
		public void invoke(List<IFilter> ofltList, Set<ItemUOMStruct> m_filteredList) {
			for (IFilter oFlt : ofltList) {
				oFlt.filter(m_filteredList);
			}
		}
	}

	/**
	 * Cart total rule types with no included trigger criteria start their trigger set from every
	 * cart line item that passes the free-gift line-type check. Targets work the same way with the
	 * included target criteria. For other rule types the sets start as passed in, and the filters
	 * must populate them.
	 */
	public static class FilterProcessor {
		private YPM_Pricing_Rule m_dbRule = null;
		private YPMRuleEngineState m_state = null;
		private String ruleName = null;
		private FilterInitializer oTriggerFilterInit = null;
		private FilterInitializer oTargetFilterInit = null;
		public FilterProcessor(YPM_Pricing_Rule m_dbRule,YPMRuleEngineState m_state, String rulename, FilterInitializer oTriggerFilterInit, FilterInitializer oTargetFilterInit) {
			this.m_dbRule=m_dbRule;
			this.m_state=m_state;
			this.ruleName = rulename;
			this.oTriggerFilterInit = oTriggerFilterInit;
			this.oTargetFilterInit = oTargetFilterInit;
		}
		public void invoke (Set<ItemUOMStruct> m_filteredTriggerList, Set<ItemUOMStruct> m_filteredTargetList) {
			FilterInvoker oFlt = new FilterInvoker();
			// Check for Cart Total Rules only
			if ((YFCCommon.equals(ruleName, "CartTotalRule")
					|| YFCCommon.equals(ruleName, "CartTotalShippingRule"))) {
				if (m_dbRule.getIncludedPricingRuleItemList().size() <= 0
						&& m_dbRule.getIncludedPricingRuleCategoryList().size() <= 0
						&& m_dbRule.getIncludedPricingRuleAttributeMap().size() <= 0) {
					m_filteredTriggerList.addAll(filterFreeGiftItems(
							m_state.getAllLineItems(), true));
				}

			}
				oFlt.invoke(oTriggerFilterInit.getFilters(m_dbRule,m_state),
						m_filteredTriggerList);
				printItemList("Trigger filter ", m_filteredTriggerList);
				if ((YFCCommon.equals(ruleName, "CartTotalRule")
			|| YFCCommon.equals(ruleName, "CartTotalShippingRule"))) {
					if (m_dbRule.getIncludedTargetItemList().size() <= 0
							&& m_dbRule.getIncludedTargetCategoryList().size() <= 0
							&& m_dbRule.getIncludedTargetAttributeValueList().size() <= 0) {
						m_filteredTargetList.addAll(filterFreeGiftItems(
								m_state.getAllLineItems(), false));
					}
				}
				oFlt.invoke(oTargetFilterInit.getFilters(m_dbRule,m_state),
						m_filteredTargetList);

			printItemList("Targets filter ", m_filteredTargetList);
		}

		/**
		 * Keeps only items that YPMFreeGiftUtils accepts on the right line type for a trigger
		 * (isForTrigger true) or a target.
		 */
		private Set<ItemUOMStruct> filterFreeGiftItems(Set<ItemUOMStruct> filteredItemList,boolean isForTrigger) {
			Set<ItemUOMStruct> returnSet = new HashSet<ItemUOMStruct>(filteredItemList.size());
			for (ItemUOMStruct itemStruct : filteredItemList) {
				if(YPMFreeGiftUtils.itemExistsOnCorrectLineType(m_state, m_dbRule, itemStruct, isForTrigger)) {
					returnSet.add(itemStruct);
				}
			}
			return returnSet;
		}
	}
	/**
	 * Verbose-only dump of a filtered set, labelled with the filter name.
	 */
	protected static void printItemList(String filter, Set<ItemUOMStruct> oFilteredItemList) {
		if (_cat.isVerboseEnabled()) {
			if (oFilteredItemList.size() == 0) {
				_cat.verbose("Filtered List is empty");
			}
			_cat
					.verbose("*************** Filtered List *******************************************************");
			_cat.verbose("[");
			if (_cat.isVerboseEnabled()) {
				_cat.verbose("\t\tFilter: " + filter);
			}
			for (ItemUOMStruct oItemStruct : oFilteredItemList) {
				if (_cat.isVerboseEnabled()) {
					_cat.verbose("\t\t\tItem ::" + oItemStruct);
				}
			}
			_cat.verbose("]");
			_cat
					.verbose("*************************************************************************************");
		}
	}

	/**
	 * The rule is added to the applicable pricing rule list before any check, even when the user
	 * exit is disabled. The user exit runs only when it is enabled and canApplyCustomCoupon
	 * passes. Order pricing reads OrderLines/OrderLine from the output; item pricing reads
	 * LineItems/LineItem, because invokeRunCustomPricingRuleUE renames the item output back.
	 */
	private void processCustomRule() {

	    YFCDocument outDoc = null;

		YPMRuleEngineState state = getState();

		// The custom rule is added to the applicable pricing rule list
		// so that its validity is recorded like that of any other rule.
	    IYPMPriceableEntity opriceable = state.getPriceable();
		state.addToApplicablePricingRuleList(m_dbRule);

		if(opriceable.isRunCustomPricingRuleUEEnabled()) {

			if(canApplyCustomCoupon()) {
				// call the UE
				outDoc = invokeRunCustomPricingRuleUE();

				//read the adjustment applied and set it in State

				if(outDoc != null) {

					// For the order case the adjustments are read from the order lines.
				    if (! (state.getPriceable() instanceof YPMLowestPriceableItem)) {

					   setCustomAdjustmentsInState(outDoc,"OrderLines", "OrderLine");

				    } else {

					// For item pricing the adjustments are read from the line items.
					   setCustomAdjustmentsInState(outDoc, "LineItems","LineItem");

				   }

				}
			}

			if (_cat.isVerboseEnabled() && _cat.isDebugEnabled())
			{

				_cat.debug(
				" processCustomRule after merging UE output State : " + m_state.toString());
			}
		}

	}

	protected void applyLinesFilter () {
		// Hook for subclasses to filter the lines before the custom pricing rule user exit is called
	}

	/**
	 * Resets IsRelatedLine on every priced line, so flags left by an earlier custom rule's user
	 * exit call do not carry over. addCustomAdjustmentEntry sets the flag again on the lines this
	 * call adjusts.
	 */
	private void clearExistingRelatedLines() {

    	// Clear up lines that are marked as related
    	IYPMPriceableEntity priceable = getState ().getPriceable ();

    	@SuppressWarnings ("unchecked")

    	List<YPMPricedOrderLineImpl> pricedLineList =
				priceable.getPricedEntity ().getPricedLineList();

    	for (Iterator<YPMPricedOrderLineImpl> jiter = pricedLineList.iterator(); jiter.hasNext();) {

    		YPMPricedOrderLineImpl pricedLine =  jiter.next();
			pricedLine.setIsRelatedLine(false);
		}

    }

	/**
	 * Builds a RunCustomPricingRule input holding the priceable's Order XML and the PricingRule
	 * XML, both shaped by the user exit template, then calls the exit. Returns null when no exit
	 * is registered or it returns nothing. A missing template raises YCP0048, and a user exit
	 * exception is rethrown as YFCException carrying the exit name. The timer ends in the finally
	 * block on every path.
	 */
	private YFCDocument invokeRunCustomPricingRuleUE() {

		try {

			_cat.beginTimer("runCustomPricingRuleUE");
		    YFCDocument inDoc = null;
		    YFSContext oCtx = (YFSContext) m_dbRule.getDBContext();

		    YFCDocument templateDoc = null;

		    YPMRuleEngineState state = getState();
			IYPMPriceableEntity priceable = state.getPriceable();

			// setting priceable enterpriseCode as a Ue param
            oCtx.setUEParam("EnterpriseCode", priceable.getEnterprise_Code());

			//for Order, the related lines of the previous Ue call are cleared

			if(!(priceable instanceof YPMLowestPriceableItem ))
			{

			   // Related flags are cleared and the subclass lines filter runs before the input XML
			   // is built, so the XML reflects both.
			   clearExistingRelatedLines();
			   applyLinesFilter();

			}


			YPMRunCustomPricingRuleUE oUserExit = (YPMRunCustomPricingRuleUE) oCtx
					.getUserExit("ypm.ue.runCustomPricingRule.class");

			if (YFCObject.isVoid(oUserExit))
				return null;

			// inDoc is still null at this point, so the template is always loaded.
			if (inDoc == null) {

				templateDoc = YCPTemplateManager.getInstance().getUserExitTemplate(
						oCtx, "ypm.ue.runCustomPricingRule.class");
			}

			if (templateDoc == null) {

				YFCException oEx = new YFCException("YCP0048");
				oEx.setAttribute("Template","ypm.ue.runCustomPricingRule.class");
				throw oEx;

			}

			inDoc = YFCDocument.createDocument("RunCustomPricingRule");
			YFCElement inElem = inDoc.getDocumentElement();
			YFCElement templateRootElem = templateDoc.getDocumentElement();

			if(! (priceable instanceof YPMLowestPriceableItem ))
			{
				YFCElement userExitElemOrder = priceable.getXML(inDoc, templateRootElem.getChildElement("Order"),
																"Order");
				inElem.appendChild(userExitElemOrder);

			} else{
				// For item pricing the line items are passed to the user exit as related order lines.
			YFCElement userExitElemOrder = priceable.getXML(inDoc, templateRootElem.getChildElement("Item"),
															"Order");

			 YFCElement itemLinesListEle = userExitElemOrder.getChildElement("LineItems");
			 for(YFCElement itemLineEle: itemLinesListEle.getChildren()) {
				 itemLineEle.setAttribute("IsRelatedLine", "Y");
				 itemLinesListEle.renameChildElement(itemLineEle, "OrderLine");
			    }
			userExitElemOrder.renameChildElement(itemLinesListEle, "OrderLines");
			inElem.appendChild(userExitElemOrder);
			}

			YFCElement userExitElemPricingRule = m_dbRule.getXML(inDoc,
					templateRootElem.getChildElement("PricingRule"), "PricingRule");
			inElem.appendChild(userExitElemPricingRule);

			if (_cat.isDebugEnabled())
			{
				_cat.debug("<<<<<------ runCustomPricingRuleUE input : " +
					 inDoc.getDocumentElement ());
			}

		    Document ueOutDoc = oUserExit.runCustomPricingRule(oCtx, inDoc.getDocument());

		    if (YFCObject.isVoid(ueOutDoc)) {
			    return null;
		    }

			if(! (priceable instanceof YPMLowestPriceableItem ))
			{
			   return YFCDocument.getDocumentFor(ueOutDoc);
			}
			else
			{
				/*
				 * For item pricing the user exit returns OrderLines.
				 * 1. Rename OrderLine elements to LineItem.
				 * 2. Rename OrderLines to LineItems.
				 * 3. Create the output Doc with ItemPrice as Parent node.
				 */
				YFCElement ueOutEle = YFCDocument.getDocumentFor(ueOutDoc).getDocumentElement();
				// Reverses the renaming for item pricing. Only the LineItems element is imported
				// under a new ItemPrice root; other children of the exit's output are not carried
				// over.
				YFCElement orderLinesListEle = ueOutEle.getChildElement("OrderLines");
				for(YFCElement orderLineEle:orderLinesListEle.getChildren("OrderLine")) {
					orderLinesListEle.renameChildElement(orderLineEle, "LineItem");
				}
				ueOutEle.renameChildElement(orderLinesListEle, "LineItems");

				YFCDocument outDoc =YFCDocument.createDocument("ItemPrice");
				outDoc.getDocumentElement().importNode(ueOutEle.getChildElement("LineItems"));

				if (_cat.isDebugEnabled())
				{
					_cat.debug("<<<<<------ runCustomPricingRuleUE output : " +
						 outDoc.toString());
				}
				return outDoc;
			}
		}
	    catch (YFSUserExitException ex) {

		    // The wrapper keeps the original exception and message and adds the exit name as an
		    // attribute.
		    YFCException yex = new YFCException(ex, ex.getMessage());
		    yex.setAttribute("UserExit", "ypm.ue.runCustomPricingRule.class");

		    throw yex;
	}	finally {

		   _cat.endTimer("runCustomPricingRuleUE");
	}
 }


	/*
	 * Stamps the adjustments returned by the custom pricing rule user exit on the state.
	 * Item rules read the adjustments of each line.
	 * Order rules read the AdjustmentSummary and, when the adjustment is distributed,
	 * spread each action's adjustment across the lines that carry it.
	 * For coupon rules the coupon status is read from the Coupons element.
	 */
	private void setCustomAdjustmentsInState(YFCDocument outdoc, String lineListElementName, String lineElementName)
	{

		// All actions of this rule are cleared first, so only the actions built from the exit's
		// output remain.
		YPMRuleEngineState state = getState();

		if (m_dbRule != null)
		{

			// The Nth line element in the output is treated as state line N, read through the path
			// "line[N]". The exit must therefore return lines in the same order as the state.
			int lineIdx = -1;
			// lineIdx is the index of the line in the state, as used by getString

            clearActions();

            //This map maps rule action key with the related CustomRuleActionStruct,
            //which stores the adjustment and the line ids of this action
			HashMap<String, CustomRuleActionStruct> customActionsMap =
                                                  new HashMap<String, CustomRuleActionStruct>();
			// This will store the  map between  the rule Action Key and corresponding bundled distribute Action
			HashMap<String, BasePricingAction> distributeActionsMap =
							      new HashMap<String, BasePricingAction>();

			// Item rules read each line's LineAdjustments with its line index, so per-line amounts
			// can be stamped on the matching state lines.
			if (m_dbRule.isItemRule())
			{

				lineIdx = -1;
				// Retrieve all the lines of the output document to get the adjustments of each line
				YFCElement outEl =
					outdoc.getDocumentElement().getChildElement(lineListElementName);
				YFCIterable<YFCElement> iterable =  outEl.getChildren(lineElementName);

				while(iterable.hasNext())
				{
					lineIdx++;
					YFCElement orderLineEl = iterable.next();
                    YFCElement lineAdjEl = null;

                    if((lineAdjEl =
			             orderLineEl.getChildElement("LineAdjustments") ) !=null) {

			            readCustomAdjustmentsApplied(lineAdjEl, lineIdx,customActionsMap,true);
		            }

				}

				// A null category sends addCustomAdjustmentEntry down the per-line item path.
				stampCustomAdjustments(state,customActionsMap,null,true,distributeActionsMap);

			} else if(! (state.getPriceable() instanceof YPMLowestPriceableItem ))
			{
				/*
				 * This is an order rule so the adjustments
				 * are obtained from the order level.
				 * For a pricing rule the category is
				 * "orderAdjustment" otherwise it is shipping adjustment.
				 */

				String strRuleCategory = null;

				// PRICING rules become order adjustments; any other category is treated as a
				// shipping charge adjustment.
				if (YFCObject.equals(
					m_dbRule.getRule_Category(),
					"PRICING"))
				{
					strRuleCategory = "orderAdjustment";
				}
				else
				{
					strRuleCategory =
                             "shippingChargeAdjustment";
				}

				YFCElement adjsEl =
						 outdoc.getDocumentElement().getChildElement("AdjustmentSummary");

				// Order-level amounts come from AdjustmentSummary with no line index, so each
				// action key keeps one total.
				if (adjsEl != null)
				{
                   readCustomAdjustmentsApplied(
								adjsEl,
								null,customActionsMap,false);

			}

				if (m_dbRule.distributeAdjustment() && adjsEl != null)
				{
					String sAdjustmentElement = null;
					//Keys of the rule actions applied for this rule.
					//A bundled action is created for each rule action.
					Set<String> prActionkeys = new HashSet<String>();

				    YFCIterable<YFCElement> itrr = adjsEl.getChildren("Adjustment");
				    while(itrr.hasNext()) {
					   YFCElement adjEl = itrr.next();
					   if(YFCCommon.equals(m_dbRule.getPricing_Rule_Key(),
							               adjEl.getAttribute("PricingRuleKey"))) {
                           // An action key missing from the exit's output is grouped under the
                           // string "null", the same as in readCustomAdjustmentsApplied, so the
                           // lookup in customActionsMap finds it.
                           String key = adjEl.getChildElement("AdjustmentAction", true).getAttribute("PricingRuleActionKey");
                           if(YFCCommon.isVoid(key)) {
                              key = "null";
                           }
                           prActionkeys.add(key);
                       }
				    }

				    if (YFCObject.equals(
                         m_dbRule.getRule_Category(),
				         "PRICING")) {
				        sAdjustmentElement = "OrderAdjustments";
				    }
                    else {
				        sAdjustmentElement = "ShippingAdjustments";
				    }
                    double dTotalAdj;

					for (String prActionKey : prActionkeys) {
					    boolean bIsZeroAdjustment = false;

                        // This will give the total adjustment applied by particular Pricing Rule action throughout entire cart
                        dTotalAdj = customActionsMap.get(prActionKey).getAdjustment();

						if(YFCDoubleUtils.equals(dTotalAdj,0) &&
										  !state.isZeroAdjustmentAllowed()) {
						   continue;
						}
                        // A total adjustment of 0.0 is valid here, but is processed accordingly
                        bIsZeroAdjustment = YFCDoubleUtils.equals(dTotalAdj,0.0);

						/*
						 *	Get all the lines where this particular rule action was applied
						 *	in the computed order.  We want to allocate the
						 *	adjustment applied by this action only across these
						 *	lines.
						 */

						lineIdx = -1;
                        // One aggregated action per action key collects the line weights. It is
                        // stored in distributeActionsMap and attached to the cart action in
                        // addCustomAdjustmentEntry.
                        MultiLineBasePricingAction mlbpa = new AggregatedMultiLineItemSingleUnitFlatDiscountAction();
                        // Weights are stored under a null price-type name; sUnitPrice_PriceType is
                        // never assigned.
                        String sUnitPrice_PriceType = null;

                       // From the OrderLines collection of Output Document , retrieve all the OrderLines
                       YFCElement outEl = outdoc.getDocumentElement().getChildElement("OrderLines");
                       for(YFCElement orderLineEl: outEl.getChildren("OrderLine")) {
						lineIdx++;
                        YFCElement lineAdjEl = null;
                        // retrieving the adjustments for the current OrderLine
                        if((lineAdjEl = orderLineEl.getChildElement(sAdjustmentElement)) !=null) {

                            for(YFCElement adjEl:lineAdjEl.getChildren("Adjustment")) {
                              // Retrieving PrAction Key from AdjustmentAction element
                              if (prActionKey.equals(adjEl.getChildElement("AdjustmentAction", true).getAttribute("PricingRuleActionKey"))) {
                                  ItemUOMStruct itemUOMStruct = new ItemUOMStruct(orderLineEl.getAttribute("ItemID"), orderLineEl.getAttribute("UnitOfMeasure"));
                                  double dAdjApplied = adjEl.getDoubleAttribute("AdjustmentApplied",0.0D);
                                  //how much of the total went towards this line
                                  //This can be negative or positive depending on the adjustment type

                                  double dTotalLineWeight = bIsZeroAdjustment ? 0.0 : (dAdjApplied/dTotalAdj);

                                  HashMap<String, ItemUOMPriceTypePriceStruct> priceTypeToLineWeight = new HashMap<String, ItemUOMPriceTypePriceStruct>();

                                  String sPath = "line[" + lineIdx + "]";
                                  // A copy of the line's extendedPrice property serves as the
                                  // carrier for the weight value, so the property held in the
                                  // state is not changed.
                                  RuleEngineDoubleProperty weight = state.getRuleEngineDoubleProperty(sPath, "extendedPrice").getBaseCopy();

                                  weight.setValue(dTotalLineWeight);

                                  ItemUOMPriceTypePriceStruct ptpStruct =
                                      new ItemUOMPriceTypePriceStruct(itemUOMStruct, weight, weight, orderLineEl.getBooleanAttribute("IsPriceLocked"),orderLineEl.getDoubleAttribute("Quantity"),lineIdx+"", sUnitPrice_PriceType);

                                  priceTypeToLineWeight.put(sUnitPrice_PriceType, ptpStruct);

                                  _cat.debug("Added a priceTypePriceStruct for custom rule distribution " + ptpStruct);
                                  mlbpa.addLineIndex((YPMRuleEngineState) m_state, itemUOMStruct, lineIdx+"",priceTypeToLineWeight, dTotalLineWeight);
                              }
                           }
                        }
                       }
                       distributeActionsMap.put(prActionKey, mlbpa);
				    }
                }

				//Create and execute the actions for the adjustments read per rule action.
               stampCustomAdjustments(state,customActionsMap,
            		   strRuleCategory,false,distributeActionsMap);

			}

			//Stamp the coupon attributes to disable the coupon from further processing.
			if(m_dbRule.isCouponRule()) {

				// Takes the first Coupon element whose CouponID matches this rule's coupon,
				// records the exit's status code for it and stamps the coupon markers on the
				// state.
				YFCElement elCoupons = outdoc.getDocumentElement().getChildElement("Coupons");
				YFCIterable<YFCElement> iterable = elCoupons.getChildren("Coupon");
				while(iterable.hasNext())
				{
					YFCElement couponEl = iterable.next();
					String sCouponID = couponEl.getAttribute("CouponID");
					if (YFCObject.equals(m_dbRule.getCoupon().getCoupon_ID(), sCouponID))
					{
						state.addRuleExecutionStatus(
								m_dbRule,
								null,
								couponEl.getAttribute("CouponStatusMsgCode"),
								true );

						// "cart" is used for order-level coupons; updateCouponStatusOnState
						// switches to target item keys for item rules.
						String sPropertyToCheck = "cart";

						updateCouponStatusOnState(
							state,
							sPropertyToCheck,
							sCouponID);
						break;

					}
				}
			}
		}

	}

	/*
	 * Creates an action for each rule action in customActionsMap, with the lines
	 * and the adjustment read for it, and executes it.
	 */

	private void stampCustomAdjustments(YPMRuleEngineState state,
                                           HashMap<String, CustomRuleActionStruct> customActionsMap,
                                           String ruleCategory,boolean isItemRule,
			                               HashMap<String, BasePricingAction> distributeActionsMap) {


	   // Each action key gets a fresh rule action built from the AdjustmentAction attributes of
	   // the first adjustment read for that key. YPM_RULE_APPLIED is recorded only when at least
	   // one key was read. Afterwards every rule-level action recalculates its total adjustment to
	   // apply.
	   if(customActionsMap.size() > 0) {

          for(String key :customActionsMap.keySet()) {
             // Get the PR Action and it related actionStruct
             CustomRuleActionStruct actionStruct = customActionsMap.get(key);

             YPM_Pricing_Rule_Action newRuleAction = YPM_Pricing_Rule_ActionBase.newInstance();

             newRuleAction.setAttributes(actionStruct.getAdjustmentEle().getChildElement("AdjustmentAction"));

             newRuleAction.setPricingRule(m_dbRule);
             //This will stamp the rule action on single lines or order
             //depending on type of lines.
             addCustomAdjustmentEntry(state,newRuleAction,customActionsMap,key,ruleCategory,
            		 isItemRule,distributeActionsMap);
          }

          state.addRuleExecutionStatus(m_dbRule, null,"YPM_RULE_APPLIED", true);
		}

	   // Recalculate the total adjustment to apply for every action of the rule.
	   for(IAction action: getEvaluatedRuleActions(null)) {
	       ((BasePricingAction)action).reTotalAdjustmentToApply();
	   }

	}



/**
 * Creates and executes the actions for one rule action key:
 * line actions for item rules and a cart action for order rules.
 */

 private void addCustomAdjustmentEntry(YPMRuleEngineState state ,YPM_Pricing_Rule_Action newRuleAction ,
                                           HashMap<String, CustomRuleActionStruct> customActionsMap,
                                           String ruleActionkey, String ruleCategory,boolean isItemRule,
                                           HashMap<String, BasePricingAction> distributeActionsMap)
    {

              // Item rules get, for each adjusted line, one flat per-unit line action per target
              // price type. Each one carries that line's own amount from the exit and is executed
              // at once. The lines are grouped under the first action already held for the SKU, or
              // a new DoNothingAction container.
              if(!YFCCommon.isVoid(customActionsMap.get(ruleActionkey))) {
                 //Gets the list of lines for which action got applied.
                 ArrayList<Integer> lineIds = customActionsMap.get(ruleActionkey).getLineIds();
                 //Total adjustment applied by action
                 double dAdjustment = customActionsMap.get(ruleActionkey).getAdjustment();
                if (isItemRule)
                {
                   for(Integer lineId:lineIds) {

                   String sPath = "line[" + lineId + "]";

                   ItemUOMStruct sku = (ItemUOMStruct)getString(sPath,"itemUOM").getProperty().getValue();
                   // The per-line amount replaces the action total, so each line receives exactly
                   // what the exit returned for it.
                   dAdjustment = customActionsMap.get(ruleActionkey).getAdjustment(lineId);
                   YPMPriceTypeUtils.PriceTypeLineStruct ptls =
                                 createPriceTypeLineStruct(state,sPath,lineId.toString(),sku);
                    MultiLineBasePricingAction itemAction = null;
                    List<IAction> actionsForItem = getEvaluatedRuleActions(sku);
                    // The first line of a SKU creates and registers the container through
                    // addAction. Later lines of the same SKU find it in m_itemActions and reuse
                    // it.
                    if(actionsForItem.isEmpty()) {
                       itemAction = new DoNothingAction();
                       itemAction.setRuleAction(newRuleAction);
                       addAction(itemAction, sku);
                       itemAction.setActionExecutionStatus("YPM_RULE_APPLIED", null, true);
                    } else {
                       itemAction = (MultiLineBasePricingAction) actionsForItem.get(0);
                    }

                    itemAction.addLineIndex(state, sku, String.valueOf(lineId),
                        ptls.getPriceTypeToUnitWeight(), ptls.getTotalLineWeight());
                    for (String sPriceTypeName : ptls.getPriceTypeToUnitWeight().keySet()) {
                        ItemSingleUnitFlatDiscountAction lineAction = new ItemSingleUnitFlatDiscountAction(lineId.intValue(),dAdjustment,
                            newRuleAction, null, null,sPriceTypeName);
                        itemAction.addChildAction(lineAction);
                        lineAction.execute(state);
                    }
                    // The priced line list is indexed like the state lines, so the same index
                    // marks the adjusted priced line as related.
                    Object oLine = state.getPriceable().getPricedEntity().getPricedLineList().get(lineId.intValue());
                    if ( oLine instanceof YPMPricedOrderLineImpl){
                        ((YPMPricedOrderLineImpl)oLine).setIsRelatedLine(true);
                    }
                 }
                } else {
                  // for order rules the adjustment is stamped on the header
                  if(!YFCCommon.isVoid(ruleCategory)) {
                	 // Order rules get one cart action whose filter always returns the exit's
                	 // total amount, whatever discount the action computes. The distribution
                	 // action is attached when one was built for this key.
                	 CartFlatDiscountAction cartAction = new CartFlatDiscountAction(newRuleAction);
                	 addAction(cartAction,null);
                	 if(distributeActionsMap.containsKey(ruleActionkey)) {
                		 cartAction.setDistributeAction(distributeActionsMap.get(ruleActionkey));
                	 }
                	 cartAction.setDiscountAdjustmentFilter(new CustomRuleDiscountAdjustmentFilter(dAdjustment));
                     cartAction.execute(state);
                     cartAction.setActionExecutionStatus("YPM_RULE_APPLIED", null, true);

                  }
               }
           }

       }

      /**
       * Groups this rule's adjustments by action key, using "null" when no key is given. The first
       * adjustment of a key sets the total and the element; later ones for the same key do not
       * change them. For item rules the per-line amount and element are also stored, the last one
       * winning per line. A line id is appended once for each adjustment read, so a line with two
       * adjustments for the same key is listed twice.
       */
      private void readCustomAdjustmentsApplied(
                                  YFCElement adjustmentsElement,
                                  Integer lineId,
                                  HashMap<String,CustomRuleActionStruct> customActionsMap,
                                  boolean bIsItemRule)
      {

   		YFCIterable<YFCElement> iterable =  adjustmentsElement.getChildren("Adjustment");
   		while(iterable.hasNext())
   		{
   			YFCElement adjEl = iterable.next();

               if(YFCCommon.equals(
                         m_dbRule.getPricing_Rule_Key(),
                         adjEl.getAttribute("PricingRuleKey")))
                  {
                    //The user exit output may not set the rule action key;
                    //such adjustments are grouped under the key "null".
                    String key = adjEl.getChildElement("AdjustmentAction", true).getAttribute("PricingRuleActionKey");
                    if(YFCCommon.isVoid(key))
                    {
                      key = "null";
                    }

                    CustomRuleActionStruct ruleActionStruct =
                                    customActionsMap.get(key);
                    if(YFCCommon.isVoid(ruleActionStruct))
                    {

                       ruleActionStruct = new CustomRuleActionStruct(bIsItemRule);
                       // The total comes from the first adjustment seen for the key only.
                       ruleActionStruct.setAdjustment(adjEl.getDoubleAttribute("AdjustmentApplied"));
                       ruleActionStruct.setAdjustmentEle(adjEl);
                       customActionsMap.put(key, ruleActionStruct);
                    }
                    if(bIsItemRule)
                    {
                       ruleActionStruct.setAdjustment(lineId,adjEl.getDoubleAttribute("AdjustmentApplied"));
                       ruleActionStruct.setAdjustmentEle(lineId,adjEl);
                    }
                    if (lineId != null)
                    {
                       ruleActionStruct.addLineIds(lineId);
                    }
                  }
            }
      }

  	/*
  	 * Holds the adjustment data of one rule action of a custom rule.
  	 * For item rules the adjustment and the adjustment element are also kept per line;
  	 * for order rules these maps are not initialized.
  	  */

    private class CustomRuleActionStruct
      {

        private ArrayList<Integer> lineIds = new ArrayList<Integer>();

        private double adjustment;

        private YFCElement adjustmentEle;

        private Map<Integer, Double> lineAdjMap = null;

        private Map<Integer, YFCElement> lineAdjElementMap = null;

        CustomRuleActionStruct (boolean bIsForItemRule)
        {
             if ( bIsForItemRule )
                {
                   lineAdjMap = new HashMap<Integer, Double>();
                   lineAdjElementMap = new HashMap<Integer,YFCElement> ();
                }
        }

        public ArrayList<Integer> getLineIds() {
            return lineIds;
        }

        public void addLineIds(int lineId) {
            lineIds.add(Integer.valueOf(lineId));
        }

        public void setLineIds(ArrayList<Integer> lineIds) {
            this.lineIds = lineIds;
        }

        public double getAdjustment() {
            return adjustment;
        }

        public void setAdjustment(double adjustment) {
            this.adjustment = adjustment;
        }

        public YFCElement getAdjustmentEle() {
            return adjustmentEle;
        }

        public void setAdjustmentEle(YFCElement adjustmentEle) {
            this.adjustmentEle = adjustmentEle;
        }

        public double getAdjustment(Integer lineId){
           return lineAdjMap.get(lineId).doubleValue();
        }

        public void setAdjustment(Integer lineId, double adjustment){
          lineAdjMap.put(lineId,new Double(adjustment));
       }

        public YFCElement getAdjustmentEle(Integer lineId) {
            return lineAdjElementMap.get(lineId);
        }

        public void setAdjustmentEle(Integer lineId,YFCElement adjustmentEle) {
           lineAdjElementMap.put(lineId,adjustmentEle);
        }

      }
    /**
     * Hook; by default a target is always present, so evaluate's target-missing branch never runs.
     */
    public boolean isRuleTargetPresent() {
		return true;
	}


	/**
	 * Subclasses build their actions here once validation and filtering have passed. Returning
	 * null or an empty list records YPM_RULE_CONDITION_NOT_SATISFIED.
	 */
	public abstract ArrayList<IAction> getRuleActions();

	private boolean skipCustomRuleExecution() {
		return skipCustomRuleExecution;
	}

	public void setSkipCustomRuleExecution(boolean skip) {
		skipCustomRuleExecution = skip;
	}


	public void setExclusivityId (String exclusivityId) {
	    m_exclusivityId = exclusivityId;
	}


	/**
	 * Falls back to "DEFAULT" when there is no rule or the rule's exclusivity id is void. The
	 * result is cached after the first call.
	 */
	public String getExclusivityId () {

		if(m_exclusivityId == null) {
			m_exclusivityId = m_dbRule == null ? "DEFAULT" : m_dbRule.getExclusivity_Id();
			if(YFCObject.isVoid(m_exclusivityId) ) {
				m_exclusivityId =  "DEFAULT";
			}
		}
		return m_exclusivityId;
	}

	/**
	 * Without a rule definition the priority is 0.
	 */
	public long getExclusivePriority() {
		return  m_dbRule == null ? 0l : m_dbRule.getPriority();
	}

	public void setExclusivityType(YPMExclusivityProcessor.ExclusivityType type) {
		m_exclusivityType = type;
	}

	/**
	 * ALL is used when there is no rule or no stored type. Otherwise the stored text must exactly
	 * match an enum constant name, because valueOf throws IllegalArgumentException for any other
	 * text.
	 */
	public YPMExclusivityProcessor.ExclusivityType getExclusivityType() {
		if(m_exclusivityType == null) {
			m_exclusivityType = m_dbRule == null
								? YPMExclusivityProcessor.ExclusivityType.ALL :
								YFCCommon.isVoid(m_dbRule.getExclusivity_Type())
								? YPMExclusivityProcessor.ExclusivityType.ALL
								: YPMExclusivityProcessor.ExclusivityType.valueOf(m_dbRule.getExclusivity_Type());
		}
		return m_exclusivityType;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<IAction> getActions() {
		return m_ruleAction;

	}

	public void clearActions() {
		m_ruleAction.clear();
      m_itemActions.clear();
	}

	/**
	 * After bundling, every lookup returns the whole rule-level list. Before that, a real item
	 * gets its own list or a new empty one, while null or the cart sentinel returns the rule-level
	 * list.
	 */
	public List<IAction> getEvaluatedRuleActions(ItemUOMStruct itemstruct) {
		if(b_isBundleActionSet) {
			return m_ruleAction;
		}
		if(itemstruct != null && !itemstruct.equals(m_cartItemStruct)) {
			return m_itemActions.containsKey(itemstruct)
			       		? m_itemActions.get(itemstruct)
			       		: new ArrayList<IAction>(0);
		} else {
          return m_ruleAction == null ? new ArrayList<IAction>(0) : m_ruleAction;
      }
	}

	/**
	 * Defers every action after the first when the rule targets the highest or lowest price and is
	 * not a fixed-price rule; the very first action is added as it is.
	 */
	public void addAction(MultiLineBasePricingAction bpa,ItemUOMStruct itemStruct,boolean isFixedPriceRule) {
		if(m_ruleAction.isEmpty() == false && isTargetHighestOrLowestPrice() && !isFixedPriceRule)  addAction(new DeferredAction(bpa),itemStruct);
		else addAction(bpa,itemStruct);
	}

	public void addAction(IAction action) {
		addAction(action,null);
	}

	/**
	 * For RULE_TYPE_ITEM_INST exclusivity, an action is wrapped in DeferredAction unless it
	 * already is one, is a bundled set, or the rule is bundled. Every action must be a
	 * BasePricingAction, because it is cast. Adding a flat-fee action changes the rule's
	 * exclusivity type, and adding a highest or lowest price action sets the matching flag on the
	 * exclusivity processor.
	 */
	public void addAction(IAction action,ItemUOMStruct itemStruct) {
		if(isExclusivityTypeRuleTypeItemInstance() &&!(action instanceof DeferredAction) &&
				!(action instanceof BundledActionSet) && !isBundleActionSet()) {
			action = new DeferredAction((BasePricingAction)action);
		}
		BasePricingAction actionToAdd = (BasePricingAction)action;
		YPMRuleEngineState state = getState();
		m_ruleAction.add(actionToAdd);
		actionToAdd.addActionTargetedItem(itemStruct);
		if(itemStruct != null) {
			if(!m_itemActions.containsKey(itemStruct)) {
				m_itemActions.put(itemStruct, new ArrayList<IAction>());
			}
			m_itemActions.get(itemStruct).add(actionToAdd);
		}
		if(actionToAdd.isFlatFee()) {
			state.getExclusivityProcessor().changeToFlatFeeExclusivityType(this);
		}
		if(!YFCCommon.isVoid(actionToAdd.getRuleAction()) && actionToAdd.isTargetHighestOrLowestPrice() && !actionToAdd.isRegularMixNMatchAbsOrPerItemRule()) {
			if(actionToAdd.isTargetLowestPrice()) state.getExclusivityProcessor().setHasLowestPriceRule(true);
			else state.getExclusivityProcessor().setHasHighestPriceRule(true);
		}
	}

	public boolean isBundleActionSet() {
		return b_isBundleActionSet;
	}

	public void setIsBundleActionSet(boolean value) {
		b_isBundleActionSet = value;
	}

	/**
	 * Replaces all per-item actions with one fixed-price bundled set. The trigger solution is used
	 * when the operator is ALL_ITEMS and the trigger and target sets hold the same items. The
	 * bundle flag is set even when there were no item actions to bundle.
	 */
	public void bundleActionsForFixedPrice(ComboCountSolution combinationSolution) {
		if(!m_itemActions.isEmpty()) {
			boolean useTriggerSolution = YFCCommon.equals(m_dbRule.getItem_Operator_Code(),"ALL_ITEMS") && getTriggerItems().size() == getTargetedItems().size()&& getTriggerItems().containsAll(getTargetedItems());
			BasePricingAction bundledActionSet = new FixedPriceBundledActionSet(m_itemActions,combinationSolution,useTriggerSolution);
			clearActions();
			addAction(bundledActionSet);
		}
		b_isBundleActionSet = true;
	}

	public void bundleActionForDistribute(ComboCountSolution triggerComboSolution, ComboCountSolution targetComboSolution) {
		// Unlike the fixed-price variant, this returns without setting the bundle flag when there
		// are no item actions.
		if(m_itemActions.isEmpty()) return;
		BasePricingAction bundledActionSet = new DistributeAcrossCombinationActionSet(m_itemActions,triggerComboSolution);
		clearActions();
		addAction(bundledActionSet);
		b_isBundleActionSet = true;
	}

	public Set<ItemUOMStruct> getTargetedItems() {
		return m_targetItems;
	}

	public Set<ItemUOMStruct> getTriggerItems() {
		return m_triggerItems;
	}

	/**
	 * Walks the cart's itemHighLowIndexMap in its own order, or in reverse when the action targets
	 * the lowest price. It keeps target items not already listed and skips price-locked entries
	 * when the rule ignores locked prices, so the result follows the price ordering.
	 */
	@SuppressWarnings("unchecked")
	public List<ItemUOMStruct> getItemsToCreateActionsFor(BasePricingAction action, Set<ItemUOMStruct> itemsToTarget) {
		List<ItemUOMStruct> itemList = new ArrayList<ItemUOMStruct>(itemsToTarget.size());
		TreeSet<ItemUOMPriceStruct> itemHighLowLineIndexSet = (TreeSet <ItemUOMPriceStruct>) getString("cart","itemHighLowIndexMap").getProperty().getValue();
		Iterator<ItemUOMPriceStruct> it = action == null || !action.isTargetLowestPrice() ?
	   	                                  itemHighLowLineIndexSet.iterator() :
		                                  itemHighLowLineIndexSet.descendingIterator();
		while (it.hasNext()) {
			ItemUOMPriceStruct item = it.next();
			if(itemsToTarget.contains(item.getItemUOMStruct())
					&& (!item.isPriceLocked() || !m_dbRule.ignoreRuleOnPriceLock())
					&& !itemList.contains(item.getItemUOMStruct())) {
				itemList.add(item.getItemUOMStruct());
			}
		}
		return itemList;
	}
	/**
	 * True only for non-COMBINATION item rules with mix-and-match enabled whose first action is
	 * not a fixed price.
	 */
	public boolean isMixNMatchAbsOrPerItemRule() {
		return m_dbRule!= null && m_dbRule.isItemRule() ? !YFCCommon.equals("COMBINATION",m_dbRule.getRule_Type()) &&
		    YFCCommon.equals("Y",m_dbRule.getEnable_Mix_N_Match_Items()) &&
		        !m_ruleAction.isEmpty() &&
		        !((BasePricingAction)m_ruleAction.get(0)).isFixedPrice() : false;
	}

	/**
	 * Looks at the first action only. It must not apply the adjustment to the remainder, must have
	 * no target occurrence limit, must apply to ALL, and must have a determination rule of
	 * ALL_ITEMS or none.
	 */
	public boolean isAllWithoutTargetOccurrenceLimit() {
		return !m_ruleAction.isEmpty() && !"Y".equals(((BasePricingAction)m_ruleAction.get(0)).getRuleAction().getApply_Adjustment_To_Remainder())
		       && YFCCommon.isVoid(((BasePricingAction)m_ruleAction.get(0)).getRuleAction().getTarget_Occurrence_Limit())
		       && "ALL".equals(((BasePricingAction)m_ruleAction.get(0)).getRuleAction().getWhen_To_Apply()) &&
		       ( "ALL_ITEMS".equals(((BasePricingAction)m_ruleAction.get(0)).getRuleAction().getTarget_Item_Determination_Rule()) ||
		       YFCObject.isVoid(((BasePricingAction)m_ruleAction.get(0)).getRuleAction().getTarget_Item_Determination_Rule()));
	}

	/**
	 * Same as isMixNMatchAbsOrPerItemRule, but the first action's target determination must also
	 * be ALL_ITEMS or void.
	 */
	public boolean isRegularMixNMatchAbsOrPerItemRule() {
		return m_dbRule!= null && m_dbRule.isItemRule() ? !YFCCommon.equals("COMBINATION",m_dbRule.getRule_Type()) &&
		    YFCCommon.equals("Y",m_dbRule.getEnable_Mix_N_Match_Items()) &&
		        !m_ruleAction.isEmpty() &&
		        !((BasePricingAction)m_ruleAction.get(0)).isFixedPrice() &&
		        ( "ALL_ITEMS".equals(((BasePricingAction)m_ruleAction.get(0)).getRuleAction().getTarget_Item_Determination_Rule()) ||
		          YFCObject.isVoid(((BasePricingAction)m_ruleAction.get(0)).getRuleAction().getTarget_Item_Determination_Rule())
		        )
		: false;
	}

	/**
	 * Item rules whose first action is not a fixed price, has a maximum absolute adjustment, and
	 * targets ALL_ITEMS or has no determination rule.
	 */
	public boolean isRegularWithMaxAbsoluteAdjustment() {
		return m_dbRule!= null && m_dbRule.isItemRule() ?
				!m_ruleAction.isEmpty() &&
		        !((BasePricingAction)m_ruleAction.get(0)).isFixedPrice() &&
		        !YFCObject.isVoid(((BasePricingAction)m_ruleAction.get(0)).getRuleAction().getMax_Absolute_Adjustment()) &&
		        ( "ALL_ITEMS".equals(((BasePricingAction)m_ruleAction.get(0)).getRuleAction().getTarget_Item_Determination_Rule()) ||
		                         YFCObject.isVoid(((BasePricingAction)m_ruleAction.get(0)).getRuleAction().getTarget_Item_Determination_Rule())
		         )
		: false;
	}

	/**
	 * True only when the rule ignores locked prices and the line is locked, either through its
	 * isPriceLocked flag or through any one of its price types.
	 */
	protected boolean ignoreRuleOnPriceLock(String path) {

		if(m_dbRule.ignoreRuleOnPriceLock()) {
			if("Y".equals(
					(String)getString(path, "isPriceLocked").getProperty().getValue())
			) {
				return true;
			}
			Map<String,
			    ItemUOMPriceTypePriceStruct> priceTypesToUnitWeight = getState().getPriceTypesToUnitWeight(path);
			for(ItemUOMPriceTypePriceStruct ptpStruct : priceTypesToUnitWeight.values()) {
				if(ptpStruct.isPriceLocked()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reads the first action of the rule definition, not the built actions. The regular
	 * mix-and-match and maximum-absolute-adjustment cases count as targeting the highest or lowest
	 * price too.
	 */
	public boolean isTargetHighestOrLowestPrice() {
		if(m_dbRule!= null && !YFCCommon.isVoid(m_dbRule.getPricing_Rule_ActionList()) && !m_dbRule.getPricing_Rule_ActionList().isEmpty()) {
			YPM_Pricing_Rule_Action action = (YPM_Pricing_Rule_Action)m_dbRule.getPricing_Rule_ActionList().get(0);
			return ("HIGH_PRICED_ITEM".equals(action.getTarget_Item_Determination_Rule()) ||
			"LOW_PRICED_ITEM".equals(action.getTarget_Item_Determination_Rule()) ||
			"SAME_LOW_PRICE_ITEM".equals(action.getTarget_Item_Determination_Rule()) ||
			isRegularMixNMatchAbsOrPerItemRule() || isRegularWithMaxAbsoluteAdjustment());
		}
		return false;
	}

	public boolean isExclusivityTypeRuleTypeItemInstance() {
		return getExclusivityType().equals(YPMExclusivityProcessor.ExclusivityType.RULE_TYPE_ITEM_INST);
	}


	public YFSContext getDBContext() {

		 return oCtx;
	}


	/**
	 * The item must be in itemLineIndexMap with at least one line. The price comes from its first
	 * line's unitPrice, and getNumeric creates 0.0 when that property is missing.
	 */
	protected Double getSKUPrice(ItemUOMStruct itemStruct) {

		Map<ItemUOMStruct, List<String>> itemLineIndexMap =
			(Map<ItemUOMStruct, List<String>>)
			    getString("cart", "itemLineIndexMap").getProperty().getValue();

		List<String> itemIndexes =
			itemLineIndexMap.get(itemStruct);
		IStateEntry ret = getNumeric(
			"line[" + itemIndexes.get(0) + "]",
			"unitPrice");

		return (Double) ret.getProperty().getValue();
	}

	/**
	 * The qualifier amount type chooses trigger or target items and their price types. The
	 * cumulative types take part only when rules are not processed sequentially by id. The
	 * extended weight of every price type on every non-locked line is summed. Example: trigger
	 * lines worth 30 and 20 give 50.0. A sum of 0 or less returns null, which callers treat as no
	 * extended-price qualifier.
	 */
	protected Double getTotalExtendedQualifierAmount(
							  Map<ItemUOMStruct, List<String>>
							        itemLineIndexMap,
							  BasePricingAction action) {

		Set<ItemUOMStruct>           listOfItems = null;
		Set<String>                priceTypeNames = null;
		double extendedQualifierAmount = 0.0;

		//depending on the quantity qualifier type , get the sum of
		//extended price.

		if (YFCCommon.equals(
			    YPMConstants.
			      YPM_ACTION_QUALIFY_AMOUNT_TYPE_TRIGGER_MINIMUM_TOTAL_EXTENDED_PRICE,
				action.getRuleAction().getQualifier_Amount_Type())
				|| ( (!getState().processRulesSequentiallyById() )
		                && YFCCommon.equals(
		                		YPMConstants.
		                		YPM_ACTION_QUALIFY_AMOUNT_TYPE_TRIGGER_MINIMUM_CUMULATIVE_EXTENDED_PRICE,
		                		action.getRuleAction().getQualifier_Amount_Type()) ))
		{

		   listOfItems = getTriggerItems();
		   priceTypeNames = getPricingCartRule().getTriggerPriceTypeNames();

		} else if (YFCCommon.equals(
				   YPMConstants.
				     YPM_ACTION_QUALIFY_AMOUNT_TYPE_TARGET_MINIMUM_TOTAL_EXTENDED_PRICE,
				  action.getRuleAction().getQualifier_Amount_Type()) ){

		   listOfItems = getTargetedItems();
		   priceTypeNames = ((YPMRuleEngineState) m_state).getTargetPriceTypeNames(getPricingCartRule());

		} else if ( (!getState().processRulesSequentiallyById() )
			           && YFCCommon.equals(
							  YPMConstants.
							YPM_ACTION_QUALIFY_AMOUNT_TYPE_TARGET_MINIMUM_CUMULATIVE_EXTENDED_PRICE,
							  action.getRuleAction().getQualifier_Amount_Type())
			  ) {

		   listOfItems = getTargetedItems();
		   priceTypeNames = ((YPMRuleEngineState) m_state).getTargetPriceTypeNames(getPricingCartRule());

		}


		if (!YFCCommon.isVoid(listOfItems)){

		   for(ItemUOMStruct triggerItem:listOfItems)
		   {
			   for(String lineIndex : itemLineIndexMap.get(
										  triggerItem))
			   {

			     if(!ignoreRuleOnPriceLock("line[" + lineIndex + "]"))
			     {
			       //Add the extended price of every price type of the line
			       //to the extendedQualifierAmount
			       for(String sPriceTypeName : priceTypeNames) {
			    	   extendedQualifierAmount +=
			    		   YPMPriceTypeUtils.getExtendedWeight(
			    			 getState() , "line[" + lineIndex + "]",
			    		       lineIndex,
			    		       sPriceTypeName, null).doubleValue();
			       }
			     }
			   }
		   }
		}
		return extendedQualifierAmount > 0.0
		       ? new Double(extendedQualifierAmount)
		       : null;
		}


	/**
	 * A void qualifier amount defaults to 1.0. With an extended amount, both the target count and
	 * the extended amount must reach their thresholds. For the unit-price type the item's price
	 * must reach the amount, and an item that fails is also removed from the target set. Otherwise
	 * only the count is compared. Example: tier quantity 3, count 3 and extended 49 against a
	 * qualifier of 50 gives false.
	 */
	protected boolean isValidActionTier(TieredQuantityActions tqa,
			                                      ItemUOMStruct itemStruct,
			                                      Double targetSKUCount,
			                                      Double actionTierQty,
			                                      Double extendedQualifierAmount) {

		BasePricingAction action = (BasePricingAction) tqa.getAction();

		Double actionQualifyierAmount =
							YFCCommon.
								isVoid(action.getRuleAction().
								      getQualifier_Amount())
								? 1.0
								: action.getRuleAction().
								      getQualifier_Amount().doubleValue();
        // If the qualifier amount is based on the extended price, then we would
        // have a non-null value for extendedQualifierAmount value.
        if ( !YFCCommon.isVoid(extendedQualifierAmount))
           return
        YFCDoubleUtils.greaterThanEqualTo(targetSKUCount, actionTierQty) &&
        YFCDoubleUtils.greaterThanEqualTo(extendedQualifierAmount,
                                          actionQualifyierAmount);

        else if ( !YFCCommon.isVoid(itemStruct) &&
				 YFCCommon.equals(YPMConstants.
				 		YPM_ACTION_QUALIFY_AMOUNT_TYPE_TARGET_MINIMUM_UNIT_PRICE,
						 action.getRuleAction().getQualifier_Amount_Type()) )
        {
          boolean qualifyingAmountTest = YFCDoubleUtils.greaterThanEqualTo(
            getSKUPrice(itemStruct), actionQualifyierAmount);
		  if(!qualifyingAmountTest) getTargetedItems().remove(itemStruct);
          return YFCDoubleUtils.greaterThanEqualTo(targetSKUCount, actionTierQty) &&
            qualifyingAmountTest;
        }
        else
		return YFCDoubleUtils.greaterThanEqualTo(targetSKUCount, actionTierQty);
	}
	/**
	 * Picks the tier whose qualified items give the largest combination count, with ties keeping
	 * the earlier tier, and narrows itemsToFilter to that tier's items. Returns null when no tier
	 * yields a positive count.
	 */
	protected ComboCountSolution getComboSolutionForMinQualifyAmount(List<TieredQuantityActions> m_quantityTiers,
			                                           CombinationCountUtil comboCountUtil, boolean isAndCombinations, boolean associateCategoryAttribute,
			                                           boolean isTrigger,
			                                           Set<ItemUOMStruct> itemsToFilter)
	{
		ComboCountSolution countSolution = null;
		List<ItemUOMStruct> selectedQualifiedItems = null;
		for(TieredQuantityActions actionQuantityTier : m_quantityTiers) {
			BasePricingAction action = (BasePricingAction) actionQuantityTier.getAction();
			List<ItemUOMStruct> qualifiedItems = getQualifiedItemsForAction(itemsToFilter, action);
			if(qualifiedItems.size() > 0) {

				Set<ItemUOMStruct> qualifiedItemSet = new HashSet<ItemUOMStruct>(qualifiedItems);

		        if(countSolution == null) {

		        	countSolution = comboCountUtil.getCombinationCount(isAndCombinations, associateCategoryAttribute, isTrigger, qualifiedItemSet);
		        	if(countSolution.getCombinationCount() > 0) {
		        		selectedQualifiedItems = qualifiedItems;
		        	}
		        	else {
		        		countSolution = null;
		        	}

		        } else  {

		        	ComboCountSolution tempCountSolution = comboCountUtil.getCombinationCount(
		        		isAndCombinations,
		        		associateCategoryAttribute,
		        		isTrigger, qualifiedItemSet);
		        	if(countSolution.getCombinationCount() < tempCountSolution.getCombinationCount()) {
		        		countSolution = tempCountSolution;
		        		selectedQualifiedItems = qualifiedItems;
		        	}

		        }
			}

		}

		if(selectedQualifiedItems != null) {
			itemsToFilter.retainAll(selectedQualifiedItems);
		}

		return countSolution;
	}

	/**
	 * An item qualifies when its first line's unit price is at least the action's qualifier
	 * amount.
	 */
	protected List<ItemUOMStruct> getQualifiedItemsForAction(
			Collection<ItemUOMStruct> itemsToFilter,
			BasePricingAction action) {
		Double qualifiyingAmount =   action.getRuleAction().getQualifier_Amount();
		List<ItemUOMStruct> qualifiedItems = new ArrayList<ItemUOMStruct>();
		if(!YFCCommon.isVoid(itemsToFilter)) {
			for(ItemUOMStruct itemStruct : itemsToFilter) {
				double unitprice = getSKUPrice(itemStruct);
				if(YFCDoubleUtils.greaterThanEqualTo(unitprice, qualifiyingAmount))  {
					qualifiedItems.add(itemStruct);
				}
			}
		}
		return qualifiedItems;
	}

	/**
	 * Scans tiers from the highest index down and takes the first with a positive combination
	 * count. Example: with three tiers, tier 2 having no qualified items and tier 1 a count of 2,
	 * returns 1. The trigger set is then narrowed to the last tier examined: the chosen tier, or
	 * tier 0 when none was chosen and tier 0 was reached.
	 */
	protected int getActionTierForTriggerMinUnitPriceForTotalRule(List<TieredAmountActions> m_discountTiers) {

		int selectedTierIndex = -1;
		boolean isAndCombinations = YFCCommon.equals("ALL_ITEMS",m_dbRule.getItem_Operator_Code());
		boolean associateCategoryAttribute = YFCCommon.equals("Y",m_dbRule.getAssociate_Inclusion_Category_Attribute_For_Trigger());
		CombinationCountUtil comboCountUtil = new CombinationCountUtil(this, getState());
		ComboCountSolution countSolution = null;
		List<ItemUOMStruct> qualifiedItems = null;
		for(int i = m_discountTiers.size() - 1; i >= 0; i--) {

			TieredAmountActions actionAmountTier = m_discountTiers.get(i);
			BasePricingAction action = (BasePricingAction) actionAmountTier.getAction();
			qualifiedItems = getQualifiedItemsForAction(m_triggerItems, action);

			if(qualifiedItems.size() > 0) {

		        if(countSolution == null) {
		        	Set<ItemUOMStruct> qualifiedItemSet = new HashSet<ItemUOMStruct>(qualifiedItems);
		        	countSolution = comboCountUtil.getCombinationCount(isAndCombinations, associateCategoryAttribute, true, qualifiedItemSet);
		        	if(countSolution.getCombinationCount() > 0) {
		        		selectedTierIndex =i;
		        		break;
		        	}
		        	countSolution = null;
		        }
			}

		}
		if(qualifiedItems != null) {
			m_triggerItems.retainAll(qualifiedItems);
		}
		return selectedTierIndex;
	}

	/*
	 * Returns the index of the amount tier whose qualified target items give
	 * the highest calculated qualifying amount, or -1 if no tier has qualified items.
	 * The target items are reduced to the qualified items of the selected tier.
	 */

	protected int getActionTierForTargetMinUnitPriceForTotalRule(List<TieredAmountActions> m_discountTiers) {
		// Starts at 0.0, so the first tier with qualified items and a non-negative total is always
		// taken.
		int selectedTierIndex = -1;
		Collection<ItemUOMStruct> selectedQualifiedItems = null;
		Double calculatedMaxQualifyAmount = 0.0D;
		//Start from the last tier and select the tier with the max calculated qualifying amount
		for(int i = m_discountTiers.size() - 1; i >= 0; i--) {
			TieredAmountActions taa = m_discountTiers.get(i);
			BasePricingAction action = (BasePricingAction) taa.getAction();
			Collection<ItemUOMStruct> qualifiedItems = getQualifiedItemsForAction(m_targetItems, action);
			if(qualifiedItems.size() > 0) {
			 Double calculatedQualifyAmount = getState().getExclusivityProcessor().
					 getTotalForRule(this,
							 qualifiedItems,
							 null,
							 ((YPMRuleEngineState) m_state).getTargetPriceTypeNames(getPricingCartRule()));
			  // Because of the >= comparison, a lower-index tier with an equal total replaces a
			  // higher one. A highest-price action stops the scan at the first match; a
			  // lowest-price action keeps scanning.
			  if(YFCDoubleUtils.greaterThanEqualTo(calculatedQualifyAmount,calculatedMaxQualifyAmount)) {
				selectedTierIndex = i;
				selectedQualifiedItems = qualifiedItems;
				calculatedMaxQualifyAmount = calculatedQualifyAmount;
				if(action.isTargetHighestOrLowestPrice() && !action.isTargetLowestPrice()) {
					break;
				}
			  }

			}

		}
		if(selectedQualifiedItems != null) {
			m_targetItems.retainAll(selectedQualifiedItems);
		}
		return selectedTierIndex;
	}

	/*
	 * Validates the amount tier of an action against the calculated cart amount.
	 * For qualifier types based on the extended price, the extended qualifier amount
	 * must also reach the qualifier amount of the action.
	 */
	protected boolean isValidActionTierForOrderTotal(TieredAmountActions taa,MultiLineBasePricingAction mlbpa,Double amount, Double extendedQualifierAmount) {
		// A void qualifier amount defaults to 1.0, the same as in isValidActionTier.
		BasePricingAction action = (BasePricingAction) taa.getAction();
		Double actionQualifyierAmount =
			YFCCommon.isVoid(action.getRuleAction().getQualifier_Amount()) ?
			1.0 :
		    action.getRuleAction().getQualifier_Amount().doubleValue();
		if(YFCCommon.equals(YPMConstants.
				YPM_ACTION_QUALIFY_AMOUNT_TYPE_TARGET_MINIMUM_TOTAL_EXTENDED_PRICE,
				action.getRuleAction().getQualifier_Amount_Type())
				||
				YFCCommon.equals(YPMConstants.
						YPM_ACTION_QUALIFY_AMOUNT_TYPE_TRIGGER_MINIMUM_TOTAL_EXTENDED_PRICE,
						action.getRuleAction().getQualifier_Amount_Type())
						||considierCumulativeExtendedPrice(action) ) {
			// Extended-price types with no extended amount fail outright; the amount tier alone is
			// not enough for them.
			if(!YFCCommon.isVoid(extendedQualifierAmount)){
				return YFCDoubleUtils.greaterThanEqualTo(extendedQualifierAmount,actionQualifyierAmount) &&
				        YFCDoubleUtils.greaterThanEqualTo(amount,taa.getAmount());
			}
			return false;
		}
		return
        	  YFCDoubleUtils.greaterThanEqualTo(amount,taa.getAmount());

	}

	/**
	 * The cumulative types apply only when rules are not processed sequentially by id.
	 */
	protected boolean considierCumulativeExtendedPrice(BasePricingAction action) {
		return !getState().processRulesSequentiallyById() &&
 (YFCCommon.equals(YPMConstants.YPM_ACTION_QUALIFY_AMOUNT_TYPE_TARGET_MINIMUM_CUMULATIVE_EXTENDED_PRICE,action.getRuleAction().getQualifier_Amount_Type()) ||
	YFCCommon.equals(YPMConstants.YPM_ACTION_QUALIFY_AMOUNT_TYPE_TRIGGER_MINIMUM_CUMULATIVE_EXTENDED_PRICE,action.getRuleAction().getQualifier_Amount_Type()));
	}

	/**
	 * Falls back to the action's own filter. For coupon rules with an override, it creates a
	 * MaxAbsoluteAdjustmentFilter, flagged as surcharge for SURCHARGE rules, or passes the
	 * overrides to the existing filter, and sets the result on the action. May return null.
	 */
	public IDiscountAdjustmentFilter applyCouponOverrides(IDiscountAdjustmentFilter discountFilter, BasePricingAction bpa) {
		if(discountFilter == null) {
			discountFilter = bpa.getDiscountAdjustmentFilter();
		}
		if((m_dbRule.isCouponRule())&&(null != getOverride_Adjustment() || null != getOverride_Max_Adjustment())) {
			if(discountFilter == null) {
				discountFilter = new MaxAbsoluteAdjustmentFilter(YFCCommon.equals(m_dbRule.getRule_Type(),"SURCHARGE"),getOverride_Adjustment(),getOverride_Max_Adjustment());
			}else {
				discountFilter.updateOverrideValues(getOverride_Adjustment(), getOverride_Max_Adjustment());
			}
			bpa.setDiscountAdjustmentFilter(discountFilter);
		}
		return discountFilter;
	}

	/**
	 * Coupon overrides are applied only when no filter is passed in. The result, possibly null, is
	 * always set on the action.
	 */
	public IDiscountAdjustmentFilter applyMaxAbsoluteAdjustmentFilter(IDiscountAdjustmentFilter discountFilter, BasePricingAction bpa) {

		if(discountFilter == null) {
			discountFilter = bpa.getDiscountAdjustmentFilter();
			discountFilter = applyCouponOverrides(discountFilter, bpa);
		}
		bpa.setDiscountAdjustmentFilter(discountFilter);
		return discountFilter;
	}

	public ReferenceLimitFilter getReferenceLimitFilter() {
		return getReferenceLimitFilter(null, null);
	}

	/**
	 * Null unless the rule has a coupon with at least one valid reference. The count is capped by
	 * the combination count and then multiplied by the target quantity. Example: 5 valid
	 * references, a combination count of 3 and a target quantity of 2 give a limit of 6.
	 */
	public ReferenceLimitFilter getReferenceLimitFilter(Double dTargetQuantity, Double dCombinationCount) {
		ReferenceLimitFilter refLimitFilter = null;
		if(getPricingCartRule() != null && getPricingCartRule().getCoupon() != null && getNumValidReferences() > 0) {
			double dCouponReferences = getNumValidReferences();
			if(!YFCCommon.isVoid(dCombinationCount) && YFCDoubleUtils.greaterThan(dCouponReferences, dCombinationCount)) {
				dCouponReferences = dCombinationCount;
			}
			if(!YFCCommon.isVoid(dTargetQuantity)) {
				dCouponReferences = dCouponReferences * dTargetQuantity;
			}
			refLimitFilter = new ReferenceLimitFilter(new Double(dCouponReferences));
		}
		return refLimitFilter;
	}

	/**
	 * The RejectedPricingRule methods here do nothing; rejections are recorded through separate
	 * RejectedPricingRuleImpl objects.
	 */
	public void addRejectionReason(String name,String value) {
    	//do nothing
	}

	public void addRejectionReason(YPMRejectionReason rejectionReason) {
		//do nothing
	}

	public void addRejectionReasons(List<YPMRejectionReason> rejectionReasonList) {
		//do nothing
	}

	public List<YPMRejectionReason> getRejectionReasons() {
		//do nothing
		return null;
	}

	public String getStatusMsgCode() {
		//do nothing
		return null;
	}

	public void setStatusMsgCode(String pricingRuleStatus) {
		//do nothing
	}

	/**
	 * Splits each string from getReferencesForRuleCriteriaState on "||". The first character is
	 * skipped, and the criteria type runs up to the first separator. Attribute, Category and
	 * ItemID types each read their own fields. The final two fields become AvailableQty and
	 * CriteriaQty, so a string ending "||4.0||6.0" gives 4.0 and 6.0.
	 */
	protected List<YPMRejectionReason> constructComboRejectionReason(RuleCriteriaState criteria) {
		List<YPMRejectionReason> rejectionReasonList = new ArrayList<YPMRejectionReason>();
		for (String refString : getReferencesForRuleCriteriaState(criteria)) {

		YPMRejectionReasonImpl rejectionReason = new YPMRejectionReasonImpl();

		String criteriaType = refString.substring(1, refString.indexOf("||"));
		refString = refString.substring(refString.indexOf("||") + 2);

		if (YFCObject.equals(criteriaType, "Attribute")) {
			rejectionReason.addRejectionReasonAttribute("AttributeDomainID", refString.substring(0, refString.indexOf("||")));
			refString = refString.substring(refString.indexOf("||") + 2);
			rejectionReason.addRejectionReasonAttribute("AttributeGroupID", refString.substring(0, refString.indexOf("||")));
			refString = refString.substring(refString.indexOf("||") + 2);
			rejectionReason.addRejectionReasonAttribute("GroupID", refString.substring(0, refString.indexOf("||")));
			refString = refString.substring(refString.indexOf("||") + 2);
			rejectionReason.setName("AttributeID");
			rejectionReason.setValue(refString.substring(0, refString.indexOf("|")));
			refString = refString.substring(refString.indexOf("|") + 1);
			refString = refString.substring(refString.indexOf("||") + 2);
		} else if (YFCObject.equals(criteriaType, "Category")) {
			rejectionReason.addRejectionReasonAttribute("CategoryPath", refString.substring(0, refString.indexOf("||")));
			refString = refString.substring(refString.indexOf("||") + 2);
			rejectionReason.setName("CategoryID");
			rejectionReason.setValue(refString.substring(0, refString.indexOf("||")));
		} else if (YFCObject.equals(criteriaType, "ItemID")) {
			rejectionReason.setName("ItemID");
			rejectionReason.setValue(refString.substring(0, refString.indexOf("||")));
		}
		refString = refString.substring(refString.indexOf("||") + 2);
		rejectionReason.addRejectionReasonAttribute("AvailableQty", refString.substring(0, refString.indexOf("||")));
		refString = refString.substring(refString.indexOf("||") + 2);
		rejectionReason.addRejectionReasonAttribute("CriteriaQty", refString);

		rejectionReasonList.add(rejectionReason);
		}

		return rejectionReasonList;
	}

	/**
	 * Each property group is removed from the criteria as it is read, so the criteria state is
	 * empty afterwards and a second call returns nothing.
	 */
	protected List<String> getReferencesForRuleCriteriaState(RuleCriteriaState criteriaState) {
		List<String> violationReferences = new ArrayList<String>();
		for (Iterator<ItemPropertyGroup> propGroupIter = criteriaState.getCriteria().iterator(); propGroupIter.hasNext();)
		{
			ItemPropertyGroup propGroup = propGroupIter.next();
			for (Iterator<ItemProperty> propIter = propGroup.iterator(); propIter.hasNext();)
			{
				ItemProperty property = propIter.next();
				violationReferences.add(
						   property.getReference() + "||"
						+ criteriaState.getTotalQty() + "||"
						+ criteriaState.getConditionQty());
			}
			propGroupIter.remove();
		}
		return violationReferences;
	}
    /**
     * Returns false at once when no limit is set. The customer limit is checked first, then the
     * overall limit, each against usage on other orders. The smaller remaining count is passed on
     * so that surplus references can be invalidated. Example: a customer limit of 5 with 3 used
     * leaves 2, and an overall limit of 10 with 9 used leaves 1, so the overall limit is used with
     * 1 remaining.
     */
    private boolean hasReachedRedemptions()
    {

        if (
            YFCObject.isVoid(m_dbRule.getOverall_Redemption_Limit())
            && YFCObject.isVoid(m_dbRule.getCustomer_Redemtpion_Limit()))
        {
            return false;
        }

        boolean limitReached = false;

        boolean useOverAllLimit = false;
        long remainingCount = Long.MAX_VALUE;

        String method = "hasReachedRedemptions";
        _cat.beginTimer(method);
       try {

            YPMRuleEngineState state = getState();
            if (!YFCObject.isVoid(
                    m_dbRule.getCustomer_Redemtpion_Limit()))
            {
                long actualCount =
                    hasReachedRedemptionCount(
                        m_dbRule.getCustomer_Redemtpion_Limit(),
                        true);

                if (actualCount >=
                        m_dbRule.getCustomer_Redemtpion_Limit())
                {
                    limitReached = true;

                    Map<String, Object> statusAttribute =
                        new HashMap<String, Object>();

                    statusAttribute
                        .put(
                            "CustomerRedemptionLimit",
                            m_dbRule.getCustomer_Redemtpion_Limit());
                    state.addRuleExecutionStatus(
                        m_dbRule,
                        statusAttribute,
                        "YPM_CUSTOMER_REDEMPTION_LIMIT_REACHED",
                        false);
                }
                else
                {
                    remainingCount =
                        m_dbRule.getCustomer_Redemtpion_Limit()
                            - actualCount;
                }
            }
            if (!limitReached
                && !YFCObject.isVoid(
                    m_dbRule.getOverall_Redemption_Limit()))
            {
                long actualCount =
                    hasReachedRedemptionCount(
                        m_dbRule.getOverall_Redemption_Limit(),
                        false);
                if (actualCount >=
                        m_dbRule.getOverall_Redemption_Limit())
                {
                    limitReached = true;

                    Map<String, Object> statusAttribute =
                        new HashMap<String, Object>();

                    statusAttribute
                        .put(
                            "OverallRedemptionLimit",
                            m_dbRule.getOverall_Redemption_Limit());
                    state.addRuleExecutionStatus(
                        m_dbRule,statusAttribute,
                    	"YPM_OVERALL_REDEMPTION_LIMIT_REACHED",false);
                }
                else
                {
                    long overallRemaining =
                        m_dbRule.getOverall_Redemption_Limit()
                            - actualCount;
                    if (overallRemaining < remainingCount)
                    {

                        remainingCount = overallRemaining;
                        useOverAllLimit = true;
                    }
                }
            }

            if (!limitReached)
            {

                validateInOrderRefs(
                    remainingCount,
                    !YFCObject.isVoid(
                        m_dbRule
                            .getCustomer_Redemtpion_Limit()),
                    useOverAllLimit);
            }
       }  finally {
            _cat.endTimer(method);
        }
        return limitReached;
    }

	/**
	 * Matches the rule's organization code and its rule name as PromotionID. It can exclude the
	 * current order. Customer queries also match the customer id and contact id, and a void value
	 * on the priceable matches a void column.
	 */
	private PLTQueryBuilder getPromotionUsageQuery(
            YPM_Promotion_UsageDBHome promotionUsageDBHome,
                                       boolean isCustomerQuery,
    								   boolean queryOtherOrders)
    {
        String orderRef =
            getState().getPriceable().getOrder_Reference();

        PLTQueryBuilder promotionUsageQuery =
            new PLTQueryBuilder(promotionUsageDBHome, true);

        promotionUsageQuery.appendString(
            promotionUsageDBHome.getColumnName("OrganizationCode"),
            "=",
            m_dbRule.getOrganization_Code());
        promotionUsageQuery.appendAND();
        promotionUsageQuery.appendString(
            promotionUsageDBHome.getColumnName("PromotionID"),
            "=",
            m_dbRule.getPricing_Rule_Name());
        if (queryOtherOrders)
        {
            promotionUsageQuery.appendAND();
            promotionUsageQuery.appendString(
                promotionUsageDBHome.getColumnName("OrderReference"),
                "<>",
                orderRef);
        }

        if (isCustomerQuery)
        {
            promotionUsageQuery.appendAND();

            if (YFCObject.isVoid(
                getState().getPriceable().getCustomer_Id()))
            {
                promotionUsageQuery.appendVoid(
                    promotionUsageDBHome
                        .getColumnName("CustomerID"));

            }
            else
            {
                promotionUsageQuery.appendString(
                    promotionUsageDBHome
                        .getColumnName("CustomerID"),
                    "=",
                    getState().getPriceable().getCustomer_Id());
            }
            promotionUsageQuery.appendAND();
            if (YFCObject.isVoid(
                getState()
                    .getPriceable()
                    .getCustomer_Contact_Id()))
            {
                promotionUsageQuery.appendVoid(
                    promotionUsageDBHome
                        .getColumnName("CustomerContactID"));
            }
            else
            {
                promotionUsageQuery.appendString(
                    promotionUsageDBHome
                        .getColumnName("CustomerContactID"),
                    "=",
                    getState()
                        .getPriceable()
                        .getCustomer_Contact_Id());
            }
        }
        return promotionUsageQuery;
    }

    /**
     * Counts usage rows on other orders, filtered by customer when isCustomerQuery is true.
     */
    private long hasReachedRedemptionCount(
        long limit,
        boolean isCustomerQuery)
    {

        YPM_Promotion_UsageDBHome promotionUsageDBHome =
            YPM_Promotion_UsageDBHome.getInstance();

        PLTQueryBuilder promotionUsageQuery =
            getPromotionUsageQuery(promotionUsageDBHome, isCustomerQuery, true);

        int actualCount =
            promotionUsageDBHome.countWithWhere(
                getDBContext(),
                promotionUsageQuery);

        return actualCount;

    }

    /**
     * Looks up usage of this rule's references across all orders. A reference used on another
     * order becomes invalid and is not counted; one used on this order stays valid and counts. If
     * the count still exceeds the limit, unused references are invalidated from the end of the
     * sorted list. Example: a limit of 2 and 4 unused references invalidate the last two.
     */
    private void validateInOrderRefs(
        long limit,
        boolean isCustomerQuery,
        boolean useOverAllLimit)
    {

        if (getReferenceList().isEmpty())
        {
            return;
        }

        int index = 0;
        String[] refs =
            new String[getReferenceList().size()];
        for (YPMPricingCouponLineReference ref :
                getReferenceList())
        {
            refs[index++] = ref.getReference_Id();
        }

        YPM_Promotion_UsageDBHome promotionUsageDBHome =
            YPM_Promotion_UsageDBHome.getInstance();

        PLTQueryBuilder promotionUsageQuery =
            getPromotionUsageQuery(promotionUsageDBHome, false,false);
        promotionUsageQuery.appendAND();

        promotionUsageQuery.appendStringForIN(
            promotionUsageDBHome.getColumnName(
                "PromotionReference"),
            refs);

        List<YPM_Promotion_Usage> usageRecs =
            promotionUsageDBHome.listWithWhere(
                getDBContext(),
                promotionUsageQuery,
                Integer.MAX_VALUE);

        List<YPMPricingCouponLineReference> unusedRefs =
            new ArrayList<YPMPricingCouponLineReference>(
                getReferenceList().size());

        String orderRef =
            getState().getPriceable().getOrder_Reference();

        // Starts from every reference and drops one for each reference already used on another
        // order.
        int numRefs = getReferenceList().size();
        if (usageRecs.isEmpty())
        {

            unusedRefs.addAll(getReferenceList());
        }
        else
        {
            Iterator<YPMPricingCouponLineReference> refIter =
                getReferenceList().iterator();
            while (refIter.hasNext())
            {
                YPMPricingCouponLineReference ref = refIter.next();
                Iterator<YPM_Promotion_Usage> usageRecIter =
                    usageRecs.iterator();
                YPM_Promotion_Usage matchingRefRec = null;
                while (usageRecIter.hasNext())
                {
                    YPM_Promotion_Usage rec =
                        usageRecIter.next();

                    if (ref.getReference_Id().equals(
                        rec.getPromotion_Reference()))
                    {

                        matchingRefRec = rec;
                        if (!rec.getOrder_Reference()
                            .equals(orderRef))
                        {

                            ref.setIsValid(false);
                            ref
                                .setReference_Status_Msg_Code(
                                		"YPM_CODE_APPLIED_TO_ANOTHER_ORDER" );
                            numRefs--;
                        }
                        // Removing the matched record means each usage record can match only one
                        // reference.
                        usageRecIter.remove();
                        break;
                    }
                }

                if (matchingRefRec == null)
                {
                    unusedRefs.add(ref);
                }
            }
        }

        ListIterator<YPMPricingCouponLineReference> unusedRefsIter =
            unusedRefs.listIterator(unusedRefs.size());

        long remaining = limit - numRefs;
        while (remaining < 0 && unusedRefsIter.hasPrevious())
        {
            YPMPricingCouponLineReference ref =
                unusedRefsIter.previous();
            unusedRefsIter.remove();
            ref.setIsValid(false);
            // The status names the overall limit when that limit was the tighter one, or when no
            // customer limit exists.
            if (useOverAllLimit || !isCustomerQuery)
            {
                ref
                    .setReference_Status_Msg_Code(
                    		"YPM_OVERALL_REDEMPTION_LIMIT_REACHED");
            }
            else
            {
                ref
                    .setReference_Status_Msg_Code(
                    		"YPM_CUSTOMER_REDEMPTION_LIMIT_REACHED");
            }
            remaining++;
        }
    }

	/**
	 * Orders references by sequence when both have one, and otherwise, or on a tie, by reference
	 * id when both have one. Returns 0 when neither key decides.
	 */
	private static class ReferenceCompare
			implements Comparator<YPMPricingCouponLineReference> {
		public int compare (
				YPMPricingCouponLineReference o1,
				YPMPricingCouponLineReference o2) {
			int rc = 0;
			if (!YFCObject.isVoid(o1.getReference_Sequence()) && !YFCObject.isVoid(o2.getReference_Sequence())) {
				rc = o1.getReference_Sequence().compareTo(o2.getReference_Sequence());
			}
			if(rc == 0 &&
					!YFCObject.isVoid(o1.getReference_Id()) && !YFCObject.isVoid(o2.getReference_Id())) {
			   rc =  o1.getReference_Id().compareTo(o2.getReference_Id());
			}
			if (rc == 0) {
				Integer.valueOf(o1.hashCode()).compareTo(Integer.valueOf(o2.hashCode()));
			}
			return rc;
		}
	}

	/**
	 * Line distribution is off when the adjustment is spread across the combination. Otherwise a
	 * cart-level "Y" turns it on, and without that the rule's own setting decides.
	 */
	public boolean isDistributionEnabled() {

		// Line distribution is disabled when the adjustment is distributed across the combination.
		if("Y".equals(m_dbRule.getDistribute_Adjustment_Across_Combo())) {
			return false;
		}

		String sDristribute =
			(String) getString(
						"cart",
						"distributeLineAdjustments")
							.getProperty().getValue();

		return YFCCommon.equals("Y", sDristribute) ? true : m_dbRule.distributeAdjustment();
	}

	/**
	 * Only COMBINATION rules get an nth-item struct; every other rule returns null.
	 */
	public NthItemStruct getNthItemStruct(MultiLineBasePricingAction mlbpa, double timesToApply, double criteriaQty) {
		NthItemStruct ret = null;
		if(getPricingCartRule() != null && YFCCommon.equals(getPricingCartRule().getRule_Type(),"COMBINATION")) {
			ret = new NthItemStruct(mlbpa,criteriaQty);
		}
		return ret;
	}

	/**
	 * Builds the line's price-type weights using the state's target price types for this rule.
	 */
	protected YPMPriceTypeUtils.PriceTypeLineStruct createPriceTypeLineStruct(
			YPMRuleEngineState state,
			String sPath ,
			String lineId,
			ItemUOMStruct sku
	) {
		return YPMPriceTypeUtils.createPriceTypeLineStruct(state,
				sPath ,
				lineId,
				sku,
				state.getTargetPriceTypeNames(getPricingCartRule()));
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("RuleName=").append(
			getPricingCartRule() != null ?
				getPricingCartRule().getPricing_Rule_Name() :
				"");
		return sb.toString();
	}

    /**
     * The engine state must be a YPMRuleEngineState, because the cast here is used by every state
     * read in this class.
     */
    public YPMRuleEngineState getState() {
        return (YPMRuleEngineState) super.getState();
    }

    /**
     * Marks the last action as the rule's last action only when the state holds preferred
     * adjustments for this rule's name and that action is a BasePricingAction.
     */
    public void flagLastAction() {
    	IAction ruleAct = null;
    	if(getState().getPreferredAdjustments().containsKey(m_dbRule.getPricing_Rule_Name())
    		&& m_ruleAction.size() > 0
    		&& (ruleAct = m_ruleAction.get(m_ruleAction.size() - 1)) instanceof BasePricingAction) {
    		((BasePricingAction) ruleAct).setIsLastActionInRule(true);
    	}
    }

	/**
	 * Always yields the fixed amount the user exit returned, whatever discount is asked about.
	 * canApply is always true, the remaining amount is 0, and the update, filter and override
	 * methods do nothing.
	 */
	public class CustomRuleDiscountAdjustmentFilter implements IDiscountAdjustmentFilter {

    	private double dAdjToEnforce;

    	CustomRuleDiscountAdjustmentFilter(double dAdj) {
    		dAdjToEnforce = dAdj;
    	}

		public Double getMaxAdjustment() {
			return dAdjToEnforce;
		}

		public double getApplicableDiscount(double discountToBeValidated) {
			return dAdjToEnforce;
		}

		public double getApplicableDiscount(double discountToBeValidated, boolean updateRemaining) {
			return dAdjToEnforce;
		}

		public boolean canApply(double adj) {
			return true;
		}

		public void updateState(double adj) {
		}

		public double getRemaining() {
			return 0.0d;
		}

		public void filter(Set<ItemUOMStruct> oFilteredItemList) {
		}

		public void updateOverrideValues(Double overrideAdjustment,Double overrideMaxAdjustment) {
		}

		public void setOverride_Adjustment(Double overrideAdjustment) {
		}

		public void reset() {
		}

    }
}
