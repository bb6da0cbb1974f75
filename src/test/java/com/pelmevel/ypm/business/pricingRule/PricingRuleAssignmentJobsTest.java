/*
 * Checks the pricing rule assignment jobs on three organizations merged before all tests: the
 * enterprise ACME and its sellers SHOP1 and SHOP2, all taking catalog and pricing from ACME. Each
 * test first creates its rules through rule, which commits. It then drives customer assignments
 * (PricingRuleAssignment) and seller assignments (PricingRuleSellerAssignment) through assign,
 * which picks the job from the root element name and commits. Expected failures go through error,
 * which rolls back and returns the error code. Rows from earlier successful steps therefore stay
 * committed, while a refused step adds nothing.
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
 * The customer and seller assignment jobs of pricing rules: global versus seller-specific
 * assignments, and region and seller exclusivity.
 */
class PricingRuleAssignmentJobsTest extends YPMTestSupport {

	@BeforeAll
	static void masterData() throws Exception {
		// ACME is both seller and enterprise. SHOP1 and SHOP2 are sellers but not enterprises, and
		// both take their catalog and pricing from ACME.
		sql("MERGE INTO YFS_ORGANIZATION (ORGANIZATION_KEY, ORGANIZATION_CODE, CATALOG_ORGANIZATION_CODE, PRICING_ORGANIZATION_CODE, IS_SELLER, IS_ENTERPRISE)"
				+ " KEY (ORGANIZATION_KEY) VALUES ('ACME', 'ACME', 'ACME', 'ACME', 'Y', 'Y');\n"
				+ "MERGE INTO YFS_ORGANIZATION (ORGANIZATION_KEY, ORGANIZATION_CODE, CATALOG_ORGANIZATION_CODE, PRICING_ORGANIZATION_CODE, IS_SELLER, IS_ENTERPRISE)"
				+ " KEY (ORGANIZATION_KEY) VALUES ('SHOP1', 'SHOP1', 'ACME', 'ACME', 'Y', 'N');\n"
				+ "MERGE INTO YFS_ORGANIZATION (ORGANIZATION_KEY, ORGANIZATION_CODE, CATALOG_ORGANIZATION_CODE, PRICING_ORGANIZATION_CODE, IS_SELLER, IS_ENTERPRISE)"
				+ " KEY (ORGANIZATION_KEY) VALUES ('SHOP2', 'SHOP2', 'ACME', 'ACME', 'Y', 'N')");
	}

	/** A rule of ACME: enterprise-wide for seller ACME, seller-specific for another seller. */
	static void rule(String name, String seller) throws Exception {
		// The seller code goes into the XML exactly as given, so an empty string sends
		// SellerOrganizationCode='' for a rule with no seller.
		api.managePricingRule(ctx, doc("<PricingRule OrganizationCode='ACME' SellerOrganizationCode='" + seller + "' PricingRuleName='" + name + "'/>"));
		// Committed so that later assign calls can find the rule by its name.
		ctx.commit();
	}

	static Element assign(String xml) throws Exception {
		// Dispatches on the exact text prefix. XML starting with <PricingRuleSellerAssignment goes
		// to the seller job, and anything else, including XML with leading whitespace, goes to the
		// customer assignment job.
		Document out = xml.startsWith("<PricingRuleSellerAssignment") ? api.managePricingRuleSellerAssignment(ctx, doc(xml))
				: api.managePricingRuleAssignment(ctx, doc(xml));
		// Commits each successful assignment, so the list and delete calls that follow see it.
		ctx.commit();
		return out.getDocumentElement();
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
	 * Counts every element with the tag anywhere in the document, nested ones included. The count
	 * is zero when there are none.
	 */
	static int count(Document doc, String tag) {
		return doc.getElementsByTagName(tag).getLength();
	}

	@Test
	void customerAssignmentsAreListedFoundAgainAndDeleted() throws Exception {
		rule("CUST_RULE", "ACME");
		// A customer assignment by customer type only. Its returned element carries both the
		// assignment key and the rule key, which are read below.
		Element all = assign("<PricingRuleAssignment EnterpriseCode='ACME' CustomerType='04'><PricingRule PricingRuleName='CUST_RULE'/></PricingRuleAssignment>");
		// A second assignment of the same rule, for customer C1, so the rule now has two.
		assign("<PricingRuleAssignment EnterpriseCode='ACME' CustomerID='C1' CustomerType='01'><PricingRule PricingRuleName='CUST_RULE'/></PricingRuleAssignment>");
		// The same rule, enterprise and customer fields find the stored assignment.
		Element again = assign("<PricingRuleAssignment EnterpriseCode='ACME' CustomerType='04'><PricingRule PricingRuleName='CUST_RULE'/></PricingRuleAssignment>");
		// The keys match, so the repeated call updated the stored assignment instead of adding a
		// third; the count of two below confirms it.
		assertEquals(all.getAttribute("PricingRuleAssignmentKey"), again.getAttribute("PricingRuleAssignmentKey"));
		String ruleKey = all.getAttribute("PricingRuleKey");
		assertEquals(2, count(api.getPricingRuleAssignmentList(ctx, doc("<PricingRuleAssignment PricingRuleKey='" + ruleKey + "'/>")), "PricingRuleAssignment"));

		// Filtering by rule key and C1 deletes only that assignment. The output lists the deleted
		// rows, and its first entry is checked below.
		Document deleted = api.deletePricingRuleAssignmentList(ctx, doc("<PricingRuleAssignment PricingRuleKey='" + ruleKey + "' CustomerID='C1'/>"));
		ctx.commit();
		assertEquals("C1", ((Element) deleted.getElementsByTagName("PricingRuleAssignment").item(0)).getAttribute("CustomerID"));
		Document left = api.getPricingRuleAssignmentList(ctx, doc("<PricingRuleAssignment PricingRuleKey='" + ruleKey + "'/>"));
		assertEquals(1, count(left, "PricingRuleAssignment"));
		// The remaining assignment is the one made by CustomerType 04 alone.
		assertEquals("04", ((Element) left.getElementsByTagName("PricingRuleAssignment").item(0)).getAttribute("CustomerType"));
		// The details of the rule show its assignments.
		assertEquals(1, count(api.getPricingRuleDetails(ctx, doc("<PricingRule PricingRuleKey='" + ruleKey + "'/>")), "PricingRuleAssignment"));
	}

	@Test
	void sellerAssignmentsAreListedAndDeleted() throws Exception {
		// A rule given without a seller is the enterprise's own, assignable to any of its sellers.
		rule("SLR_RULE", "");
		// The first of two seller assignments of one rule, one per shop. The rule key is taken
		// from this output for the list and delete calls.
		String ruleKey = assign("<PricingRuleSellerAssignment EnterpriseCode='ACME' SellerOrganizationCode='SHOP1'><PricingRule PricingRuleName='SLR_RULE'/></PricingRuleSellerAssignment>")
				.getAttribute("PricingRuleKey");
		assign("<PricingRuleSellerAssignment EnterpriseCode='ACME' SellerOrganizationCode='SHOP2'><PricingRule PricingRuleName='SLR_RULE'/></PricingRuleSellerAssignment>");
		assertEquals(2, count(api.getPricingRuleSellerAssignmentList(ctx, doc("<PricingRuleSellerAssignment PricingRuleKey='" + ruleKey + "'/>")), "PricingRuleSellerAssignment"));

		// Filtering by rule key and SHOP1 deletes only that row, leaving the SHOP2 assignment
		// checked below.
		api.deletePricingRuleSellerAssignmentList(ctx, doc("<PricingRuleSellerAssignment PricingRuleKey='" + ruleKey + "' SellerOrganizationCode='SHOP1'/>"));
		ctx.commit();
		Document left = api.getPricingRuleSellerAssignmentList(ctx, doc("<PricingRuleSellerAssignment PricingRuleKey='" + ruleKey + "'/>"));
		assertEquals(1, count(left, "PricingRuleSellerAssignment"));
		assertEquals("SHOP2", ((Element) left.getElementsByTagName("PricingRuleSellerAssignment").item(0)).getAttribute("SellerOrganizationCode"));
		// A delete without any condition is refused rather than deleting every row.
		assertEquals("YPM10014", error(() -> api.deletePricingRuleSellerAssignmentList(ctx, doc("<PricingRuleSellerAssignment/>"))));
	}

	@Test
	void globalSellerAssignmentExcludesSellerSpecificOnesOfAnEnterpriseRule() throws Exception {
		// A rule whose seller is ACME itself, which the rule helper describes as enterprise-wide.
		rule("GLOBAL_RULE", "ACME");
		// CreateGlobalSellerAssignment adds the global seller assignment (no seller, no region).
		assign("<PricingRuleAssignment EnterpriseCode='ACME' CustomerType='04' CreateGlobalSellerAssignment='Y'><PricingRule PricingRuleName='GLOBAL_RULE'/></PricingRuleAssignment>");
		// Looks up seller assignments by enterprise and nested rule name instead of by key.
		Document sellers = api.getPricingRuleSellerAssignmentList(ctx, doc("<PricingRuleSellerAssignment EnterpriseCode='ACME'><PricingRule PricingRuleName='GLOBAL_RULE'/></PricingRuleSellerAssignment>"));
		assertEquals(1, count(sellers, "PricingRuleSellerAssignment"));
		// The single seller assignment has no seller. getAttribute returns an empty string for an
		// absent attribute, so this passes whether the attribute is empty or missing.
		assertEquals("", ((Element) sellers.getElementsByTagName("PricingRuleSellerAssignment").item(0)).getAttribute("SellerOrganizationCode"));
		// Once the global seller assignment exists, a seller-specific assignment to SHOP1 is
		// refused with YPM10108.
		assertEquals("YPM10108", error(() -> assign("<PricingRuleSellerAssignment EnterpriseCode='ACME' SellerOrganizationCode='SHOP1'><PricingRule PricingRuleName='GLOBAL_RULE'/></PricingRuleSellerAssignment>")));

		// Once a seller-specific assignment exists, a global one cannot be added.
		rule("SPECIFIC_RULE", "ACME");
		assign("<PricingRuleSellerAssignment EnterpriseCode='ACME' SellerOrganizationCode='SHOP1'><PricingRule PricingRuleName='SPECIFIC_RULE'/></PricingRuleSellerAssignment>");
		// Asking directly for the global seller assignment (no seller, no region) is refused with
		// the same code.
		assertEquals("YPM10108", error(() -> assign("<PricingRuleSellerAssignment EnterpriseCode='ACME'><PricingRule PricingRuleName='SPECIFIC_RULE'/></PricingRuleSellerAssignment>")));
		// Asking for the global assignment through the customer assignment flag is refused with
		// the same YPM10108.
		assertEquals("YPM10108", error(() -> assign("<PricingRuleAssignment EnterpriseCode='ACME' CustomerType='04' CreateGlobalSellerAssignment='Y'><PricingRule PricingRuleName='SPECIFIC_RULE'/></PricingRuleAssignment>")));
	}

	@Test
	void sellerRuleIsAssignedOnlyToItsSellerAndRegionExcludesSeller() throws Exception {
		// A rule whose own seller is SHOP1.
		rule("SHOP1_RULE", "SHOP1");
		// Assigning it to a seller other than its own is refused with YPM10106.
		assertEquals("YPM10106", error(() -> assign("<PricingRuleSellerAssignment EnterpriseCode='ACME' SellerOrganizationCode='SHOP2'><PricingRule PricingRuleName='SHOP1_RULE'/></PricingRuleSellerAssignment>")));
		// Assigning it to a region instead of a seller is refused with the same code.
		assertEquals("YPM10106", error(() -> assign("<PricingRuleSellerAssignment EnterpriseCode='ACME' RegionKey='EAST'><PricingRule PricingRuleName='SHOP1_RULE'/></PricingRuleSellerAssignment>")));
		// The customer assignment of a seller rule gives the seller assignment of its seller.
		String ruleKey = assign("<PricingRuleAssignment EnterpriseCode='ACME' CustomerType='04' CreateGlobalSellerAssignment='Y'><PricingRule PricingRuleName='SHOP1_RULE'/></PricingRuleAssignment>")
				.getAttribute("PricingRuleKey");
		Document sellers = api.getPricingRuleSellerAssignmentList(ctx, doc("<PricingRuleSellerAssignment PricingRuleKey='" + ruleKey + "'/>"));
		// CreateGlobalSellerAssignment was set, yet the seller assignment stored for this rule
		// names SHOP1, the rule's own seller.
		assertEquals("SHOP1", ((Element) sellers.getElementsByTagName("PricingRuleSellerAssignment").item(0)).getAttribute("SellerOrganizationCode"));

		rule("REGION_RULE", "ACME");
		// An assignment naming both a seller and a region is refused with YPM10104.
		assertEquals("YPM10104", error(() -> assign("<PricingRuleSellerAssignment EnterpriseCode='ACME' SellerOrganizationCode='SHOP1' RegionKey='EAST'><PricingRule PricingRuleName='REGION_RULE'/></PricingRuleSellerAssignment>")));
		// A region alone is accepted, and the output echoes its RegionKey.
		assertEquals("EAST", assign("<PricingRuleSellerAssignment EnterpriseCode='ACME' RegionKey='EAST'><PricingRule PricingRuleName='REGION_RULE'/></PricingRuleSellerAssignment>").getAttribute("RegionKey"));
	}

	@Test
	void assignmentNeedsAnEnterpriseAndAKnownRule() throws Exception {
		// Without EnterpriseCode the customer assignment job gives YPM10030.
		assertEquals("YPM10030", error(() -> assign("<PricingRuleAssignment><PricingRule PricingRuleName='CUST_RULE'/></PricingRuleAssignment>")));
		// An enterprise with no PricingRule element gives YPM10052, the same code
		// managePricingRule gives for a rule with no key or name.
		assertEquals("YPM10052", error(() -> assign("<PricingRuleAssignment EnterpriseCode='ACME'/>")));
		// A rule name that matches no stored rule gives YPM10063 from the seller job.
		assertEquals("YPM10063", error(() -> assign("<PricingRuleSellerAssignment EnterpriseCode='ACME'><PricingRule PricingRuleName='NO_SUCH_RULE'/></PricingRuleSellerAssignment>")));
	}
}
