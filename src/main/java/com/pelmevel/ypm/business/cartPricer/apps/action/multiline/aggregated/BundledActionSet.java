/*
 * Abstract base for pricing actions that span several cart items, keeping a map from each item and
 * unit of measure to the multi-line action that prices it. Static helpers turn a rule's target
 * categories, attributes and items into a PromotionRule of criteria with required quantities, and
 * turn cart items into ItemBean objects tagged with matching TARGET_ITEM properties, so the two
 * sides can be matched by shared property keys. getCombinationCount then limits a combination
 * count by the action's when-to-apply mode, the target count and an optional quantity filter.
 * Subclasses fill m_itemsToActions, which getUnitPrice, ItemUnitPriceComparator and getSKUCount
 * all read.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated;

import com.comergent.api.appservices.rulesEngine.IAction;
import com.comergent.api.appservices.rulesEngine.IStateEntry;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Attribute_Value;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Category;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Item;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Target_Attribute_Value;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Target_Category;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Target_Item;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.struct.ItemAttributeStruct;
import com.pelmevel.shared.ypm.struct.ItemCategoryStruct;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.ypm.business.cartPricer.api.IQuantityAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.YPMExclusivityProcessor;
import com.pelmevel.ypm.business.cartPricer.apps.action.TargetLimitAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.MultiLineBasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.ITEM_OPERATOR;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.ItemBean;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.ItemProperty;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.PromotionRule;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.RuleCriteria;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.pricetype.ItemUOMPriceTypePriceStruct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Subclasses supply the per-item action lookup and the full action list; everything else here
 * works from m_itemsToActions and the rule attached to the action.
 */
public abstract class BundledActionSet extends BasePricingAction {
    private static final YFCLogCategory _cat = YFCLogCategory.instance(BundledActionSet.class);

    /**
     * Basically a Map &lt;Item, MultiLineBasePricingAction&gt;
     */
    protected Map <ItemUOMStruct, MultiLineBasePricingAction> m_itemsToActions;

    public BundledActionSet () {
        // A LinkedHashMap keeps items in the order subclasses insert them, so iterating the map
        // gives a repeatable item order.
        m_itemsToActions = new LinkedHashMap<ItemUOMStruct, MultiLineBasePricingAction>();
    }

    BundledActionSet (YPM_Pricing_Rule_Action action) {
        super(action);
        m_itemsToActions = new LinkedHashMap<ItemUOMStruct, MultiLineBasePricingAction>();
    }

    /**
     * Used by {@link ItemUnitPriceComparator} to pick the unit price at which the line item maps to
     * @param state
     * @param item
     * @return the unit price of the item, or 0 if the item has no action
     */
    protected double getUnitPrice (YPMRuleEngineState state,ItemUOMStruct item) {
        if (m_itemsToActions.containsKey(item))
        {
            MultiLineBasePricingAction mba = m_itemsToActions.get (item);
            // Only the default price type is consulted; a mapped action is expected to hold at
            // least one line index for it, since the next line takes the first element without
            // checking.
            TreeSet <ItemUOMPriceTypePriceStruct> priceMap = mba.getLineIndices().get (YPMConstants.YPM_DEFAULT_PRICE);
            ItemUOMPriceTypePriceStruct pts = priceMap.iterator().next();
            // The unit weight of the first entry in the sorted set serves as the item's unit
            // price.
            return pts.getUnitWeight().doubleValue();
        }
        // Items with no mapped action count as 0.0, so the descending comparator places them after
        // every priced item.
        return 0.0;

    }

    /**
     * Orders Items in the order descending order of Price.  I.e., items that are priced the
     * most are placed at the front of the list.  If prices are the same, the order is tie-broken
     * by the natural ordering of the items.
     *
     */
    protected class ItemUnitPriceComparator implements Comparator<ItemUOMStruct> {
        /**
         * Kept so each comparison can pass the engine state on to getUnitPrice.
         */
        private final YPMRuleEngineState m_state;

        ItemUnitPriceComparator(YPMRuleEngineState istate) {
            this.m_state = istate;
        }

        /**
         * Example: o1 priced 5.0 and o2 priced 3.0 gives Double.compare(3.0, 5.0) = -1, so o1
         * sorts first; equal prices fall back to the items' natural order, so two distinct items
         * compare equal only if compareTo says so, which keeps both when used in a sorted set.
         */
        public int compare(ItemUOMStruct o1, ItemUOMStruct o2) {
            double o1UnitPrice = getUnitPrice(m_state,o1);
            double o2UnitPrice = getUnitPrice(m_state,o2);

            // descending order
            int rc = Double.compare(o2UnitPrice, o1UnitPrice);
            if (rc == 0)
                rc = o1.compareTo(o2);
            return rc;

        }
    }

    /**
     * EACH_COMBINATION takes the trigger combination count, ALL takes the target count, and any
     * other mode takes what the target-limit filter still allows at the default price; the result
     * is then capped at targetComboCount and, if given, passed through refFilter. Example:
     * EACH_COMBINATION with trigger 4 and target 3 gives 3 before refFilter.
     */
    protected static double getCombinationCount(YPM_Pricing_Rule_Action dbAction,TargetLimitAdjustmentFilter filter,IQuantityAdjustmentFilter refFilter,double triggerComboCount, double targetComboCount) {
        double rc = 0.0;

        if (YFCObject.equals(dbAction.getWhen_To_Apply(),"EACH_COMBINATION")) {
            rc = triggerComboCount;
        } else if (YFCObject.equals(dbAction.getWhen_To_Apply(),"ALL")) {
            rc = targetComboCount;
        } else {
            rc = filter.getRemaining(YPMConstants.YPM_DEFAULT_PRICE);
        }
        /**
         * Determine the number of combinations to work with
         */
        if (rc > targetComboCount)
            rc = targetComboCount;
        // determine how many sets to mark
        if (refFilter != null)
            rc = refFilter.getApplicableQuantity (rc, YPMConstants.YPM_DEFAULT_PRICE);

        if (_cat.isVerboseEnabled())
            _cat.verbose("Actual Quantity to work with: " + rc);
        return rc;
    }

    /**
     * All criteria share the ALL_ITEMS operator; the last constructor argument is true when the
     * rule is a coupon rule or the priceable asks for rejected-rule processing.
     */
    protected static PromotionRule getRuleForCombinationCount (YPMRuleEngineState state,BasePricingAction action, boolean enableMixAndMatch, boolean associateTargetCategories, boolean useTriggerQuantity) {
        PromotionRule rule = new PromotionRule(action.getRule().getPricing_Rule_Name(),
                                               enableMixAndMatch,
                                               ITEM_OPERATOR.ALL_ITEMS,
                                               action.getRule().isCouponRule() || state.getPriceable().doRejectedRuleProcessing()
                                               );

        List<YPM_Pricing_Rule_Category> ruleTriggerCategoryList = action.getRule().getIncludedPricingRuleCategoryList();
        for (YPM_Pricing_Rule_Target_Category content : action.getRule().getIncludedTargetCategoryList()) {
            // A missing target quantity defaults to 1.
            double quantity = (content.getQuantity() == null) ? 1.0 : content.getQuantity().doubleValue();
            // With useTriggerQuantity, the quantity of a trigger category equal to this target
            // category replaces the target quantity; the loop does not stop at a match, so the
            // last matching trigger category wins.
            if(useTriggerQuantity) {
               for (YPM_Pricing_Rule_Category triggerCat : ruleTriggerCategoryList) {
                  ItemCategoryStruct triggerCategoryStruct = triggerCat.getItemCategoryStruct();
                  if (triggerCategoryStruct.equals(content.getItemCategoryStruct())) {
                     quantity = YFCCommon.isVoid(triggerCat.getQuantity()) ? 1.0 : triggerCat.getQuantity().doubleValue();
                  }
               }
            }

            List <ItemProperty> categoryList = new ArrayList<ItemProperty>();
            RuleCriteria criteria = new RuleCriteria();

            /**
             * push the category as an item property
             */
            ItemProperty categoryProp = new ItemProperty("TARGET_ITEM",content.getItemCategoryStruct().getKey(),"");
            if (_cat.isDebugEnabled()) {
                _cat.debug("adding category property to rule: " + categoryProp);
            }
            categoryList.add(categoryProp);

            // When associated, each target attribute group becomes one criteria group that also
            // requires the category. Example: category C with attribute groups {a, b} and {c}
            // yields groups [a, b, C] and [c, C] in a single RuleCriteria for C.
            if(associateTargetCategories){
                Collection<List<YPM_Pricing_Rule_Target_Attribute_Value>> targetAttrCollection = action.getRule().getIncludedTargetAttributeValueMap().values();
                for(List<YPM_Pricing_Rule_Target_Attribute_Value> attrList : targetAttrCollection) {
                    List <ItemProperty> attributeList = new ArrayList<ItemProperty>();
                    for (YPM_Pricing_Rule_Target_Attribute_Value attribute : attrList) {
                       /**
                        * push the target attribute as an item property
                        */
                       ItemProperty attributeProp = new ItemProperty("TARGET_ITEM",attribute.getItemAttributeStruct().getKey(),"");
                       attributeList.add(attributeProp);
                       if (_cat.isDebugEnabled()) {
                           _cat.debug("adding attribute property to rule: " + attributeProp);
                       }
                    }
                    // Add target category group to list
                    attributeList.add(categoryProp);
                    if (_cat.isDebugEnabled()) {
                        _cat.debug("adding category property along with attribute group to rule: " + categoryProp);
                    }
                    criteria.addCriteriaGroup(attributeList);
                 }
             }
            else {
               // Without association the category alone forms the only group of this criteria.
               criteria.addCriteriaGroup(categoryList);
             }
            // One criteria per target category, weighted by the quantity worked out above.
            rule.addCriteria(criteria,quantity);
         }

        // Target attributes get their own criteria groups unless they were associated with the target categories above
        Map<Long ,List<YPM_Pricing_Rule_Attribute_Value>> ruleTriggerAttributeMap = action.getRule().getIncludedPricingRuleAttributeMap();
        // Attribute groups become standalone criteria only when they were not folded into the
        // category criteria above; otherwise they would be counted twice.
        if(!associateTargetCategories){
           for (Map.Entry<Long ,List<YPM_Pricing_Rule_Target_Attribute_Value>> entry : action.getRule().getIncludedTargetAttributeValueMap().entrySet()) {
             RuleCriteria criteria = new RuleCriteria();
             double quantity = 1;
             List <ItemProperty> attributeList = new ArrayList<ItemProperty>();
             for (YPM_Pricing_Rule_Target_Attribute_Value attribute :  entry.getValue()) {
               ItemProperty attributeProp = new ItemProperty("TARGET_ITEM",attribute.getItemAttributeStruct().getKey(),"");
               attributeList.add(attributeProp);
               // Quantity is overwritten for each attribute in the group, so the group ends up
               // with the quantity of its last attribute.
               quantity = (attribute.getQuantity() == null) ? 1.0 : attribute.getQuantity().doubleValue();

               if (_cat.isDebugEnabled()) {
                  _cat.debug("adding attribute property to rule: " + attributeProp);
               }
               if(useTriggerQuantity ) {
                  if(ruleTriggerAttributeMap.containsKey(entry.getKey())){
                     // Only the first trigger attribute value under the same key supplies the
                     // quantity.
                     YPM_Pricing_Rule_Attribute_Value triggerAttributeValue = ruleTriggerAttributeMap.get(entry.getKey()).get(0) ;
                     quantity = YFCCommon.isVoid(triggerAttributeValue.getQuantity()) ? 1.0 : triggerAttributeValue.getQuantity().doubleValue();
                  }
              }

             }
             criteria.addCriteriaGroup(attributeList);
             rule.addCriteria(criteria,quantity);
             }
        }

        // Each target item gets its own criteria holding a single item property.
        for (YPM_Pricing_Rule_Target_Item content : action.getRule().getIncludedTargetItemList()) {
            List <ItemProperty> itemList = new ArrayList<ItemProperty>();

            ItemUOMStruct targetItemUOM = new ItemUOMStruct(content.getTarget_Item_ID(),content.getTarget_UOM());
            /**
             * push the item property as a target item
             */
            ItemProperty  itemProp = new ItemProperty("TARGET_ITEM", targetItemUOM.getKey(), "");
            itemList.add(itemProp);

            if (_cat.isDebugEnabled()) {
                _cat.debug("adding item property to rule: " + itemProp);
            }
            double quantity = (content.getQuantity() == null) ? 1.0 : content.getQuantity().doubleValue();
            if (useTriggerQuantity) {
               // The first trigger item with the same item ID and unit of measure supplies the
               // quantity, after which the loop stops.
               for (YPM_Pricing_Rule_Item triggerContent : action.getRule().getIncludedPricingRuleItemList()) {
                  ItemUOMStruct triggerItem = new ItemUOMStruct(triggerContent.getItem_ID(),triggerContent.getUnit_Of_Measure());
                  if(triggerItem.equals(targetItemUOM)) {
                     quantity = YFCCommon.isVoid(triggerContent.getQuantity()) ? 1.0 : triggerContent.getQuantity().doubleValue();
                     break;
                  }
               }
            }
            RuleCriteria criteria = new RuleCriteria();
            criteria.addCriteriaGroup(itemList);
            rule.addCriteria(criteria,quantity);
        }

        return rule;
    }

    /**
     * Each bean carries the quantity from action.getSKUCount, which may be the remaining-quantity
     * override below, plus the item key and any category and attribute keys, all under TARGET_ITEM
     * so they can match the rule built by getRuleForCombinationCount.
     */
    protected static List <ItemBean>getItemsForCombinationCount(YPMRuleEngineState state,BasePricingAction action, Collection<ItemUOMStruct> items) {
        /**
         * create an item bean with its properties for each item
         */
        Map<ItemUOMStruct, List<ItemCategoryStruct>> prodCatMap = getProductCategoryMap(state);
        Map<ItemUOMStruct, List<ItemAttributeStruct>> prodAttributeMap = getProductTargetAttributeMap(state);


        List <ItemBean> targetItemBeans = new ArrayList<ItemBean>();
        for (ItemUOMStruct itemStruct : items)
        {
            ItemBean itembean = new ItemBean(itemStruct.getItemID(), itemStruct.getUOM(), action.getSKUCount(state,itemStruct));
            /**
             * This will be matched against Item property - TARGET_ITEM,
             */
            ItemProperty itemProp = new ItemProperty("TARGET_ITEM",itemStruct.getKey(),"");
            itembean.associateProperty(itemProp);
            if (_cat.isDebugEnabled()) {
                _cat.debug("adding item property to Item: " + itemProp);
            }

            List <ItemCategoryStruct>categories = prodCatMap.get (itemStruct);
            if (!YFCObject.isVoid (categories))
            {
                // retain only the categories that are targets of the rule
                List <ItemCategoryStruct> oTargetCategoryList = new ArrayList<ItemCategoryStruct> (categories);
                // Only categories that are rule targets are attached, so unrelated categories
                // cannot satisfy a criteria group.
                oTargetCategoryList.retainAll(action.getRule().getPricing_Rule_Target_CategoryList());
                for (ItemCategoryStruct catStruct : oTargetCategoryList) {
                    ItemProperty categoryProp = new ItemProperty("TARGET_ITEM",catStruct.getKey(),"");
                    itembean.associateProperty(categoryProp);
                    if (_cat.isDebugEnabled()) {
                        _cat.debug("adding category property to Item: " + categoryProp);
                     }
                }
            }
            // Unlike categories, attributes are attached without filtering against the rule's
            // targets.
            List <ItemAttributeStruct>attributes = prodAttributeMap.get (itemStruct);
            if (!YFCObject.isVoid(attributes))
            {
                // associate the item attributes with the item bean
                for (ItemAttributeStruct attributeStruct : attributes) {
                    ItemProperty attributeProp = new ItemProperty("TARGET_ITEM",attributeStruct.getKey(),"");
                    itembean.associateProperty(attributeProp);
                    if (_cat.isDebugEnabled()) {
                        _cat.debug("adding attribute property to item: " + attributeProp);
                    }
                }
            }
            targetItemBeans.add (itembean);
        }
        return targetItemBeans;
    }

    /**
     * Reads the cart state entry named prodCatMap; the stored value is cast unchecked to the
     * expected map type.
     */
    private static Map<ItemUOMStruct, List<ItemCategoryStruct>>  getProductCategoryMap(YPMRuleEngineState state){

        IStateEntry ret = state.getStateEntry("cart", "prodCatMap");
        Map<ItemUOMStruct,List<ItemCategoryStruct>> prodFtrMap = new HashMap<ItemUOMStruct,List<ItemCategoryStruct>>(0);
        if (!YFCCommon.isVoid(ret)) {
          prodFtrMap = (Map<ItemUOMStruct,List<ItemCategoryStruct>>)ret.getProperty().getValue();
        }
        return prodFtrMap;
    }


    private static Map<ItemUOMStruct, List<ItemAttributeStruct>>  getProductTargetAttributeMap(YPMRuleEngineState state){

        // Reads the cart state entry named prodFtrMap and falls back to an empty map when it is
        // absent.
        IStateEntry ret = state.getStateEntry("cart", "prodFtrMap");
        Map<ItemUOMStruct,List<ItemAttributeStruct>> prodFtrMap = new HashMap<ItemUOMStruct,List<ItemAttributeStruct>>(0);
        if (!YFCCommon.isVoid(ret)) {
          prodFtrMap = (Map<ItemUOMStruct,List<ItemAttributeStruct>>)ret.getProperty().getValue();
        }
        return prodFtrMap;
    }

    /**
     * Returns the action that prices the given item within this set.
     */
    public abstract BasePricingAction getActionForItem(ItemUOMStruct itemStruct);

    /**
     * Returns the actions that make up this set.
     */
    public abstract List <IAction> getActionList();

    /**
     * Overrides the parent behavior to return the remaining quantity of the item for item instance exclusivity.
     */
    @Override
    public Double getSKUCount(YPMRuleEngineState state,ItemUOMStruct itemStruct) {
        // Applies only under item-instance exclusivity with a remaining-quantity map; the item
        // must then have an entry in m_itemsToActions, since its line indices are read without a
        // check.
        if (state.getExclusivityProcessor().getExclusivityType(this) == YPMExclusivityProcessor.ExclusivityType.RULE_TYPE_ITEM_INST && getQuantityRemainingMap() != null) {
            double totalQuantity = 0;
            for (ItemUOMPriceTypePriceStruct ptpStruct:
                 m_itemsToActions.get(itemStruct).getLineIndices(YPMConstants.YPM_DEFAULT_PRICE)
                 ) {
                 String productIndex = ptpStruct.getLineIndex();
                 // Summing per line index means an item spread over several cart lines reports the
                 // total still available across them, after earlier rules have consumed some.
                 totalQuantity += getRemaingQuantity(state,productIndex, YPMConstants.YPM_DEFAULT_PRICE);
            }
            return totalQuantity;
        }
        // Other exclusivity types use the parent's SKU count.
        return super.getSKUCount (state,itemStruct);
    }
}
