/*
 * Checks that a shipping charge rule is stored under the policy of the organization named in its
 * nested ShippingChargePolicy element. It also checks that managing a policy again for the same
 * organization returns the stored one. An unknown policy organization, or a delete of an unknown
 * rule key, is refused with YFC0002. Each successful call is committed, and each expected failure
 * is rolled back before the next call.
 */
package com.pelmevel.ypm.business.shippingChargeRule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.ypm.YPMTestSupport;

/**
 * manageShippingChargePolicy and manageShippingChargeRule: a rule finds its policy through a
 * nested ShippingChargePolicy element.
 */
class ShippingChargeJobsTest extends YPMTestSupport {

	@Test
	void ruleIsManagedUnderThePolicyOfItsOrganization() throws Exception {
		Element policy = api.manageShippingChargePolicy(ctx, doc("<ShippingChargePolicy OrganizationCode='ACME'/>")).getDocumentElement();
		ctx.commit();
		// The rule carries no policy key, only the organization of its policy, which was committed
		// just above. The output names the policy the rule was attached to.
		Element rule = api.manageShippingChargeRule(ctx, doc("<ShippingChargeRule><ShippingChargePolicy OrganizationCode='ACME'/></ShippingChargeRule>"))
				.getDocumentElement();
		ctx.commit();
		assertEquals(policy.getAttribute("ShippingChargePolicyKey"), rule.getAttribute("ShippingChargePolicyKey"));

		// An organization has one policy: managing it again finds it.
		assertEquals(policy.getAttribute("ShippingChargePolicyKey"), api.manageShippingChargePolicy(ctx,
				doc("<ShippingChargePolicy OrganizationCode='ACME'/>")).getDocumentElement().getAttribute("ShippingChargePolicyKey"));
		ctx.commit();
	}

	@Test
	void aMissingPolicyOrRuleIsRefused() throws Exception {
		YFCException ex = assertThrows(YFCException.class, () -> api.manageShippingChargeRule(ctx,
				doc("<ShippingChargeRule><ShippingChargePolicy OrganizationCode='NOBODY'/></ShippingChargeRule>")));
		// Rolled back before the next call, so the second refused call starts without the first
		// one's work.
		ctx.rollback();
		assertEquals("YFC0002", ex.getLastErrorCode());
		// a delete of a rule key that is not stored
		ex = assertThrows(YFCException.class, () -> api.manageShippingChargeRule(ctx,
				doc("<ShippingChargeRule ShippingChargeRuleKey='NOSUCH' Operation='Delete'/>")));
		ctx.rollback();
		assertEquals("YFC0002", ex.getLastErrorCode());
	}
}
