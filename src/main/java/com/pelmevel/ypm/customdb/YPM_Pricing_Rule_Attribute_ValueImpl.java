package com.pelmevel.ypm.customdb;

import com.pelmevel.shared.dbclasses.YFS_AttributeDBHome;
import com.pelmevel.shared.dbi.YFS_Attribute;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Attribute_Value;
import com.pelmevel.shared.ycm.YCMAttributeValueInputStruct;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.struct.ItemAttributeStruct;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Trigger attribute value for a pricing rule; exactly one of its text, double or integer value
 * fields may be set at a time.
 */
public class YPM_Pricing_Rule_Attribute_ValueImpl extends YPM_Pricing_Rule_Attribute_Value {
	private static final YFCLogCategory _cat = YFCLogCategory.instance(YPM_Pricing_Rule_Attribute_ValueImpl.class);

	// cached ItemAttributeStruct
	private ItemAttributeStruct itemAttributeStruct ;
	
	/**
	 * The set of attributes that is considered as value attributes.
	 */
	private static Set<String> valueAttrMap;
	
	static {
		// Trigger attribute value domain
		valueAttrMap = new HashSet<String>();
		// These three names are the mutually exclusive value fields checked in readXML.
		valueAttrMap.add("TriggerAttributeDoubleValue");
		valueAttrMap.add("TriggerAttributeIntegerValue");
		valueAttrMap.add("TriggerAttributeValue");
	}
	
	/**
	 * Overridden so that only one of the value attributes may be passed; the other value
	 * attributes are reset before the element is read.
	 * 
	 * @param element The Element from which to populate the object.
	 * @return This object, which has been modified to now contain the passed values.
	 */
	@Override
	public YPM_Pricing_Rule_Attribute_Value readXML(YFCElement element) {
		// We will see which of these attribute type values is defined.
		int nCount = 0;
		// Stays empty when no value field is passed, in which case no fields are reset.
		String sAttrPassed = "";
		Iterator<String> iter = valueAttrMap.iterator();
		while (iter.hasNext()) {
			String sAttrName = iter.next();
			if (!YFCObject.isVoid(element.getAttribute(sAttrName))) {
				nCount += 1;
				sAttrPassed = sAttrName;
			}
		}
		
		// Removed before super.readXML so an empty key in the input does not overwrite the key.
		if (YFCObject.isVoid(element.getAttribute("PricingRuleAttributeValueKey"))) {
			// If the PK is void, we have to explictly remove it, since setting it to
			// empty does not nullify it.
			element.removeAttribute("PricingRuleAttributeValueKey");
		}
				
		// Passing two value fields together is rejected before anything is reset; the exception
		// reports the object's current values, not the incoming ones.
		if (nCount > 1) {
			// More than one attribute value is set. Throw an exception.
			YFCException yex = new YFCException("YPM10080");
			yex.setAttribute("PricingRuleKey", this.getPricing_Rule_Key());
			yex.setAttribute("PricingRuleAttributeValueKey", this.getPricing_Rule_Attribute_Value_Key());
			yex.setAttribute("TriggerAttributeDomainID", this.getTrigger_Attribute_Domain_ID());
			yex.setAttribute("TriggerAttributeGroupID", this.getTrigger_Attribute_Group_ID());
			yex.setAttribute("TriggerAttributeID", this.getTrigger_Attribute_ID());
			yex.setAttribute("TriggerAttributeValue", this.getTrigger_Attribute_Value());
			yex.setAttribute("TriggerAttributeDoubleValue", (this.getTrigger_Attribute_Double_Value() == null) ? "" : this.getTrigger_Attribute_Double_Value().toString());
			yex.setAttribute("TriggerAttributeIntegerValue", (this.getTrigger_Attribute_Integer_Value() == null) ? "" : this.getTrigger_Attribute_Integer_Value().toString());
			throw yex;
		}
		
		// The superclass will set the passed attribute from the XML.
		// Now we will go through the set and nullify ALL the ones that are not specified.
		if (nCount > 0) {
			if (_cat.isVerboseEnabled()) _cat.verbose("Attribute passed is :" + sAttrPassed);
			
			// We will nullify the attributes that are not there.
			Set<String> attrSet = new HashSet<String>();
			attrSet.addAll(valueAttrMap);
			attrSet.remove(sAttrPassed);
			
			// Now reset them all
			Iterator<String> remainingIter = attrSet.iterator();
			while (remainingIter.hasNext()) {
				String sAttrName = remainingIter.next();
				if (equals(sAttrName, "TriggerAttributeValue")) {
					// The only attribute that cannot be set to void is the text attribute value.
					if (_cat.isVerboseEnabled()) _cat.verbose("Resetting " + sAttrName + " to: ''");
					// Setting a non-empty value first makes the following reset count as a real
					// change; the text field is reset to empty because it cannot be void.
					this.setAttrForXMLName(sAttrName, "xx");
					this.setAttrForXMLName(sAttrName, "");
				} else {
					if (_cat.isVerboseEnabled()) _cat.verbose("Resetting " + sAttrName + " to: null");
					if (equals(sAttrName, "TriggerAttributeDoubleValue")) {
						this.setTrigger_Attribute_Double_Value(null);
					} else if (equals(sAttrName, "TriggerAttributeIntegerValue")) {
						this.setTrigger_Attribute_Integer_Value(null);
					} else {
						// This requires that one sets the attribute properly first. If it is never set
						// and we try to set it to null, the DBObjectBase caching thinks it was modified.
						// This forces it to never exist in the HashMap, so that we can later nullify it
						this.setAttrForXMLName(sAttrName, "xx");
						this.setAttrForXMLName(sAttrName, null);
					}
				}
			}
		}
		
		// Now finally call the superclass method
		return super.readXML(element);
	}

	/**
	 * This method retrieves the attribute for this value.
	 * 
	 * @return The attribute for this value assignment.
	 */
	@Override
	public YFS_Attribute getAttribute() {
		// Looks the attribute definition up under the catalog organization of the rule's
		// organization, with null IDs matched as empty strings.
		YFS_AttributeDBHome attrDBHome = YFS_AttributeDBHome.getInstance();
		PLTQueryBuilder attrWhereClause = new PLTQueryBuilder(attrDBHome, true);
		attrWhereClause
			.appendString(attrDBHome.getColumnName("OrganizationCode"), "=", YCPFactory.getInstance().getOrganization((YFSContext)this.getDBContext(), this.getPricingRule().getOrganization_Code()).getCatalog_Organization_Code()).appendAND()
			.appendString(attrDBHome.getColumnName("AttributeDomainID"), "=", (this.getTrigger_Attribute_Domain_ID() == null) ? "" : this.getTrigger_Attribute_Domain_ID()).appendAND()
			.appendString(attrDBHome.getColumnName("AttributeGroupID"), "=", (this.getTrigger_Attribute_Group_ID() == null) ? "" : this.getTrigger_Attribute_Group_ID()).appendAND()
			.appendString(attrDBHome.getColumnName("AttributeID"), "=", (this.getTrigger_Attribute_ID() == null) ? "" : this.getTrigger_Attribute_ID());		
		return attrDBHome.selectWithWhere(this.getDBContext(), attrWhereClause);
	}

	/**
	 * This method determines whether the assigned attribute value is valid according to the referneced
	 * attribute definition.
	 * 
	 * @return True if the assigned value is valid, false otherwise.
	 */
	@Override
	public boolean isAssignedValueValid() {
		YFS_Attribute oAttribute = this.getAttribute();
		// A missing attribute definition makes the value invalid instead of throwing.
		if (oAttribute == null) return false;
		return oAttribute.isAssignedValueValid((YFSContext)this.getDBContext(), this.getTrigger_Attribute_Value(), this.getTrigger_Attribute_Double_Value(), this.getTrigger_Attribute_Integer_Value());
	}

	/**
	 * This method determines whether the attribute is appropriate for pricing rules.
	 * 
	 * @return True if the attribute is appropraite for pricing rules, false otherwise.
	 */
	@Override
	public boolean isAttributeValidForPricing() {
		// Unlike isAssignedValueValid, this throws if no attribute definition is found.
		return this.getAttribute().IsAttributeValidForPricingRule();
	}

	/**
	 * This method returns a struct containing the data on this trigger attribute value.
	 * 
	 * @return A struct containing the input data on this trigger attribute value.
	 */
	@Override
	public YCMAttributeValueInputStruct getAttributeValueInputStruct() {
		return new YCMAttributeValueInputStruct(this.getTrigger_Attribute_ID(), this.getTrigger_Attribute_Group_ID(), this.getTrigger_Attribute_Domain_ID(), this.getTrigger_Attribute_Value(), this.getTrigger_Attribute_Double_Value(), this.getTrigger_Attribute_Integer_Value());
	}
	
	/**
	 * This method is provided for debugging.
	 * 
	 * @return The attributes that compose this object's key.
	 */
	@Override
	public String toString() {
		StringBuffer sbuf = new StringBuffer(50);
		sbuf.append("TADID:").append(this.getTrigger_Attribute_Domain_ID());
		sbuf.append(",TAGID:").append(this.getTrigger_Attribute_Group_ID());
		sbuf.append(",TAID:").append(this.getTrigger_Attribute_ID());
		sbuf.append(",TAV:").append(YFCObject.isVoid(this.getTrigger_Attribute_Value()) ? "VOID" : this.getTrigger_Attribute_Value());
		sbuf.append(",TADV:").append(YFCObject.isVoid(this.getTrigger_Attribute_Double_Value()) ? "VOID" : (Object) this.getTrigger_Attribute_Double_Value());
		sbuf.append(",TAIV:").append(YFCObject.isVoid(this.getTrigger_Attribute_Integer_Value()) ? "VOID" : (Object) this.getTrigger_Attribute_Integer_Value());
		return sbuf.toString();
	}

	/**
	 * This method is overridden to override the default equals. If this class is compared against
	 * an ItemAttributeStruct, then we will use that implementation, otherwise, we will use the superclass
	 * equals.
	 * 
	 * @param o The comparison object.
	 * @return True if the objects are equal, false if they are not.
	 */
	@Override
	public boolean equals(Object o) {
		// Defer to the itemattributestruct
		if ((o != null) && (o instanceof ItemAttributeStruct)) {
			ItemAttributeStruct oItemStruct = (ItemAttributeStruct)o;
			// Comparison against an ItemAttributeStruct is delegated to that struct, so the result
			// follows its rules.
			return oItemStruct.equals(this);
		}
		return super.equals(o);
	}
	
	/**
	 * we are going to cache the ItemAttributeStruct for this instance
	 * if we have already been initialized with one, lets use that else
	 * lets construct one and save it for future reference/usage
	 */
	@Override
	public ItemAttributeStruct getItemAttributeStruct(){
		// Built once from the current field values and then reused, so later changes to this
		// object are not reflected in the cached struct.
		if (YFCObject.isVoid(itemAttributeStruct)){
			itemAttributeStruct = new ItemAttributeStruct(this);
		}
		return itemAttributeStruct;
	}
}
