/*
 * Exercises the coupon APIs end to end: character sets and a per-organization policy shape each
 * code, a DISCOUNT rule with a Coupon element generates the codes, and export, assignment, audit
 * and usage confirmation then read or change them. The @BeforeAll setup commits the ACME
 * organization, its sets, its policy and the SPRING rule so every test can rely on them. Each test
 * calls the API, sometimes commits, and checks the reply or the tables through SQL. The @AfterEach
 * rollback discards only what a test leaves uncommitted, so committed rows remain visible to later
 * tests.
 */
package com.pelmevel.ypm.business.coupon.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.ypm.YPMTestSupport;

/**
 * The coupon APIs. ACME codes are the first 4 characters of the coupon id (padded with X) followed by the code
 * format, whose A stands for a letter and 9 for a digit; coupon SPRING has 20 codes of format AA99-9999.
 */
class CouponJobsTest extends YPMTestSupport {

	/**
	 * SPRI is the first 4 characters of SPRING; the format AA99-9999 gives two letters, two
	 * digits, the literal hyphen and four digits.
	 */
	private static final String SPRING_CODE = "SPRI[A-Z]{2}[0-9]{2}-[0-9]{4}";

	@BeforeAll
	static void coupon() throws Exception {
		// MERGE keyed on ORGANIZATION_KEY inserts or updates, so the row may already exist without
		// a duplicate-key failure.
		sql("MERGE INTO YFS_ORGANIZATION (ORGANIZATION_KEY, ORGANIZATION_CODE, CATALOG_ORGANIZATION_CODE, PRICING_ORGANIZATION_CODE, IS_SELLER, IS_ENTERPRISE)"
				+ " KEY (ORGANIZATION_KEY) VALUES ('ACME', 'ACME', 'ACME', 'ACME', 'Y', 'Y')");
		api.manageCouponCharacterSet(ctx, doc("<CouponCharacterSet OrganizationCode=\"ACME\" Value=\"9\" IsDigit=\"Y\"/>"));
		api.manageCouponCharacterSet(ctx, doc("<CouponCharacterSet OrganizationCode=\"ACME\" Value=\"A\" IsLetter=\"Y\"/>"));
		// Index 0 and length 4 place the first 4 characters of the coupon id at the start of each
		// code, padding shorter ids with X.
		api.manageCouponPolicy(ctx, doc("<CouponPolicy OrganizationCode=\"ACME\" CouponIdStartingIndex=\"0\" CouponIdLength=\"4\" PadChar=\"X\"/>"));
		couponRule("ACME", "SPRING", "AA99-9999", 20);
		// Committed so the shared setup survives the rollback after each test.
		ctx.commit();
	}

	@AfterEach
	void endTransaction() {
		ctx.rollback();
	}

	@Test
	void manageCouponCharacterSetKeepsTheCharactersOfItsFlags() throws Exception {
		Document out = api.manageCouponCharacterSet(ctx, doc("<CouponCharacterSet OrganizationCode=\"ACME\" Value=\"#\" IsDigit=\"Y\" IsSpecial=\"Y\"/>"));
		api.manageCouponCharacterSet(ctx, doc("<CouponCharacterSet OrganizationCode=\"ACME\" Value=\"#\" IsLetter=\"Y\"/>"));
		ctx.commit();

		// The first reply joins the digit set and the special set for '#'; the second call,
		// flagged only as a letter, replaces what is stored for '#' with the letters, as the
		// common code row shows.
		assertEquals("0123456789!#$%&*+-=?@", out.getDocumentElement().getAttribute("Characters"));
		assertEquals(List.of("ABCDEFGHIJKLMNOPQRSTUVWXYZ"),
				column("SELECT CODE_SHORT_DESCRIPTION FROM YFS_COMMON_CODE WHERE CODE_TYPE = 'COUPON_CHARACTER_SET' AND CODE_VALUE = '#'"));
	}

	@Test
	void manageCouponPolicyKeepsOnePolicyAnOrganization() throws Exception {
		Document created = api.manageCouponPolicy(ctx, doc("<CouponPolicy OrganizationCode=\"SHOP2\" CouponIdStartingIndex=\"0\" CouponIdLength=\"3\" PadChar=\"X\"/>"));
		Document modified = api.manageCouponPolicy(ctx, doc("<CouponPolicy OrganizationCode=\"SHOP2\" PadChar=\"Z\"/>"));
		ctx.commit();

		// An equal key shows the second call modified the policy instead of adding one; the length
		// 3 stays while the pad becomes Z.
		assertEquals(created.getDocumentElement().getAttribute("CouponPolicyKey"), modified.getDocumentElement().getAttribute("CouponPolicyKey"));
		assertEquals(List.of("3 Z"), column("SELECT COUPON_ID_LENGTH || ' ' || PAD_CHAR FROM YPM_COUPON_POLICY WHERE ORGANIZATION_CODE = 'SHOP2'"));
	}

	@Test
	void exportCouponCodeReturnsOneBatchOfTheCodes() throws Exception {
		List<String> all = codes(export("SPRING", 20, 1));
		Document out = export("SPRING", 5, 2);
		ctx.commit();

		// Exporting all 20 in one batch lets the set size prove no code repeats.
		assertEquals(20, new HashSet<>(all).size());
		assertTrue(all.stream().allMatch(code -> code.matches(SPRING_CODE)), all.toString());
		// Batch 2 of size 5 holds codes 6 to 10, indices 5 to 9 of the full export, and 20 codes
		// in fives make 4 batches.
		assertEquals(all.subList(5, 10), codes(out));
		Element list = (Element) out.getElementsByTagName("CouponCodeList").item(0);
		assertEquals("4", list.getAttribute("TotalBatches"));
	}

	@Test
	void assignCouponCodeAssignsAGeneratedCodeToTheCustomer() throws Exception {
		// Batch 3 of size 1 is the third generated code, so the assignment uses a real code.
		String code = codes(export("SPRING", 1, 3)).get(0);

		Document out = api.assignCouponCode(ctx, doc("<Coupon OrganizationCode=\"ACME\" CouponID=\"SPRING\" CouponCode=\"" + code + "\" CustomerID=\"CUST1\"/>"));
		ctx.commit();

		assertEquals("Y", out.getDocumentElement().getAttribute("Assign"));
		assertEquals(List.of("CUST1"), column("SELECT CUSTOMER_ID FROM YPM_COUPON_CODE WHERE COUPON_CODE = '" + code + "'"));
		// Re-exporting the same batch shows the assignment carried onto the exported code.
		Element exported = (Element) export("SPRING", 1, 3).getElementsByTagName("CouponCode").item(0);
		assertEquals("CUST1", exported.getAttribute("CustomerID"));
	}

	@Test
	void getCouponCodeExportAuditListListsTheExports() throws Exception {
		couponRule("ACME", "AUDITED", "AA99", 10);
		// A fresh coupon with a single export, so exactly one audit row can match it.
		export("AUDITED", 3, 1);
		ctx.commit();

		NodeList audits = api.getCouponCodeExportAuditList(ctx, doc("<CouponExportAudit OrganizationCode=\"ACME\" CouponID=\"AUDITED\"/>"))
				.getElementsByTagName("CouponExportAudit");

		assertEquals(1, audits.getLength());
		Element audit = (Element) audits.item(0);
		assertEquals("3", audit.getAttribute("NumberOfCoupons"));
		assertEquals("AUDITED", ((Element) audit.getElementsByTagName("PricingRule").item(0)).getAttribute("PricingRuleName"));
	}

	@Test
	void confirmPromotionUsageStoresTheUsage() throws Exception {
		// C1 is not a generated code, yet the usage is stored with all four values.
		api.confirmPromotionUsage(ctx, doc("<CouponUsageAudit OrganizationCode=\"ACME\" CouponID=\"SPRING\" CouponCode=\"C1\" OrderReference=\"ORDER1\" CustomerID=\"CUST1\"/>"));
		ctx.commit();

		assertEquals(List.of("SPRING C1 ORDER1 CUST1"), column("SELECT PROMOTION_ID || ' ' || PROMOTION_REFERENCE || ' ' || ORDER_REFERENCE || ' ' || CUSTOMER_ID"
				+ " FROM YPM_PROMOTION_USAGE WHERE PROMOTION_REFERENCE = 'C1'"));
	}

	@Test
	void twoSetsOfTheSameLengthKeepTheirPositions() throws Exception {
		// A and B are both letters: the format AB9 has 6760 codes, enough for 1500
		api.manageCouponCharacterSet(ctx, doc("<CouponCharacterSet OrganizationCode=\"ACME\" Value=\"B\" IsLetter=\"Y\"/>"));
		couponRule("ACME", "TWIN", "AB9", 1500);

		List<String> all = codes(export("TWIN", 1500, 1));

		assertEquals(1500, new HashSet<>(all).size());
		// Each format position draws from its own set, so B yields letters just as A does.
		assertTrue(all.stream().allMatch(code -> code.matches("TWIN[A-Z]{2}[0-9]")), all.toString());
	}

	@Test
	void aCouponIdShorterThanThePolicyLengthIsPaddedAfterTheId() throws Exception {
		couponRule("ACME", "BIG", "AA99", 5);

		List<String> codes = codes(export("BIG", 5, 1));

		// BIG has 3 characters, so one X fills the 4-character id slot before the generated part.
		assertTrue(codes.stream().allMatch(code -> code.matches("BIGX[A-Z]{2}[0-9]{2}")), codes.toString());
	}

	@Test
	void theCouponIdSitsAtThePolicyIndexAndOnlyGeneratedCodesAreValid() throws Exception {
		sql("MERGE INTO YFS_ORGANIZATION (ORGANIZATION_KEY, ORGANIZATION_CODE, IS_SELLER, IS_ENTERPRISE) KEY (ORGANIZATION_KEY) VALUES ('SHOP3', 'SHOP3', 'Y', 'Y')");
		// These sets make 9 stand for a letter and 8 for a digit, so the format 98-89 yields
		// letter, digit, hyphen, digit, letter.
		api.manageCouponCharacterSet(ctx, doc("<CouponCharacterSet Value=\"9\" IsLetter=\"Y\"/>"));
		api.manageCouponCharacterSet(ctx, doc("<CouponCharacterSet Value=\"8\" IsDigit=\"Y\"/>"));
		// Starting index 2 inserts the 3-character id after the first two generated characters.
		api.manageCouponPolicy(ctx, doc("<CouponPolicy OrganizationCode=\"SHOP3\" CouponIdStartingIndex=\"2\" CouponIdLength=\"3\" PadChar=\"X\"/>"));
		couponRule("SHOP3", "MID", "98-89", 10);
		List<String> codes = codes(export("MID", 10, 1));
		String code = codes.get(0);
		// Moving MID to the front keeps the same characters in a valid-looking shape, but this
		// code was never generated, so assigning it fails.
		String moved = "MID" + code.substring(0, 2) + code.substring(5);

		assertTrue(codes.stream().allMatch(c -> c.matches("[A-Z][0-9]MID-[0-9][A-Z]")), codes.toString());
		api.assignCouponCode(ctx, doc("<Coupon OrganizationCode=\"SHOP3\" CouponID=\"MID\" CouponCode=\"" + code + "\" CustomerID=\"C1\"/>"));
		assertEquals("YPM10172", error(() -> api.assignCouponCode(ctx,
				doc("<Coupon OrganizationCode=\"SHOP3\" CouponID=\"MID\" CouponCode=\"" + moved + "\" CustomerID=\"C1\"/>"))));
	}

	@Test
	void codesOfMoreThanOneGenerationBatchAreDistinctAndValid() throws Exception {
		// 2500 codes span more than one generation batch.
		couponRule("ACME", "MANY", "AA99-9999", 2500);

		List<String> all = codes(export("MANY", 2500, 1));
		// Batch 3 of size 1000 starts at code 2001 and holds only the 500 that remain.
		List<String> last = codes(export("MANY", 1000, 3));

		assertEquals(2500, new HashSet<>(all).size());
		assertEquals(all.subList(2000, 2500), last);
		// Index 499 is the very last code, showing codes from the final generation batch can be
		// assigned.
		Document out = api.assignCouponCode(ctx, doc("<Coupon OrganizationCode=\"ACME\" CouponID=\"MANY\" CouponCode=\"" + last.get(499) + "\" CustomerID=\"C1\"/>"));
		assertEquals("Y", out.getDocumentElement().getAttribute("Assign"));
	}

	@Test
	void couponCodeErrors() throws Exception {
		// The format 9 allows only 10 codes, fewer than the 20 requested.
		assertEquals("YPM10171", error(() -> couponRule("ACME", "TOOMANY", "9", 20)));
		// Rollback after each failed call so its partial work does not reach the next one.
		ctx.rollback();
		// NOPOLICY has no coupon policy to build codes from.
		assertEquals("YPM10170", error(() -> couponRule("NOPOLICY", "NOPOL", "AA99", 5)));
		ctx.rollback();
		// This code does not fit AA99-9999, having three digits after the hyphen.
		assertEquals("YPM10172", error(() -> api.assignCouponCode(ctx,
				doc("<Coupon OrganizationCode=\"ACME\" CouponID=\"SPRING\" CouponCode=\"SPRIAB12-345\" CustomerID=\"C1\"/>"))));
	}

	@Test
	void anAssignmentIsRemovedWithAssignN() throws Exception {
		// Batch 4 of size 1 takes the fourth code.
		String code = codes(export("SPRING", 1, 4)).get(0);
		String coupon = "<Coupon OrganizationCode=\"ACME\" CouponID=\"SPRING\" CouponCode=\"" + code + "\" CustomerID=\"C4\"";
		api.assignCouponCode(ctx, doc(coupon + "/>"));
		// Assign N on the same code and customer removes the assignment, leaving no customer on
		// the code.
		api.assignCouponCode(ctx, doc(coupon + " Assign=\"N\"/>"));
		ctx.commit();

		assertEquals(List.of(), column("SELECT CUSTOMER_ID FROM YPM_COUPON_CODE WHERE COUPON_CODE = '" + code + "'"));
	}

	@Test
	void aCodeIsUsedOnceUnlessMultipleUsageIsAllowed() throws Exception {
		String usage = "<CouponUsageAudit OrganizationCode=\"ACME\" CouponID=\"SPRING\" CouponCode=\"C2\" OrderReference=\"ORDER2\"";
		api.confirmPromotionUsage(ctx, doc(usage + "/>"));
		ctx.commit();

		// The same usage committed once already is refused the second time.
		assertEquals("YPM10175", error(() -> api.confirmPromotionUsage(ctx, doc(usage + "/>"))));
		ctx.rollback();
		// With multiple usage allowed, NumberOfUsages 2 stores two more rows, 1 + 2 = 3 in total.
		api.confirmPromotionUsage(ctx, doc(usage + " AllowMultipleUsage=\"Y\" NumberOfUsages=\"2\"/>"));
		ctx.commit();
		assertEquals(3, column("SELECT PROMOTION_USAGE_KEY FROM YPM_PROMOTION_USAGE WHERE PROMOTION_REFERENCE = 'C2'").size());
	}

	@Test
	void aDeletedCouponRuleTakesItsCodesAlong() throws Exception {
		couponRule("ACME", "AGAIN", "AA99", 10);
		String old = codes(export("AGAIN", 1, 1)).get(0);
		api.assignCouponCode(ctx, doc("<Coupon OrganizationCode=\"ACME\" CouponID=\"AGAIN\" CouponCode=\"" + old + "\" CustomerID=\"C5\"/>"));
		// Deleting the rule and creating it again under the same coupon id must leave one batch of
		// 10 and drop the C5 assignment.
		api.managePricingRule(ctx, doc("<PricingRule OrganizationCode=\"ACME\" PricingRuleName=\"AGAIN\" Operation=\"Delete\"/>"));
		couponRule("ACME", "AGAIN", "AA99", 10);

		assertEquals(List.of("AGAIN 10"), column("SELECT COUPON_ID || ' ' || TOTAL_CODES FROM YPM_COUPON_CODE_BATCH WHERE COUPON_ID = 'AGAIN'"));
		assertEquals(List.of(), column("SELECT CUSTOMER_ID FROM YPM_COUPON_CODE WHERE COUPON_ID = 'AGAIN'"));
	}

	/**
	 * Creates an active DISCOUNT ORDER rule whose coupon asks for the given count of unique
	 * generated codes; nothing is committed here.
	 */
	private static void couponRule(String org, String couponId, String format, int codes) throws Exception {
		api.managePricingRule(ctx, doc("<PricingRule OrganizationCode=\"" + org + "\" PricingRuleName=\"" + couponId
				+ "\" RuleCategory=\"DISCOUNT\" RuleType=\"ORDER\" PricingStatus=\"ACTIVE\"><Coupon CouponID=\"" + couponId + "\" CodeFormat=\""
				+ format + "\" NumberOfCodesToGenerate=\"" + codes + "\" AssignedUniqueCodes=\"Y\"/></PricingRule>"));
	}

	/**
	 * NumberOfCoupons is the batch size and BatchNumber counts from 1, so batch n covers codes
	 * (n-1)*size+1 to n*size.
	 */
	private static Document export(String couponId, int numberOfCoupons, int batchNumber) throws Exception {
		return api.exportCouponCode(ctx, doc("<ExportCoupon NumberOfCoupons=\"" + numberOfCoupons + "\" BatchNumber=\"" + batchNumber
				+ "\"><Coupon CouponID=\"" + couponId + "\"/></ExportCoupon>"));
	}

	private static List<String> codes(Document out) {
		List<String> codes = new ArrayList<>();
		NodeList list = out.getElementsByTagName("CouponCode");
		for (int i = 0; i < list.getLength(); i++) {
			codes.add(((Element) list.item(i)).getAttribute("CouponCode"));
		}
		return codes;
	}

	private static List<String> column(String query) throws Exception {
		List<String> values = new ArrayList<>();
		// The query runs on the context's own connection, so it also sees rows this transaction
		// has not yet committed.
		try (Statement stmt = ctx.getConnection().createStatement(); ResultSet rs = stmt.executeQuery(query)) {
			while (rs.next()) {
				values.add(rs.getString(1));
			}
		}
		return values;
	}

	private static String error(Executable call) {
		// Fails the test unless the call throws YFCException, and returns its last error code for
		// comparison.
		return assertThrows(YFCException.class, call).getLastErrorCode();
	}
}
