/*
 * Builds a PromotionRule from the pricing rule's included trigger or target categories, attribute
 * groups and items. It turns the given cart items into ItemBeans and passes both to
 * ItemComboCount.solve. Criteria and beans both use the property name ITEM and key values, so
 * matching in ItemPropertyGroup depends only on those keys; references are ignored because
 * ItemProperty equality skips them. A bean's categories and attributes are read from the rule
 * engine state's cart entries, and a missing entry leaves the bean with only its own item key. The
 * rule, state and database rule are fixed at construction, and nothing is kept between calls.
 */
package com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated;

import com.comergent.api.appservices.rulesEngine.IStateEntry;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Attribute_Value;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Category;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Item;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Target_Attribute_Value;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Target_Category;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Target_Item;
import com.pelmevel.shared.ypm.struct.ItemAttributeStruct;
import com.pelmevel.shared.ypm.struct.ItemCategoryStruct;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingRule;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.ComboCountSolution;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.ITEM_OPERATOR;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.ItemBean;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.ItemComboCount;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.ItemProperty;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.PromotionRule;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.RuleCriteria;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.util.YPMUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Counts a rule's combinations among the given cart items. The criteria come from the rule's
 * included trigger (or target) lists: one per category, per attribute group and per item, each
 * with its quantity (1 when blank). With categories and attributes associated, each category is
 * met only together with one of the attribute groups, which then get no criteria of their own.
 * Each item is a bean with its SKU count for the rule and the properties of its key, its
 * categories and its (trigger or target) attributes. Rule properties carry a reference
 * "Y&lt;type&gt;||&lt;fields&gt;" that coupon overrides and rejection reasons read.
 */
public class CombinationCountUtil {

	/**
	 * The one property name on both sides of matching. ItemProperty equality compares name and
	 * value, so a criterion and a bean property match only if both use this name.
	 */
	private static final String PROPERTY = "ITEM";

	private final BasePricingRule m_rule;
	private final YPMRuleEngineState m_state;
	/**
	 * Every criteria list, quantity and flag read below comes from this record, as does the SKU
	 * count of each bean.
	 */
	private final YPM_Pricing_Rule m_dbRule;

	public CombinationCountUtil(BasePricingRule rule, YPMRuleEngineState state) {
		m_rule = rule;
		m_state = state;
		m_dbRule = rule.getPricingCartRule();
	}

	/**
	 * Mix-n-match is on only when the rule's flag equals exactly "Y". Trigger quantities are never
	 * substituted on this path.
	 */
	public ComboCountSolution getCombinationCount(boolean isAnd, boolean associateCategoryAttribute, boolean isTrigger,
			Set<ItemUOMStruct> items) {
		return getCombinationCount(isAnd, associateCategoryAttribute, isTrigger, items,
				YFCCommon.equals("Y", m_dbRule.getEnable_Mix_N_Match_Items()), false);
	}

	/**
	 * @param enableMixNMatch whether a criteria's quantity may be made up of several items
	 * @param useTriggerQuantity for target criteria, take the quantity of the matching trigger
	 *        entry (same category, attribute group or item) when there is one
	 */
	public ComboCountSolution getCombinationCount(boolean isAnd, boolean associateCategoryAttribute, boolean isTrigger,
			Set<ItemUOMStruct> items, boolean enableMixNMatch, boolean useTriggerQuantity) {
		// Property groups are kept in the solution for coupon rules, or when the priceable asks
		// for rejected-rule processing.
		PromotionRule rule = new PromotionRule(m_dbRule.getPricing_Rule_Name(), enableMixNMatch,
				isAnd ? ITEM_OPERATOR.ALL_ITEMS : ITEM_OPERATOR.ANY_ITEM,
				m_dbRule.isCouponRule() || m_state.getPriceable().doRejectedRuleProcessing());
		if (isTrigger)
			addTriggerCriteria(rule, associateCategoryAttribute);
		else
			addTargetCriteria(rule, associateCategoryAttribute, useTriggerQuantity);
		// Beans do not depend on the criteria, so building them after the criteria changes
		// nothing; isTrigger only picks the attribute map.
		return new ItemComboCount().solve(rule, getItemBeans(items, isTrigger));
	}

	private void addTriggerCriteria(PromotionRule rule, boolean associate) {
		// One property group per attribute map key, with attrQtys index-aligned to attrGroups
		// because both are filled in the same loop.
		List<List<ItemProperty>> attrGroups = new ArrayList<List<ItemProperty>>();
		List<Double> attrQtys = new ArrayList<Double>();
		for (Map.Entry<Long, List<YPM_Pricing_Rule_Attribute_Value>> entry : m_dbRule.getIncludedPricingRuleAttributeMap().entrySet()) {
			List<ItemProperty> group = new ArrayList<ItemProperty>();
			for (YPM_Pricing_Rule_Attribute_Value value : entry.getValue()) {
				group.add(new ItemProperty(PROPERTY, value.getItemAttributeStruct().getKey(), attributeReference(
						value.getTrigger_Attribute_Domain_ID(), value.getTrigger_Attribute_Group_ID(), entry.getKey(),
						value.getTrigger_Attribute_ID(), value.getTrigger_Attribute_Value(), value.getTrigger_Attribute_Double_Value(),
						value.getTrigger_Attribute_Integer_Value(), associate)));
			}
			attrGroups.add(group);
			// The whole group takes the quantity of its first value. For example, values with
			// quantities 2 and 5 give a criteria quantity of 2; an empty group gives 1.
			attrQtys.add(qty(entry.getValue().isEmpty() ? null : entry.getValue().get(0).getQuantity()));
		}
		List<YPM_Pricing_Rule_Category> categories = m_dbRule.getIncludedPricingRuleCategoryList();
		// When associated, every category gets all the attribute groups; when not associated, it
		// gets null and stands alone.
		for (YPM_Pricing_Rule_Category category : categories)
			addCategoryCriteria(rule, category.getItemCategoryStruct(), qty(category.getQuantity()), associate ? attrGroups : null);
		// Attribute criteria are dropped only when associated and there is at least one category.
		// With association but no categories, the groups still stand as their own criteria.
		addAttributeCriteria(rule, attrGroups, attrQtys, associate && !categories.isEmpty());
		// Items always become separate criteria, whatever the association setting.
		for (YPM_Pricing_Rule_Item item : m_dbRule.getIncludedPricingRuleItemList())
			addItemCriteria(rule, item.getItem_ID(), item.getUnit_Of_Measure(), qty(item.getQuantity()));
	}

	/**
	 * The reference of an attribute criterion as rejection reasons (BasePricingRule) and coupon
	 * overrides read it: "YAttribute||domain||group||groupId||attributeId|" then S, D or I with the
	 * value, then "||" and the associated category inclusion flag (Y or N).
	 */
	private static String attributeReference(String domain, String group, Long groupId, String attributeId, String value,
			Double doubleValue, Integer integerValue, boolean associate) {
		// A non-blank string value wins, then a double value, and otherwise the integer value. For
		// example, a blank string with double 2.5 gives "D2.5".
		String typed = !YFCCommon.isVoid(value) ? "S" + value : doubleValue != null ? "D" + doubleValue : "I" + integerValue;
		// A null domain or group becomes empty. For example, domain null, group "G", group ID 7,
		// attribute "A", value "red", associated gives "YAttribute||||G||7||A|Sred||Y".
		return "YAttribute||" + (domain == null ? "" : domain) + "||" + (group == null ? "" : group) + "||" + groupId + "||"
				+ attributeId + "|" + typed + "||" + (associate ? "Y" : "N");
	}

	private void addTargetCriteria(PromotionRule rule, boolean associate, boolean useTriggerQuantity) {
		// Used only to look up trigger quantities by attribute group ID when useTriggerQuantity is
		// set.
		Map<Long, List<YPM_Pricing_Rule_Attribute_Value>> triggerAttrs = m_dbRule.getIncludedPricingRuleAttributeMap();
		List<List<ItemProperty>> attrGroups = new ArrayList<List<ItemProperty>>();
		List<Double> attrQtys = new ArrayList<Double>();
		for (Map.Entry<Long, List<YPM_Pricing_Rule_Target_Attribute_Value>> entry : m_dbRule.getIncludedTargetAttributeValueMap().entrySet()) {
			List<ItemProperty> group = new ArrayList<ItemProperty>();
			for (YPM_Pricing_Rule_Target_Attribute_Value value : entry.getValue()) {
				group.add(new ItemProperty(PROPERTY, value.getItemAttributeStruct().getKey(), attributeReference(
						(String) value.getAttrForXMLName("TargetAttributeDomainID"), (String) value.getAttrForXMLName("TargetAttributeGroupID"),
						entry.getKey(), (String) value.getAttrForXMLName("TargetAttributeID"),
						(String) value.getAttrForXMLName("TargetAttributeValue"), (Double) value.getAttrForXMLName("TargetAttributeDoubleValue"),
						(Integer) value.getAttrForXMLName("TargetAttributeIntegerValue"), associate)));
			}
			attrGroups.add(group);
			Double quantity = entry.getValue().isEmpty() ? null : entry.getValue().get(0).getQuantity();
			// The trigger group replaces the quantity only if it has the same key and is
			// non-empty. Its first value's quantity is used, and a null there still becomes 1
			// through qty.
			if (useTriggerQuantity && triggerAttrs.containsKey(entry.getKey()) && !triggerAttrs.get(entry.getKey()).isEmpty())
				quantity = triggerAttrs.get(entry.getKey()).get(0).getQuantity();
			attrQtys.add(qty(quantity));
		}
		List<YPM_Pricing_Rule_Target_Category> categories = m_dbRule.getIncludedTargetCategoryList();
		for (YPM_Pricing_Rule_Target_Category category : categories) {
			Double quantity = category.getQuantity();
			if (useTriggerQuantity) {
				// There is no break here, so the last trigger category with an equal struct
				// supplies the quantity.
				for (YPM_Pricing_Rule_Category trigger : m_dbRule.getIncludedPricingRuleCategoryList()) {
					if (trigger.getItemCategoryStruct().equals(category.getItemCategoryStruct()))
						quantity = trigger.getQuantity();
				}
			}
			addCategoryCriteria(rule, category.getItemCategoryStruct(), qty(quantity), associate ? attrGroups : null);
		}
		addAttributeCriteria(rule, attrGroups, attrQtys, associate && !categories.isEmpty());
		for (YPM_Pricing_Rule_Target_Item item : m_dbRule.getIncludedTargetItemList()) {
			Double quantity = item.getQuantity();
			if (useTriggerQuantity) {
				for (YPM_Pricing_Rule_Item trigger : m_dbRule.getIncludedPricingRuleItemList()) {
					// A trigger item matches on both item ID and unit of measure, and the first
					// match wins.
					if (YFCCommon.equals(trigger.getItem_ID(), item.getTarget_Item_ID())
							&& YFCCommon.equals(trigger.getUnit_Of_Measure(), item.getTarget_UOM())) {
						quantity = trigger.getQuantity();
						break;
					}
				}
			}
			addItemCriteria(rule, item.getTarget_Item_ID(), item.getTarget_UOM(), qty(quantity));
		}
	}

	/**
	 * A null quantity means 1. Zero or a negative value passes through, and ItemComboCount then
	 * treats any non-positive quantity as 1.
	 */
	private static double qty(Double quantity) {
		return quantity == null ? 1d : quantity.doubleValue();
	}

	/**
	 * A category on its own, or (associated) the category together with each attribute group.
	 */
	private static void addCategoryCriteria(PromotionRule rule, ItemCategoryStruct category, double quantity,
			List<List<ItemProperty>> associatedGroups) {
		// The value is the category key, which matches the category keys given to beans in
		// getItemBeans.
		ItemProperty categoryProp = new ItemProperty(PROPERTY, category.getKey(),
				"YCategory||" + category.getKey() + "||" + category.getKey());
		RuleCriteria criteria = new RuleCriteria();
		// Null means no association, and empty means there are no attribute groups; either way an
		// item needs only the category.
		if (associatedGroups == null || associatedGroups.isEmpty()) {
			criteria.addCriteriaGroup(Collections.singletonList(categoryProp));
		} else {
			// Each attribute group plus the category is one alternative. For example, groups [red]
			// and [large] with category C are met by items having C and red, or C and large. An
			// empty attribute group leaves C alone.
			for (List<ItemProperty> attrGroup : associatedGroups) {
				// The group is copied because the same attribute groups are shared by every
				// category.
				List<ItemProperty> group = new ArrayList<ItemProperty>(attrGroup);
				group.add(categoryProp);
				criteria.addCriteriaGroup(group);
			}
		}
		rule.addCriteria(criteria, quantity);
	}

	private static void addAttributeCriteria(PromotionRule rule, List<List<ItemProperty>> groups, List<Double> quantities,
			boolean associatedWithCategories) {
		if (associatedWithCategories)
			return;
		// One criteria per group, using the quantity at the same index.
		for (int i = 0; i < groups.size(); i++) {
			RuleCriteria criteria = new RuleCriteria();
			criteria.addCriteriaGroup(groups.get(i));
			rule.addCriteria(criteria, quantities.get(i).doubleValue());
		}
	}

	private static void addItemCriteria(PromotionRule rule, String itemId, String uom, double quantity) {
		RuleCriteria criteria = new RuleCriteria();
		// The value is the ItemUOMStruct key, the same key each bean gets for its own item, so
		// item ID and unit of measure must both match.
		criteria.addCriteriaGroup(Collections.singletonList(
				new ItemProperty(PROPERTY, new ItemUOMStruct(itemId, uom).getKey(), "YItemID||" + itemId)));
		rule.addCriteria(criteria, quantity);
	}

	private List<ItemBean> getItemBeans(Set<ItemUOMStruct> items, boolean isTrigger) {
		Map<ItemUOMStruct, List<ItemCategoryStruct>> prodCatMap = getCartMap("prodCatMap");
		// Trigger criteria compare against the trigger attribute map, and target criteria against
		// the other attribute map.
		Map<ItemUOMStruct, List<ItemAttributeStruct>> prodAttrMap = getCartMap(isTrigger ? "prodTrigFtrMap" : "prodFtrMap");
		List<ItemBean> beans = new ArrayList<ItemBean>(items.size());
		for (ItemUOMStruct item : items) {
			// The quantity the solver may hand out is the item's SKU count for this rule.
			ItemBean bean = new ItemBean(item.getItemID(), item.getUOM(), YPMUtils.getSKUCount(item, m_dbRule, m_state));
			// Bean properties carry an empty reference; only the criteria references are read
			// later.
			bean.associateProperty(new ItemProperty(PROPERTY, item.getKey(), ""));
			List<ItemCategoryStruct> categories = prodCatMap.get(item);
			// Items missing from a map just lack those properties, so only criteria on their item
			// key can match them.
			if (categories != null)
				for (ItemCategoryStruct category : categories)
					bean.associateProperty(new ItemProperty(PROPERTY, category.getKey(), ""));
			List<ItemAttributeStruct> attributes = prodAttrMap.get(item);
			if (attributes != null)
				for (ItemAttributeStruct attribute : attributes)
					bean.associateProperty(new ItemProperty(PROPERTY, attribute.getKey(), ""));
			beans.add(bean);
		}
		return beans;
	}

	@SuppressWarnings("unchecked")
	private <V> Map<ItemUOMStruct, List<V>> getCartMap(String name) {
		IStateEntry entry = m_state.getStateEntry("cart", name);
		// A missing entry or a null value gives an empty map, so lookups return null instead of
		// failing.
		if (entry == null || entry.getProperty().getValue() == null)
			return Collections.emptyMap();
		// The cast is unchecked; the state must hold a map keyed by ItemUOMStruct with list
		// values.
		return (Map<ItemUOMStruct, List<V>>) entry.getProperty().getValue();
	}

	@Override
	public String toString() {
		return "CombinationCountUtil[" + m_rule + "]";
	}
}
