/*
 * Registers the pricing module's entity APIs with the platform registry. `initialize` builds a map
 * from entity names to API objects, where each API object pairs a DB home with an implementation
 * class. It hands that map to `YCPEntityApi.addEntityApis` and then registers two list API names
 * as non-entity APIs. A static flag makes later calls return at once. `populateEntityMap` may
 * install a different pricelist line DB home, and it does so before that home is read for the
 * `PricelistLine` entry.
 */
package com.pelmevel.ypm.core.initializer;

import com.pelmevel.shared.dbclasses.YPM_Price_TypeDBHome;
import com.pelmevel.shared.dbclasses.YPM_Price_Type_AssociationDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_AssignmentDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_HeaderDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_LineDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_Line_AttrDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_Order_AttrDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_Seller_AssignmentDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricing_RuleDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_AssignmentDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_Order_AttrDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_Seller_AssignmentDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_Target_ItemDBHome;
import com.pelmevel.shared.dbclasses.YPM_Shipping_Charge_PolicyDBHome;
import com.pelmevel.shared.dbclasses.YPM_Shipping_Charge_RuleDBHome;
import com.pelmevel.ycp.core.PLTNonEntityListAPIRegistry;
import com.pelmevel.ycp.core.YCPEntityApi;
import com.pelmevel.yfc.entityapi.YFCEntityApi;
import com.pelmevel.yfc.entityapi.YFCEntityApiImpl;
import com.pelmevel.yfc.mdm.YFCModuleInitializer;
import com.pelmevel.ypm.business.pricelist.YPMPricelistLineEntityApiImpl;
import com.pelmevel.ypm.business.shippingChargeRule.YPMShipChargeRuleEntityApiImpl;
import com.pelmevel.ypm.customdb.YPM_Price_TypeImpl;
import com.pelmevel.ypm.customdb.YPM_Price_Type_AssociationImpl;
import com.pelmevel.ypm.customdb.YPM_Pricelist_AssignmentImpl;
import com.pelmevel.ypm.customdb.YPM_Pricelist_HeaderImpl;
import com.pelmevel.ypm.customdb.YPM_Pricelist_LineCustomDBHome;
import com.pelmevel.ypm.customdb.YPM_Pricelist_LineImpl;
import com.pelmevel.ypm.customdb.YPM_Pricelist_Line_AttrImpl;
import com.pelmevel.ypm.customdb.YPM_Pricelist_Order_AttrImpl;
import com.pelmevel.ypm.customdb.YPM_Pricelist_Seller_AssignmentImpl;
import com.pelmevel.ypm.customdb.YPM_Pricing_RuleImpl;
import com.pelmevel.ypm.customdb.YPM_Pricing_Rule_AssignmentImpl;
import com.pelmevel.ypm.customdb.YPM_Pricing_Rule_Order_AttrImpl;
import com.pelmevel.ypm.customdb.YPM_Pricing_Rule_Seller_AssignmentImpl;
import com.pelmevel.ypm.customdb.YPM_Pricing_Rule_Target_ItemImpl;
import com.pelmevel.ypm.customdb.YPM_Shipping_Charge_PolicyImpl;
import com.pelmevel.ypm.customdb.YPM_Shipping_Charge_RuleImpl;
import com.pelmevel.ypm.util.YPMUtils;

import java.util.HashMap;
import java.util.Map;

public class YPMEntityInitializer implements YFCModuleInitializer {
    /**
     * Shared by all instances. It is set only after both registration steps return, so if
     * `addEntityApis` or a list API registration throws, the flag stays false and the next call
     * runs the whole sequence again.
     */
    private static boolean _initialized = false;

    @Override
    public void initialize() {
        // Once a call has finished, every later call does nothing.
        if (_initialized) {
            return;
        }

        Map<String, YFCEntityApi> oMap = new HashMap<>();
        // Exceptions while building entries are caught inside `populateEntityMap`, so this map may
        // hold only the entries added before the failure, and registration still goes ahead with
        // it.
        populateEntityMap(oMap);
        
        // The map is handed over here, before the non-entity list API names are registered.
        YCPEntityApi.addEntityApis(oMap);

//		Register the non entity list APIs here.
        PLTNonEntityListAPIRegistry.registerNonEntityListAPI("deletePricingRuleAssignmentList");
        PLTNonEntityListAPIRegistry.registerNonEntityListAPI("deletePricelistAssignmentList");

        _initialized = true;
    }

    /**
     * Fills the map with one entry per entity name. Most entries use the generic
     * `YFCEntityApiImpl`. `PricelistLine` and `ShippingChargeRule` use module-specific API classes
     * and are put through a raw `Map` cast.
     */
    private void populateEntityMap(Map<String, YFCEntityApi> entityMap) {
        try {
            // Each entry reads its DB home's `getInstance()` at this moment, so a home installed
            // later is not seen by the API already built here.
            entityMap.put("PricelistHeader", new YFCEntityApiImpl(YPM_Pricelist_HeaderDBHome.getInstance(), YPM_Pricelist_HeaderImpl.class));
            // This check and `setInstance` run before the `PricelistLine` entry calls
            // `YPM_Pricelist_LineDBHome.getInstance()`, so the custom home set here is the one
            // that entry receives.
            if (YPMUtils.isPricelistOnCassandraEnabled()) {
                YPM_Pricelist_LineDBHome.setInstance(new YPM_Pricelist_LineCustomDBHome());
            }
            ((Map) entityMap).put("PricelistLine", new YPMPricelistLineEntityApiImpl(YPM_Pricelist_LineDBHome.getInstance(), YPM_Pricelist_LineImpl.class));
            // The entries from here on are plain `YFCEntityApiImpl` pairings, except
            // `ShippingChargeRule`, which uses `YPMShipChargeRuleEntityApiImpl`.
            entityMap.put("PricelistLineAttr", new YFCEntityApiImpl(YPM_Pricelist_Line_AttrDBHome.getInstance(), YPM_Pricelist_Line_AttrImpl.class));
            entityMap.put("PricelistAssignment", new YFCEntityApiImpl(YPM_Pricelist_AssignmentDBHome.getInstance(), YPM_Pricelist_AssignmentImpl.class));
            entityMap.put("PricelistSellerAssignment", new YFCEntityApiImpl(YPM_Pricelist_Seller_AssignmentDBHome.getInstance(), YPM_Pricelist_Seller_AssignmentImpl.class));
            entityMap.put("PricelistOrderAttr", new YFCEntityApiImpl(YPM_Pricelist_Order_AttrDBHome.getInstance(), YPM_Pricelist_Order_AttrImpl.class));
            entityMap.put("PricingRule", new YFCEntityApiImpl(YPM_Pricing_RuleDBHome.getInstance(), YPM_Pricing_RuleImpl.class));
            entityMap.put("PricingRuleAssignment", new YFCEntityApiImpl(YPM_Pricing_Rule_AssignmentDBHome.getInstance(), YPM_Pricing_Rule_AssignmentImpl.class));
            entityMap.put("PricingRuleSellerAssignment", new YFCEntityApiImpl(YPM_Pricing_Rule_Seller_AssignmentDBHome.getInstance(), YPM_Pricing_Rule_Seller_AssignmentImpl.class));
            entityMap.put("PricingRuleOrderAttr", new YFCEntityApiImpl(YPM_Pricing_Rule_Order_AttrDBHome.getInstance(), YPM_Pricing_Rule_Order_AttrImpl.class));
            entityMap.put("ShippingChargePolicy", new YFCEntityApiImpl(YPM_Shipping_Charge_PolicyDBHome.getInstance(), YPM_Shipping_Charge_PolicyImpl.class));
            ((Map) entityMap).put("ShippingChargeRule", new YPMShipChargeRuleEntityApiImpl(YPM_Shipping_Charge_RuleDBHome.getInstance(),
                    YPM_Shipping_Charge_RuleImpl.class));
            entityMap.put("PriceType", new YFCEntityApiImpl(YPM_Price_TypeDBHome.getInstance(), YPM_Price_TypeImpl.class));
            entityMap.put("PriceTypeAssociation", new YFCEntityApiImpl(YPM_Price_Type_AssociationDBHome.getInstance(), YPM_Price_Type_AssociationImpl.class));
            entityMap.put("PricingRuleTargetItem", new YFCEntityApiImpl(YPM_Pricing_Rule_Target_ItemDBHome.getInstance(), YPM_Pricing_Rule_Target_ItemImpl.class));
        } catch (Exception ex) {
            // The exception is printed and not rethrown. Entries after the failing one are never
            // added, and `initialize` continues as if population succeeded.
            ex.printStackTrace();
        }
    }

}
