/*
 * Checks managePricingRule, getPricingRuleList and getPricingRuleDetails against one organization
 * row, ACME, merged before all tests. The helper manage commits each successful call, so rules
 * created in one test stay for the rest of the class, and error rolls back after a refused call
 * and returns its code. Rules are looked up by key, or by organization together with a name or
 * coupon ID. One test turns on order attribute filters through a system property only while it
 * runs, and another reads the action table directly over the context's JDBC connection.
 */
package com.pelmevel.ypm.business.pricingRule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.ypm.YPMTestSupport;

/**
 * managePricingRule, getPricingRuleList and getPricingRuleDetails, and how a rule is identified.
 */
class PricingRuleJobsTest extends YPMTestSupport {

	@BeforeAll
	static void masterData() throws Exception {
		sql("MERGE INTO YFS_ORGANIZATION (ORGANIZATION_KEY, ORGANIZATION_CODE, CATALOG_ORGANIZATION_CODE, PRICING_ORGANIZATION_CODE, IS_SELLER, IS_ENTERPRISE)"
				+ " KEY (ORGANIZATION_KEY) VALUES ('ACME', 'ACME', 'ACME', 'ACME', 'Y', 'Y')");
	}

	/**
	 * Returns the whole output document after committing. Callers read PricingRuleKey from its
	 * root.
	 */
	static Document manage(String xml) throws Exception {
		Document out = api.managePricingRule(ctx, doc(xml));
		ctx.commit();
		return out;
	}

	/**
	 * Fails the test unless YFCException is thrown. It rolls back the failed call and returns its
	 * last error code.
	 */
	static String error(Executable call) {
		YFCException ex = assertThrows(YFCException.class, call);
		ctx.rollback();
		return ex.getLastErrorCode();
	}

	/**
	 * Counts every element with the tag anywhere in the document, nested ones included.
	 */
	static int count(Document doc, String tag) {
		return doc.getElementsByTagName(tag).getLength();
	}

	@Test
	void managePricingRuleStoresRuleWithActionsAndTargets() throws Exception {
		// One ITEM_QUANTITY rule with two quantity-break actions, 10 percent from quantity 2 and
		// 15 percent from quantity 5, and two target items.
		String key = manage("<PricingRule OrganizationCode='ACME' SellerOrganizationCode='ACME' PricingRuleName='R1' RuleType='ITEM_QUANTITY'>"
				+ "<PricingRuleActionList><PricingRuleAction Quantity='2' AdjustmentType='PERCENTAGE' Adjustment='10'/>"
				+ "<PricingRuleAction Quantity='5' AdjustmentType='PERCENTAGE' Adjustment='15'/></PricingRuleActionList>"
				+ "<PricingRuleTargetItemList><PricingRuleTargetItem TargetItemID='TEA' TargetUOM='EACH'/>"
				+ "<PricingRuleTargetItem TargetItemID='COFFEE' TargetUOM='EACH'/></PricingRuleTargetItemList></PricingRule>")
				.getDocumentElement().getAttribute("PricingRuleKey");

		Document details = api.getPricingRuleDetails(ctx, doc("<PricingRule PricingRuleKey='" + key + "'/>"));
		assertEquals("R1", details.getDocumentElement().getAttribute("PricingRuleName"));
		assertEquals(2, count(details, "PricingRuleAction"));
		// The test expects the actions in the order they were given, with 15 percent second. The
		// adjustment is read back as a decimal string, so 15 comes back as 15.0.
		assertEquals("15.0", ((Element) details.getElementsByTagName("PricingRuleAction").item(1)).getAttribute("Adjustment"));
		assertEquals(2, count(details, "PricingRuleTargetItem"));
	}

	@Test
	void managePricingRuleModifiesTheRuleFoundByOrganizationAndName() throws Exception {
		String key = manage("<PricingRule OrganizationCode='ACME' PricingRuleName='R2' Description='first'/>")
				.getDocumentElement().getAttribute("PricingRuleKey");
		// The same organization and name with a new description returns the same key, so the rule
		// is found and modified, not duplicated.
		assertEquals(key, manage("<PricingRule OrganizationCode='ACME' PricingRuleName='R2' Description='second'/>")
				.getDocumentElement().getAttribute("PricingRuleKey"));
		Document list = api.getPricingRuleList(ctx, doc("<PricingRule OrganizationCode='ACME' PricingRuleName='R2'/>"));
		// A single row confirms that no second R2 was stored.
		assertEquals(1, count(list, "PricingRule"));
		assertEquals("second", ((Element) list.getElementsByTagName("PricingRule").item(0)).getAttribute("Description"));
	}

	@Test
	void getPricingRuleListWithIsCustomRuleNListsEveryRuleNotMarkedCustom() throws Exception {
		manage("<PricingRule OrganizationCode='ACME' PricingRuleName='PLAIN'/>");
		manage("<PricingRule OrganizationCode='ACME' PricingRuleName='CUSTOM' IsCustomRule='Y'/>");
		// IsCustomRule='N' as a filter still finds PLAIN, which was stored without the flag.
		Document list = api.getPricingRuleList(ctx, doc("<PricingRule OrganizationCode='ACME' PricingRuleName='PLAIN' IsCustomRule='N'/>"));
		assertEquals(1, count(list, "PricingRule"));
		list = api.getPricingRuleList(ctx, doc("<PricingRule OrganizationCode='ACME' PricingRuleName='CUSTOM' IsCustomRule='N'/>"));
		// The rule marked custom is left out by the same filter.
		assertEquals(0, count(list, "PricingRule"));
	}

	@Test
	void ruleIsIdentifiedByKeyOrByOrganizationWithNameOrCouponID() throws Exception {
		// The rule is given only an organization and a nested coupon, with no name of its own.
		manage("<PricingRule OrganizationCode='ACME'><Coupon CouponID='SAVE5'/></PricingRule>");
		// The name of a coupon rule defaults to its coupon ID; the coupon finds the rule within the organization.
		Document details = api.getPricingRuleDetails(ctx, doc("<PricingRule OrganizationCode='ACME'><Coupon CouponID='SAVE5'/></PricingRule>"));
		assertEquals("SAVE5", details.getDocumentElement().getAttribute("PricingRuleName"));

		// No key, no name and no coupon are given, so the rule cannot be identified.
		assertEquals("YPM10052", error(() -> manage("<PricingRule Description='no key, no name'/>")));
		// A name without an organization is refused with the same YPM10052.
		assertEquals("YPM10052", error(() -> manage("<PricingRule PricingRuleName='R9'/>")));
		// A coupon ID without the organization does not identify a rule either.
		assertEquals("YPM10052", error(() -> api.getPricingRuleDetails(ctx, doc("<PricingRule><Coupon CouponID='SAVE5'/></PricingRule>"))));
		// An unknown key is a complete identity that matches no row, so the code is YFC0002 rather
		// than YPM10052.
		assertEquals("YFC0002", error(() -> manage("<PricingRule PricingRuleKey='NO_SUCH_RULE'/>")));
		// The details job reports an unmatched organization and name with the same YFC0002.
		assertEquals("YFC0002", error(() -> api.getPricingRuleDetails(ctx, doc("<PricingRule OrganizationCode='ACME' PricingRuleName='NO_SUCH_RULE'/>"))));
	}

	@Test
	void orderAttributeFiltersAreKeptWhenTheSystemRuleIsOn() throws Exception {
		// Stores ACME's TEXT order attribute Channel under key ACME_CHANNEL. The stored filter is
		// expected to resolve to this key.
		sql("MERGE INTO YFS_ATTRIBUTE (ATTRIBUTE_KEY, ORGANIZATION_CODE, ATTRIBUTE_DOMAIN_ID, ATTRIBUTE_GROUP_ID, ATTRIBUTE_ID, DATA_TYPE)"
				+ " KEY (ATTRIBUTE_KEY) VALUES ('ACME_CHANNEL', 'ACME', 'OrderAttribute', 'ORDER', 'Channel', 'TEXT')");
		// A template with one %s slot for the value attribute, so the same filter can be sent with
		// a text value or a boolean value.
		String attrs = "<PricingRuleOrderAttributeList><PricingRuleOrderAttribute GroupId='1' OrderAttributeDomainID='OrderAttribute'"
				+ " OrderAttributeGroupID='ORDER' OrderAttributeID='Channel' %s/></PricingRuleOrderAttributeList>";
		// The property turns the order attribute filters on. The finally block clears it, so later
		// tests run without it even when an assertion fails.
		System.setProperty("PRICING.USE_ORDER_ATTR_FILTERS", "Y");
		try {
			manage("<PricingRule OrganizationCode='ACME' PricingRuleName='WEB'>" + String.format(attrs, "OrderAttributeTextValue='WEB'") + "</PricingRule>");
			Element attr = (Element) api.getPricingRuleDetails(ctx, doc("<PricingRule OrganizationCode='ACME' PricingRuleName='WEB'/>"))
					.getElementsByTagName("PricingRuleOrderAttribute").item(0);
			assertEquals("WEB", attr.getAttribute("OrderAttributeTextValue"));
			// The stored filter carries the key of the matching YFS_ATTRIBUTE row, found from its
			// domain, group and ID.
			assertEquals("ACME_CHANNEL", attr.getAttribute("AttributeKey"));
			// A text attribute takes a text value only.
			assertEquals("YPM10207", error(() -> manage("<PricingRule OrganizationCode='ACME' PricingRuleName='WEB'>"
					+ String.format(attrs, "OrderAttributeBooleanValue='Y'") + "</PricingRule>")));
		} finally {
			System.clearProperty("PRICING.USE_ORDER_ATTR_FILTERS");
		}
	}

	@Test
	void deleteRemovesTheRuleWithItsActions() throws Exception {
		// One action with Adjustment 1, so its row can be counted directly in the table below.
		manage("<PricingRule OrganizationCode='ACME' PricingRuleName='GONE'><PricingRuleActionList><PricingRuleAction Adjustment='1'/></PricingRuleActionList></PricingRule>");
		// The delete finds the rule by organization and name, without a key.
		manage("<PricingRule OrganizationCode='ACME' PricingRuleName='GONE' Operation='Delete'/>");
		assertEquals(0, count(api.getPricingRuleList(ctx, doc("<PricingRule OrganizationCode='ACME' PricingRuleName='GONE'/>")), "PricingRule"));
		// Counts rows in YPM_PRICING_RULE_ACTION over the context's connection, to show the action
		// rows were removed along with the rule. No other test here stores an adjustment of 1. The
		// try-with-resources block closes both the statement and the result set.
		try (java.sql.Statement st = ctx.getConnection().createStatement();
				java.sql.ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM YPM_PRICING_RULE_ACTION WHERE ADJUSTMENT = 1")) {
			// COUNT(*) always returns exactly one row, so the result of next() is not checked.
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}
}
