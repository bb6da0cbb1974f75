/*
 * Resolves the rule's policy and writes its key onto the input before the generic entity manage
 * runs, so the superclass gets a flat rule input; the input element is changed in place.
 */
package com.pelmevel.ypm.business.shippingChargeRule;

import com.pelmevel.shared.dbclasses.YPM_Shipping_Charge_PolicyDBHome;
import com.pelmevel.shared.dbi.YPM_Shipping_Charge_Policy;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.entityapi.YFCEntityApiImpl;
import com.pelmevel.yfc.util.YFCException;

/**
 * Entity API of the shipping charge rules. A rule belongs to a policy: when the input carries no
 * ShippingChargePolicyKey, the policy is resolved from a nested ShippingChargePolicy element (by
 * its key, or by its OrganizationCode) and the element is removed before the rule is read.
 */
public class YPMShipChargeRuleEntityApiImpl extends YFCEntityApiImpl {

	@SuppressWarnings("rawtypes")
	public YPMShipChargeRuleEntityApiImpl(YFCEntityDBHome home, Class cls_) throws NoSuchMethodException {
		super(home, cls_);
	}

	@Override
	public YFCElement manage(YFCDBContext ctx, YFCElement input, YFCElement template, YFCDocument outDoc) {
		YPM_Shipping_Charge_PolicyDBHome policyHome = YPM_Shipping_Charge_PolicyDBHome.getInstance();
		YFCElement policyElem = input.getChildElement(policyHome.getXMLName());
		if (policyElem != null) {
			// A key already on the rule wins: the nested policy is not looked up, yet it is still
			// removed below.
			if (YFCObject.isVoid(input.getAttribute("ShippingChargePolicyKey"))) {
				YPM_Shipping_Charge_Policy oPolicy = null;
				if (!YFCObject.isVoid(policyElem.getAttribute("ShippingChargePolicyKey"))) {
					oPolicy = policyHome.selectWithPK(ctx, policyElem.getAttribute("ShippingChargePolicyKey"));
				} else if (!YFCObject.isVoid(policyElem.getAttribute("OrganizationCode"))) {
					// With no key, the policy is found by organization alone, one policy per
					// match.
					PLTQueryBuilder qb = new PLTQueryBuilder(policyHome, true);
					qb.appendString(policyHome.getColumnName("OrganizationCode"), "=", policyElem.getAttribute("OrganizationCode"));
					oPolicy = policyHome.selectWithWhere(ctx, qb);
				}
				// Also reached when the nested element has neither key nor organization, so both
				// error attributes can be empty.
				if (oPolicy == null) {
					YFCException yex = new YFCException("YFC0002");
					yex.setAttribute("ShippingChargePolicyKey", policyElem.getAttribute("ShippingChargePolicyKey"));
					yex.setAttribute("OrganizationCode", policyElem.getAttribute("OrganizationCode"));
					throw yex;
				}
				input.setAttribute("ShippingChargePolicyKey", (String) oPolicy.getAttrForXMLName("ShippingChargePolicyKey"));
			}
			// This runs whether or not the key came from the nested element.
			input.removeChild(policyElem);
		}
		return super.manage(ctx, input, template, outDoc);
	}
}
