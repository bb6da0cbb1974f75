/*
 * Pricelist assignment entity that sorts its XML attribute names into three groups: housekeeping
 * columns, direct customer attributes (`CustomerID`, `Shareable`), and the remaining dynamic
 * attributes. The static sets are built once when the class loads. `assignedToEveryone` decides
 * whether an assignment targets all customers by checking that no non-housekeeping attribute has a
 * value. `getPricelist_Header` loads the header lazily through the pricing cache, and `getXML`
 * attaches a `Customer` element when a customer ID is set.
 */
package com.pelmevel.ypm.customdb;

import com.pelmevel.shared.dbi.YFS_Customer;
import com.pelmevel.shared.dbi.YFS_Order_Hold_Type;
import com.pelmevel.shared.dbi.YPM_Pricelist_Assignment;
import com.pelmevel.shared.dbi.YPM_Pricelist_Header;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.YPMFactory;
import com.pelmevel.shared.ysc.YSCFactory;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.SCIndexedEntityList;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.ypm.business.extensions.impl.common.YPMAssignmentEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class YPM_Pricelist_AssignmentImpl extends YPM_Pricelist_Assignment implements YPMAssignmentEntity {

    private static final YFCLogCategory _cat = YFCLogCategory.instance(YPM_Pricelist_AssignmentImpl.class);

    private static List<String> oDBHouseKeepingAttrs = new ArrayList<>();
    private static HashSet<String> oCustomerAttrs = new HashSet<>();
    /**
     * Static initializers run in text order, so this set is filled from `getXMLAttributeNames()`
     * before the static block below removes the housekeeping and customer names from it.
     */
    private static HashSet<String> oDynamicAttrSet = new HashSet<>(getXMLAttributeNames());
    private SCIndexedEntityList<YFS_Order_Hold_Type> MasterOrderHoldTypeList = null;

    static {
        oDBHouseKeepingAttrs.add("PricelistAssignmentKey");
        oDBHouseKeepingAttrs.add("PricelistHeaderKey");
        oDBHouseKeepingAttrs.add("EnterpriseCode");
        oDBHouseKeepingAttrs.add("Lockid");
        oDBHouseKeepingAttrs.add("Createts");
        oDBHouseKeepingAttrs.add("Modifyts");
        oDBHouseKeepingAttrs.add("Createprogid");
        oDBHouseKeepingAttrs.add("Modifyprogid");
        oDBHouseKeepingAttrs.add("Createuserid");
        oDBHouseKeepingAttrs.add("Modifyuserid");

        oCustomerAttrs.add("CustomerID");
        oCustomerAttrs.add("Shareable");

        oDynamicAttrSet.removeAll(oDBHouseKeepingAttrs);
        oDynamicAttrSet.removeAll(oCustomerAttrs);
    }

    /**
     * Read-only view of the one static set computed at class load, shared by all instances.
     */
    public Set<String> getDynamicAssignmentAttributes() {
        return Collections.unmodifiableSet(oDynamicAttrSet);
    }

    public Set<String> getDirectAssignmentAttributes() {
        return Collections.unmodifiableSet(oCustomerAttrs);
    }

    /**
     * Unlike `getDynamicAssignmentAttributes`, this recomputes the set from
     * `getXMLAttributeNames()` on every call and returns a new mutable set.
     */
    public Set<String> getDynamicAssignmentAttributeSet() {
        HashSet<String> oAttrSet = new HashSet<>(getXMLAttributeNames());
        oAttrSet.removeAll(oDBHouseKeepingAttrs);
        oAttrSet.removeAll(oCustomerAttrs);
        return oAttrSet;
    }

    /**
     * Only housekeeping names are removed here, so `CustomerID` and `Shareable` are checked as
     * well. For example, `CustomerType` "04" with every other attribute void returns true, while a
     * non-void `CustomerID` or `Shareable` returns false.
     */
    public boolean assignedToEveryone() {
        HashSet<String> oAttrSet = new HashSet<>(getXMLAttributeNames());
        oAttrSet.removeAll(oDBHouseKeepingAttrs);
        for (Iterator<String> iter = oAttrSet.iterator(); iter.hasNext();) {
            String attrName = iter.next();
            // `CustomerType` counts as empty when it is void or equals "04". Any other value means
            // the assignment is not for everyone.
            if (equals(attrName, "CustomerType")) {
                if (!isVoid(getCustomer_Type()) && !equals(getCustomer_Type(), "04")) {
                    if (_cat.isVerboseEnabled()) {
                        _cat.verbose("Attribute didn't say all is " + attrName);
                    }
                    return false;
                }
            } else if (!isVoid(getAttrForXMLName(attrName))) {
                if (_cat.isVerboseEnabled()) {
                    _cat.verbose("Attribute didn't say all is " + attrName);
                }
                return false;
            }
        }

        return true;
    }

    public YPM_Pricelist_Header getPricelist_Header() {
        // Loads the header only when none is loaded yet and a header key exists. With a void key,
        // this returns whatever the superclass holds.
        if (!isPricelist_HeaderLoaded() && !isVoid(getPricelist_Header_Key())) {
            YFSContext oCtx = (YFSContext)getDBContext();
            YPM_Pricelist_Header oPLH = YPMFactory.getInstance().getCache(oCtx).
                    getPricelistHeader(oCtx, getPricelist_Header_Key(),
                            null, null, null);
            setPricelist_Header(oPLH);
        }
        return super.getPricelist_Header();
    }

    public YFCElement getXML(YFCDocument doc, YFCElement template, String elementName) {
        YFCElement element = super.getXML(doc, template, elementName);
        // A null template means all output is wanted. Otherwise the customer is added only when
        // the template has a `Customer` child, and that child is passed on as the customer's own
        // template.
        if (!YFCObject.isVoid(getCustomer_ID()) &&
                (template == null || template.getChildElement("Customer") != null)) {
            YFS_Customer oCustomer = YSCFactory.getInstance().getCustomer((YFSContext) getDBContext(),
                    getEnterprise_Code(), getCustomer_ID(), null);
            // If no customer is found for the enterprise and ID, the element is returned without a
            // `Customer` child.
            if (oCustomer != null) {
                YFCElement customerElem = oCustomer.getXML(doc, (template == null) ? null :
                                template.getChildElement("Customer"), "Customer");
                element.appendChild(customerElem);
            }
        }

        return element;
    }
}
