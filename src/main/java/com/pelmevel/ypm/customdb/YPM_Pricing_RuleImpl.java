package com.pelmevel.ypm.customdb;

import com.pelmevel.shared.dbi.YPM_Coupon;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Assignment;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Attribute_Value;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Category;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Item;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Price_Type_Target;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Seller_Assignment;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Target_Attribute_Value;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Target_Category;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Target_Item;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.ypm.business.extensions.impl.common.YPMAssignmentEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pricing rule: its Y/N flags, its content rows filtered to the included ones (IsExcluded not "Y"),
 * and its customer and seller assignments per enterprise. A seller assignment with neither seller
 * nor region is global for the enterprise; a customer assignment is global when it sets no
 * condition (YPMAssignmentEntity.assignedToEveryone). The rule content has no price type of its
 * own, so the trigger is evaluated on the default (null) price type.
 */
public class YPM_Pricing_RuleImpl extends YPM_Pricing_Rule {

	/**
	 * The same rule: the keys match, or, when one has no key (a rule named by a manual rule
	 * adjustment), the organization and name match. The pricing state finds the manual rules an
	 * input names with contains/indexOf. A rule with neither key nor organization (one carrying a
	 * manual adjustment) is only itself.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof YPM_Pricing_Rule)) {
			return false;
		}
		YPM_Pricing_Rule other = (YPM_Pricing_Rule) o;
		// When both sides have a key, only the key decides; a matching name does not make rules
		// with different keys equal.
		if (!isVoid(getPricing_Rule_Key()) && !isVoid(other.getPricing_Rule_Key())) {
			return getPricing_Rule_Key().equals(other.getPricing_Rule_Key());
		}
		// This side needs both an organization and a name. Example: rule K/O/N equals a keyless
		// rule O/N, but not a keyless rule with no organization.
		return !isVoid(getOrganization_Code()) && !isVoid(getPricing_Rule_Name()) && equals(getOrganization_Code(), other.getOrganization_Code())
				&& equals(getPricing_Rule_Name(), other.getPricing_Rule_Name());
	}

	@Override
	public int hashCode() {
		// Name alone, so a keyed rule and a keyless rule with the same name share a hash; a null
		// name hashes to 0.
		return getPricing_Rule_Name() == null ? 0 : getPricing_Rule_Name().hashCode();
	}

	private boolean isFlagSet(String xmlName) {
		// Only an exact "Y" sets a flag; null or any other value means not set.
		return equals("Y", get(xmlName));
	}

	@Override
	public boolean isCouponRule() {
		return equals("Y", getIs_Coupon_Rule());
	}

	@Override
	public boolean isItemRule() {
		return equals("Y", getIs_Item_Rule());
	}

	@Override
	public boolean isManualRule() {
		return equals("Y", getIs_Manual_Rule());
	}

	@Override
	public boolean isFreeGiftRule() {
		return equals("Y", getIs_Free_Gift_Rule());
	}

	@Override
	public boolean isCustomRule() {
		return isFlagSet("IsCustomRule");
	}

	/**
	 * @return True if the rule's coupon is an external one.
	 */
	@Override
	public boolean getIs_External_Coupon() {
		YPM_Coupon oCoupon = getCoupon();
		// A rule without a coupon is never an external-coupon rule.
		return oCoupon != null && equals("Y", oCoupon.getAttrForXMLName("IsExternalCoupon"));
	}

	@Override
	public boolean distributeAdjustment() {
		return isFlagSet("DistributeAdjustment");
	}

	@Override
	public boolean ignoreRuleOnPriceLock() {
		return isFlagSet("IgnoreRuleOnPriceLock");
	}

	@Override
	public boolean ignoreRuleOnManualAdjustment() {
		return isFlagSet("IgnoreRuleOnManualAdjustment");
	}

	@Override
	public boolean allowAdjustmentGreaterThanUnitPrice() {
		return isFlagSet("AllowAdjustmentGreaterThanUnitPrice");
	}

	@Override
	public boolean hasOnlySingleTargetItem() {
		// Counts included target items only: true for exactly one, false for none or several.
		return getIncludedTargetItemList().size() == 1;
	}

	@Override
	public boolean isIncludedTriggerItemsDefined() {
		// True when any included trigger item, category or attribute group exists.
		return !getIncludedPricingRuleItemList().isEmpty() || !getIncludedPricingRuleCategoryList().isEmpty()
				|| !getIncludedPricingRuleAttributeMap().isEmpty();
	}

	@Override
	public List<YPM_Pricing_Rule_Assignment> getPricingRuleAssignmentList(String enterpriseCode) {
		List<YPM_Pricing_Rule_Assignment> list = new ArrayList<YPM_Pricing_Rule_Assignment>();
		// Always builds a new list, so callers may change it; the removeIf calls below rely on
		// this.
		for (YPM_Pricing_Rule_Assignment oPRA : this.<YPM_Pricing_Rule_Assignment> getRelatedList("PricingRuleAssignmentList")) {
			if (equals(enterpriseCode, oPRA.getEnterprise_Code())) {
				list.add(oPRA);
			}
		}
		return list;
	}

	@Override
	public List<YPM_Pricing_Rule_Seller_Assignment> getPricingRuleSellerAssignmentList(String enterpriseCode) {
		List<YPM_Pricing_Rule_Seller_Assignment> list = new ArrayList<YPM_Pricing_Rule_Seller_Assignment>();
		for (YPM_Pricing_Rule_Seller_Assignment oPRSA : this.<YPM_Pricing_Rule_Seller_Assignment> getRelatedList("PricingRuleSellerAssignmentList")) {
			if (equals(enterpriseCode, oPRSA.getEnterprise_Code())) {
				list.add(oPRSA);
			}
		}
		return list;
	}

	@Override
	public List<YPM_Pricing_Rule_Assignment> getNonCustomerSpecificAssignmentList(String enterpriseCode) {
		List<YPM_Pricing_Rule_Assignment> list = getPricingRuleAssignmentList(enterpriseCode);
		list.removeIf(oPRA -> !isVoid(oPRA.getCustomer_ID()));
		return list;
	}

	@Override
	public List<YPM_Pricing_Rule_Seller_Assignment> getNonSellerSpecificSellerAssignmentList(String enterpriseCode) {
		List<YPM_Pricing_Rule_Seller_Assignment> list = getPricingRuleSellerAssignmentList(enterpriseCode);
		// Keeps every row without a seller, including region-only rows; the region is not checked.
		list.removeIf(oPRSA -> !isVoid(oPRSA.getSeller_Organization_Code()));
		return list;
	}

	@Override
	public boolean hasGlobalSellerAssignment(String enterpriseCode) {
		for (YPM_Pricing_Rule_Seller_Assignment oPRSA : getPricingRuleSellerAssignmentList(enterpriseCode)) {
			if (isVoid(oPRSA.getSeller_Organization_Code()) && isVoid(oPRSA.getRegion_Key())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasGlobalCustomerAssignment(String enterpriseCode) {
		for (YPM_Pricing_Rule_Assignment oPRA : getPricingRuleAssignmentList(enterpriseCode)) {
			// Every assignment must be a YPMAssignmentEntity, or the cast throws
			// ClassCastException.
			if (((YPMAssignmentEntity) oPRA).assignedToEveryone()) {
				return true;
			}
		}
		return false;
	}

	private static <C extends YFCEntity> List<C> included(List<C> rows) {
		List<C> list = new ArrayList<C>();
		for (C row : rows) {
			// A row is included unless IsExcluded is exactly "Y"; null counts as included.
			if (!equals("Y", row.getAttrForXMLName("IsExcluded"))) {
				list.add(row);
			}
		}
		return list;
	}

	private static <C extends YFCEntity> Map<Long, List<C>> byGroup(List<C> rows) {
		Map<Long, List<C>> map = new HashMap<Long, List<C>>();
		for (C row : rows) {
			// GroupId must be a Long or null; rows with a null GroupId share the null key, which
			// HashMap allows.
			map.computeIfAbsent((Long) row.getAttrForXMLName("GroupId"), k -> new ArrayList<C>()).add(row);
		}
		return map;
	}

	@Override
	public List<YPM_Pricing_Rule_Item> getIncludedPricingRuleItemList() {
		return included(getPricing_Rule_ItemList());
	}

	@Override
	public List<YPM_Pricing_Rule_Category> getIncludedPricingRuleCategoryList() {
		return included(getPricing_Rule_CategoryList());
	}

	@Override
	public List<YPM_Pricing_Rule_Target_Item> getIncludedTargetItemList() {
		return included(getPricing_Rule_Target_ItemList());
	}

	@Override
	public List<YPM_Pricing_Rule_Target_Category> getIncludedTargetCategoryList() {
		return included(getPricing_Rule_Target_CategoryList());
	}

	@Override
	public List<YPM_Pricing_Rule_Target_Attribute_Value> getIncludedTargetAttributeValueList() {
		return included(getPricing_Rule_Target_Attribute_ValueList());
	}

	@Override
	public Map<Long, List<YPM_Pricing_Rule_Attribute_Value>> getIncludedPricingRuleAttributeMap() {
		// Excluded rows are dropped before grouping, so a group whose rows are all excluded never
		// appears.
		return byGroup(included(getPricing_Rule_Attribute_ValueList()));
	}

	@Override
	public Map<Long, List<YPM_Pricing_Rule_Target_Attribute_Value>> getIncludedTargetAttributeValueMap() {
		return byGroup(getIncludedTargetAttributeValueList());
	}

	/**
	 * @return The set holding only the default (null) price type.
	 */
	@Override
	public Set<String> getTriggerPriceTypeNames() {
		Set<String> names = new HashSet<String>();
		// The set holds a null element, which HashSet allows, so callers must accept null as a
		// price type name.
		names.add(null);
		return names;
	}

	/**
	 * @return The price types the rule targets; null (the default price type) when it names none.
	 */
	@Override
	public Set<String> getConfigurationTargetPriceTypeNames() {
		Set<String> names = new HashSet<String>();
		for (YPM_Pricing_Rule_Price_Type_Target oTarget : getPricing_Rule_Price_Type_TargetList()) {
			// Empty and null names both become null, the default price type. With no targets the
			// result is {null}.
			names.add(isVoid(oTarget.getPrice_Type_Name()) ? null : oTarget.getPrice_Type_Name());
		}
		if (names.isEmpty()) {
			names.add(null);
		}
		return names;
	}
}
