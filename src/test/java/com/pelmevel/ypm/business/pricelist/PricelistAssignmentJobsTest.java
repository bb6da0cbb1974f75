/*
 * Exercises the price list customer and seller assignment APIs against the shared test context.
 * Calls go through the base class's call, which commits, or through fails, which expects an error
 * code and rolls back, so a failed attempt leaves no row behind. Setup adds an organisation that
 * is neither seller nor enterprise and eight ACME price list headers, and most tests use lists of
 * their own, so one test's committed rows do not change another test's counts. Output is read with
 * XPath: count for node sets, and value for strings, which gives an empty string when nothing
 * matches.
 */
package com.pelmevel.ypm.business.pricelist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The customer and seller assignments of price lists: manage, list, delete and copy, with the
 * identification of an assignment by its values, the enterprise and seller checks and the rule
 * that a price list of the organisation is assigned either to all sellers or to some.
 */
class PricelistAssignmentJobsTest extends PricelistJobsTestBase {

	@BeforeAll
	static void pricelists() throws Exception {
		// The MERGE keyed on ORGANIZATION_KEY updates an existing CARRIER1 row instead of failing
		// on a duplicate key. IS_SELLER='N' is what the seller assignment test relies on to get
		// YFS10369.
		sql("MERGE INTO YFS_ORGANIZATION (ORGANIZATION_KEY, ORGANIZATION_CODE, IS_SELLER, IS_ENTERPRISE) KEY (ORGANIZATION_KEY) VALUES ('CARRIER1', 'CARRIER1', 'N', 'N')");
		// Only headers are created here. A9 is created later, with seller SHOP1, inside
		// managePricelistSellerAssignment.
		for (String name : new String[] { "A1", "A2", "A3", "A4", "A5", "A6", "A7", "A8" }) {
			call(api::managePricelistHeader, "<PricelistHeader PricelistName='" + name + "' OrganizationCode='ACME'/>");
		}
	}

	/**
	 * Lists the customer assignments of one ACME price list, named by PricelistName plus
	 * OrganizationCode, and commits like any other call.
	 */
	private static Document assignments(String pricelistName) throws Exception {
		return call(api::getPricelistAssignmentList, "<PricelistAssignment EnterpriseCode='ACME'><PricelistHeader PricelistName='" + pricelistName
				+ "' OrganizationCode='ACME'/></PricelistAssignment>");
	}

	/**
	 * Same lookup for seller assignments, which come back under a PricelistSellerAssignmentList
	 * root.
	 */
	private static Document sellerAssignments(String pricelistName) throws Exception {
		return call(api::getPricelistSellerAssignmentList, "<PricelistSellerAssignment EnterpriseCode='ACME'><PricelistHeader PricelistName='"
				+ pricelistName + "' OrganizationCode='ACME'/></PricelistSellerAssignment>");
	}

	@Test
	void managePricelistAssignment() throws Exception {
		// The %s slot lets the same identifying values (enterprise ACME, customer C1, list A1) be
		// sent plain, with an extra attribute, or with Operation='Delete'.
		String input = "<PricelistAssignment EnterpriseCode='ACME' CustomerID='C1'%s><PricelistHeader PricelistName='A1'/></PricelistAssignment>";
		Document out = call(api::managePricelistAssignment, String.format(input, ""));
		assertEquals("C1", value(out, "/PricelistAssignment/Customer/@CustomerID"));
		// The same values identify the stored assignment: it is modified, not added again.
		Document again = call(api::managePricelistAssignment, String.format(input, " Shareable='Y'"));
		assertEquals(value(out, "/PricelistAssignment/@PricelistAssignmentKey"), value(again, "/PricelistAssignment/@PricelistAssignmentKey"));
		// A CustomerType assignment has different identifying values, so it is a second row on A1,
		// which gives the count of 2 checked next.
		call(api::managePricelistAssignment, "<PricelistAssignment EnterpriseCode='ACME' CustomerType='04'><PricelistHeader PricelistName='A1'/></PricelistAssignment>");
		assertEquals(2, count(assignments("A1"), "//PricelistAssignment"));
		call(api::managePricelistAssignment, String.format(input, " Operation='Delete'"));
		// Only the CustomerType '04' row is left. value reads the string of the first matching
		// attribute.
		assertEquals("04", value(assignments("A1"), "//PricelistAssignment/@CustomerType"));
	}

	@Test
	void getPricelistAssignmentList() throws Exception {
		// A2 gets one customer assignment. A8 is never assigned in this class, so its list comes
		// back empty (count 0) rather than as an error.
		call(api::managePricelistAssignment, "<PricelistAssignment EnterpriseCode='ACME' CustomerID='C1'><PricelistHeader PricelistName='A2'/></PricelistAssignment>");
		Document out = assignments("A2");
		assertEquals(1, count(out, "/PricelistAssignmentList/PricelistAssignment"));
		assertEquals("C1", value(out, "//PricelistAssignment/@CustomerID"));
		assertEquals(0, count(assignments("A8"), "//PricelistAssignment"));
	}

	@Test
	void copyPricelistAssignment() throws Exception {
		call(api::managePricelistAssignment, "<PricelistAssignment EnterpriseCode='ACME' CustomerID='C1'><PricelistHeader PricelistName='A3'/></PricelistAssignment>");
		// Two assignments of different kinds on A3 give the copy to A4 two rows to carry over.
		call(api::managePricelistAssignment, "<PricelistAssignment EnterpriseCode='ACME' CustomerType='04'><PricelistHeader PricelistName='A3'/></PricelistAssignment>");
		// The target header A4 carries the EnterpriseCode, and the source is named by the nested
		// CopyFromPricelistHeader.
		String input = "<PricelistHeader EnterpriseCode='ACME' PricelistName='A4'><CopyFromPricelistHeader PricelistName='A3'/></PricelistHeader>";
		Document out = call(api::copyPricelistAssignment, input);
		// The output is the target header with its assignment list nested, so the count is taken
		// under PricelistName A4.
		assertEquals(2, count(out, "/PricelistHeader[@PricelistName='A4']/PricelistAssignmentList/PricelistAssignment"));
		// Copying again adds no assignment the target already has.
		call(api::copyPricelistAssignment, input);
		assertEquals(2, count(assignments("A4"), "//PricelistAssignment"));
		// Without an EnterpriseCode the copy fails with YPM10030, the same code a missing
		// enterprise gives in managePricelistAssignment. Without a CopyFromPricelistHeader it
		// fails with YPM10068.
		fails("YPM10030", api::copyPricelistAssignment, "<PricelistHeader PricelistName='A4'><CopyFromPricelistHeader PricelistName='A3'/></PricelistHeader>");
		fails("YPM10068", api::copyPricelistAssignment, "<PricelistHeader EnterpriseCode='ACME' PricelistName='A4'/>");
	}

	@Test
	void deletePricelistAssignmentList() throws Exception {
		call(api::managePricelistAssignment, "<PricelistAssignment EnterpriseCode='ACME' CustomerID='C1'><PricelistHeader PricelistName='A5'/></PricelistAssignment>");
		// Two rows on A5 let the delete be seen to remove only the one that matches CustomerID C1.
		call(api::managePricelistAssignment, "<PricelistAssignment EnterpriseCode='ACME' CustomerType='04'><PricelistHeader PricelistName='A5'/></PricelistAssignment>");
		// The input acts as a filter: the matching rows are deleted and returned in a
		// PricelistAssignmentList.
		Document out = call(api::deletePricelistAssignmentList, "<PricelistAssignment EnterpriseCode='ACME' CustomerID='C1'>"
				+ "<PricelistHeader PricelistName='A5' OrganizationCode='ACME'/></PricelistAssignment>");
		assertEquals(1, count(out, "/PricelistAssignmentList/PricelistAssignment[@CustomerID='C1']"));
		// The CustomerType row is still stored.
		assertEquals(1, count(assignments("A5"), "//PricelistAssignment"));
		// Without any condition nothing is deleted.
		fails("YPM10014", api::deletePricelistAssignmentList, "<PricelistAssignment/>");
	}

	@Test
	void assignmentChecksEnterpriseAndPricelist() throws Exception {
		// Each attempt is rolled back by fails. A missing EnterpriseCode gives YPM10030, an
		// unknown list name YPM10016, and enterprise SHOP1 for a list of organisation ACME gives
		// YFS10113.
		fails("YPM10030", api::managePricelistAssignment, "<PricelistAssignment CustomerID='C1'><PricelistHeader PricelistName='A1'/></PricelistAssignment>");
		fails("YPM10016", api::managePricelistAssignment, "<PricelistAssignment EnterpriseCode='ACME' CustomerID='C1'><PricelistHeader PricelistName='NO_SUCH_LIST'/></PricelistAssignment>");
		fails("YFS10113", api::managePricelistAssignment, "<PricelistAssignment EnterpriseCode='SHOP1' CustomerID='C1'><PricelistHeader PricelistName='A1' OrganizationCode='ACME'/></PricelistAssignment>");
	}

	@Test
	void managePricelistSellerAssignment() throws Exception {
		Document out = call(api::managePricelistSellerAssignment, "<PricelistSellerAssignment EnterpriseCode='ACME' SellerOrganizationCode='SHOP1'>"
				+ "<PricelistHeader PricelistName='A6'/></PricelistSellerAssignment>");
		assertEquals("SHOP1", value(out, "/PricelistSellerAssignment/@SellerOrganizationCode"));
		// CARRIER1, set up with IS_SELLER='N', is refused with YFS10369.
		fails("YFS10369", api::managePricelistSellerAssignment, "<PricelistSellerAssignment EnterpriseCode='ACME' SellerOrganizationCode='CARRIER1'>"
				+ "<PricelistHeader PricelistName='A6'/></PricelistSellerAssignment>");
		// Assigned to a seller, the price list of the organisation cannot also be assigned to all sellers.
		fails("YPM10108", api::managePricelistSellerAssignment, "<PricelistSellerAssignment EnterpriseCode='ACME'><PricelistHeader PricelistName='A6'/></PricelistSellerAssignment>");
		// Both failures were rolled back, so A6 keeps only its SHOP1 assignment.
		assertEquals(1, count(sellerAssignments("A6"), "//PricelistSellerAssignment"));
		// A price list another seller sells is assigned to that seller only.
		call(api::managePricelistHeader, "<PricelistHeader PricelistName='A9' OrganizationCode='ACME' SellerOrganizationCode='SHOP1'/>");
		// A9's header names SHOP1 as its seller, so assigning it with ACME as the seller fails
		// with YPM10106.
		fails("YPM10106", api::managePricelistSellerAssignment, "<PricelistSellerAssignment EnterpriseCode='ACME' SellerOrganizationCode='ACME'>"
				+ "<PricelistHeader PricelistName='A9' SellerOrganizationCode='SHOP1'/></PricelistSellerAssignment>");
	}

	@Test
	void getPricelistSellerAssignmentList() throws Exception {
		// No SellerOrganizationCode is given, so this is the all-sellers assignment of A7.
		call(api::managePricelistSellerAssignment, "<PricelistSellerAssignment EnterpriseCode='ACME' CreateGlobalCustomerAssignment='Y'>"
				+ "<PricelistHeader PricelistName='A7'/></PricelistSellerAssignment>");
		Document out = sellerAssignments("A7");
		assertEquals(1, count(out, "/PricelistSellerAssignmentList/PricelistSellerAssignment"));
		// value returns an empty string for a missing attribute, so this holds whether the
		// attribute is absent or empty.
		assertEquals("", value(out, "//PricelistSellerAssignment/@SellerOrganizationCode"));
		// CreateGlobalCustomerAssignment also assigned the price list to all customers.
		assertEquals(1, count(assignments("A7"), "//PricelistAssignment[@CustomerType='04']"));
	}

	@Test
	void deletePricelistSellerAssignmentList() throws Exception {
		// A4 is used here for seller assignments only. Its customer assignments from
		// copyPricelistAssignment belong to another list and are not counted.
		call(api::managePricelistSellerAssignment, "<PricelistSellerAssignment EnterpriseCode='ACME' SellerOrganizationCode='SHOP1'>"
				+ "<PricelistHeader PricelistName='A4'/></PricelistSellerAssignment>");
		Document out = call(api::deletePricelistSellerAssignmentList, "<PricelistSellerAssignment EnterpriseCode='ACME' SellerOrganizationCode='SHOP1'>"
				+ "<PricelistHeader PricelistName='A4' OrganizationCode='ACME'/></PricelistSellerAssignment>");
		// The deleted row is echoed in the output, and the following list call shows none left.
		assertEquals(1, count(out, "/PricelistSellerAssignmentList/PricelistSellerAssignment"));
		assertEquals(0, count(sellerAssignments("A4"), "//PricelistSellerAssignment"));
	}
}
