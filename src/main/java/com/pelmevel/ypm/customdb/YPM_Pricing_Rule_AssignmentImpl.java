package com.pelmevel.ypm.customdb;

import com.pelmevel.shared.dbi.YFS_Customer;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Assignment;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.YSCFactory;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.ypm.business.extensions.impl.common.YPMAssignmentEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Splits assignment attributes into housekeeping ones, directly matched customer ones, and the
 * rest, which are treated as dynamic SQL conditions.
 */
public class YPM_Pricing_Rule_AssignmentImpl extends YPM_Pricing_Rule_Assignment implements YPMAssignmentEntity {
	// Define the logger
	private static final YFCLogCategory _cat = YFCLogCategory.instance(YPM_Pricelist_AssignmentImpl.class);

	// The names of attrbiutes that are only used by the DB.
	private static List<String> oDBHouseKeepingAttrs = new ArrayList<String>();

	// List of "ID" attributes that are assigned directly as opposed to dynamically.
	private static List<String> oCustomerAttrs;

	static {
		// Xml generated, DB management, and non-assignment attributes
		oDBHouseKeepingAttrs.add("AssignmentID");
		// Any new non-condition column must be added here, or it is treated as a dynamic condition
		// and can make assignedToEveryone return false.
		oDBHouseKeepingAttrs.add("PricingRuleAssignmentKey");
		oDBHouseKeepingAttrs.add("PricingRuleKey");
		oDBHouseKeepingAttrs.add("EnterpriseCode");
		oDBHouseKeepingAttrs.add("Lockid");
		oDBHouseKeepingAttrs.add("Createts");
		oDBHouseKeepingAttrs.add("Modifyts");
		oDBHouseKeepingAttrs.add("Createprogid");
		oDBHouseKeepingAttrs.add("Modifyprogid");
		oDBHouseKeepingAttrs.add("Createuserid");
		oDBHouseKeepingAttrs.add("Modifyuserid");
		
		// Customer attributes
		oCustomerAttrs = new ArrayList<String>();
		// These are matched after the query rather than in SQL, and are left out of the dynamic
		// set.
		oCustomerAttrs.add("CustomerID");
		oCustomerAttrs.add("Shareable");
	}

	/**
	 * This method returns a set containing all the attributes that have to be matched with a regular SQL
	 * query in the database.
	 * 
	 * @return A set containing the dynamic attributes for this assignment.
	 */
	@Override
	public Set<String> getDynamicAssignmentAttributes() {
		// We have to remove all house keeping and directly assigned attributes. The rest are assumed to be
		// dynamic.
		Set<String> oAttrSet = new HashSet<String>(this.getXMLAttributeNames());
		// Housekeeping names are removed first; whatever remains apart from customer attributes is
		// assumed to be a query condition.
		oAttrSet.removeAll(oDBHouseKeepingAttrs);
		oAttrSet.removeAll(oCustomerAttrs);
		return oAttrSet;
	}

	/**
	 * This method returns a set containing all the attributes that are directly assigned
	 * as opposed to being dynamically assigned. These attributes must therefore be explicitly
	 * matched after the dynamic SQL query.
	 * 
	 * @return A set containing the attributes that must be explicitly checked after assigning.
	 */
	@Override
	public Set<String> getDirectAssignmentAttributes() {
		// A fresh set is returned each time, so callers may change it without affecting the shared
		// static list.
		Set<String> oAttrSet = new HashSet<String>();
		oAttrSet.addAll(oCustomerAttrs);
		return oAttrSet;
	}
	
	/**
	 * This method determines whether this assignment specifies no conditions for assignment.
	 * 
	 * @return True if no assignment conditions are specified, false otherwise.
	 */
	@Override
	public boolean assignedToEveryone() {
		// Ok, let's find those attributes that are not house keeping attributes.
		Set<String> oAttrSet = new HashSet<String>(this.getXMLAttributeNames());
		// Customer attributes are not removed here, so a set CustomerID or Shareable also makes
		// the assignment not apply to everyone.
		oAttrSet.removeAll(oDBHouseKeepingAttrs);
		
		Iterator<String> iter = oAttrSet.iterator();
		while (iter.hasNext()) {
			String attrName = iter.next();
			
			// At this point, we are left with all the required attributes for assignment.
			if (equals(attrName, "CustomerType")) {
				// If this is the CustomerType, we are ok as long as it is void, or it is set to "All" ("04")
				if (!isVoid(getCustomer_Type()) && !equals(getCustomer_Type(), "04")) {
					// CustomerType is the one condition that may be set and still count as
					// everyone: it must be empty or "04".
					if (_cat.isVerboseEnabled()) _cat.verbose("Attribute didn't say all is " + attrName);
					return false;
				}
			} else if (!YFCObject.isVoid(getAttrForXMLName(attrName))) {
				// If this is one of these attributes, then everyone is not assigned this promotion
				if (_cat.isVerboseEnabled()) _cat.verbose("Attribute didn't say all is " + attrName);
				// The first non-empty condition stops the scan.
				return false;
			}
		}
		
		// If we get to this point, then this assignment is valid for evveryone
		return true;
	}
	
	/**
	 * This method is an override to append the customer element, if necessary.
	 * 
	 * @param doc The document into which to append the xml for this object.
	 * @param template The template that indicates what fields to return.
	 * @param elementName The name of the element.
	 * @return The xml corresponding to this element.
	 */
	@Override
	public YFCElement getXML(YFCDocument doc, YFCElement template, String elementName) {
		// Get the base xml
		YFCElement element = super.getXML(doc, template, elementName);
		
		// Customer data is looked up only when a customer ID is set and the template is absent or
		// asks for a Customer child.
		if (!YFCObject.isVoid(getCustomer_ID()) && ((template == null) || template.getChildElement("Customer") != null)) {
			// Get the customer data
			YFS_Customer oCustomer = YSCFactory.getInstance().getCustomer((YFSContext)getDBContext(), getEnterprise_Code(), getCustomer_ID(), null);
			if (oCustomer != null) {
				// If a customer was found, then append it
				YFCElement customerElem = oCustomer.getXML(doc, (template == null) ? null : template.getChildElement("Customer"), "Customer");
				// A customer ID with no matching customer record leaves the element without a
				// Customer child rather than failing.
				element.appendChild(customerElem);
			}
		}
		
		// return the modified element
		return element;
	}
}
