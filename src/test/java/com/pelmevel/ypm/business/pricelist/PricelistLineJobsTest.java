/*
 * Exercises the price list line APIs on the relational tables through the base class's call and
 * fails helpers. Each test first creates its own header, L1 to L9, so one test's committed rows
 * stay out of another's counts. A quantity tier comes back as a further line of its item carrying
 * FromQuantity, so counts of //PricelistLine include tiers, and not(@FromQuantity) picks the
 * primary line. Numbers read back in double text form, e.g. 4.50 as '4.5' and 10 as '10.0'. The
 * attribute test reads YPM_PRICELIST_LINE_ATTR directly over the context's JDBC connection and
 * turns range-based pricing on only for its own duration.
 */
package com.pelmevel.ypm.business.pricelist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * managePricelistLine, getPricelistLineList, getPricelistLineListForItem and massManagePricelistLine
 * on the database, each test on a price list of its own (created with the INACTIVE lines of the
 * catalog items TEA and COFFEE).
 */
class PricelistLineJobsTest extends PricelistJobsTestBase {

	/**
	 * Creates an ACME header in USD and returns its generated key, which managePricelistLine
	 * accepts in place of the name.
	 */
	private static String header(String name) throws Exception {
		return value(call(api::managePricelistHeader, "<PricelistHeader PricelistName='" + name + "' OrganizationCode='ACME' Currency='USD'/>"),
				"/PricelistHeader/@PricelistHeaderKey");
	}

	/** Prices TEA (with tiers from 10 and 50) and COFFEE on the price list. */
	private static Document priceTeaAndCoffee(String name) throws Exception {
		// Both lines name the header by name under the list's OrganizationCode. TEA's primary and
		// COFFEE's lines already exist from the header, so they are modified, and TEA's tiers from
		// 10 and 50 are added.
		return call(api::managePricelistLine, "<PricelistLineList OrganizationCode='ACME'>"
				+ "<PricelistLine ItemID='TEA' UnitOfMeasure='EACH' ListPrice='4.50' PricingStatus='ACTIVE'><PricelistHeader PricelistName='" + name + "'/>"
				+ "<PricelistLineQuantityTierList><PricelistLineQuantityTier FromQuantity='10' ListPrice='4.00'/>"
				+ "<PricelistLineQuantityTier FromQuantity='50' ListPrice='3.50'/></PricelistLineQuantityTierList></PricelistLine>"
				+ "<PricelistLine ItemID='COFFEE' UnitOfMeasure='EACH' ListPrice='9.00' PricingStatus='ACTIVE'><PricelistHeader PricelistName='" + name + "'/></PricelistLine>"
				+ "</PricelistLineList>");
	}

	@Test
	void managePricelistLine() throws Exception {
		header("L1");
		Document out = priceTeaAndCoffee("L1");
		// The output holds the two input lines only, not the tiers.
		assertEquals(2, count(out, "/PricelistLineList/PricelistLine"));
		Document lines = lines("L1");
		// The catalog lines are modified in place, the tiers added: 2 primary lines and 2 tiers.
		assertEquals(4, count(lines, "//PricelistLine"));
		assertEquals("4.5", value(lines, "//PricelistLine[@ItemID='TEA' and not(@FromQuantity)]/@ListPrice"));
		assertEquals("ACTIVE", value(lines, "//PricelistLine[@ItemID='TEA' and not(@FromQuantity)]/@PricingStatus"));
		// The tier from 50 is stored as given: 3.50 reads back as '3.5'.
		assertEquals("3.5", value(lines, "//PricelistLine[@ItemID='TEA' and @FromQuantity='50.0']/@ListPrice"));
		assertEquals("9.0", value(lines, "//PricelistLine[@ItemID='COFFEE']/@ListPrice"));
	}

	@Test
	void getPricelistLineList() throws Exception {
		header("L2");
		Document lines = lines("L2");
		// A fresh header has its two catalog lines at INACTIVE and price 0.
		assertEquals(2, count(lines, "//PricelistLine[@PricingStatus='INACTIVE' and @ListPrice='0.0']"));
		// An Item filter keeps the lines of the matching catalog items only.
		Document tea = call(api::getPricelistLineList, "<PricelistLine><PricelistHeader PricelistName='L2' OrganizationCode='ACME'/>"
				+ "<Item ItemID='TEA' OrganizationCode='ACME'/></PricelistLine>");
		// Only TEA's row is returned, since L2 has no tiers.
		assertEquals(1, count(tea, "//PricelistLine"));
		assertEquals("TEA", value(tea, "//PricelistLine/@ItemID"));
	}

	@Test
	void getPricelistLineListForItem() throws Exception {
		header("L3");
		priceTeaAndCoffee("L3");
		// OrganizationCode sits on the line element here, as there is no PricelistLineList
		// wrapper.
		Document out = call(api::getPricelistLineListForItem, "<PricelistLine OrganizationCode='ACME'><PricelistHeader PricelistName='L3'/></PricelistLine>");
		// One row per item, the primary line, not the tiers.
		assertEquals(2, count(out, "//PricelistLine"));
		assertEquals("4.5", value(out, "//PricelistLine[@ItemID='TEA']/@ListPrice"));
		// Item details from the master data, such as the short description, are nested in each
		// row.
		assertEquals("Green tea", value(out, "//PricelistLine[@ItemID='TEA']/Item/@ShortDescription"));
		// Without OrganizationCode the call fails with YPM10000.
		fails("YPM10000", api::getPricelistLineListForItem, "<PricelistLine><PricelistHeader PricelistName='L3'/></PricelistLine>");
	}

	@Test
	void massManagePricelistLine() throws Exception {
		header("L4");
		priceTeaAndCoffee("L4");
		// ADD with 0.50 applies to the L4 lines of item TEA.
		Document out = call(api::massManagePricelistLine, "<MassManage OrganizationCode='ACME' Operation='Update'><SearchCriteria><PricelistLine>"
				+ "<PricelistHeader PricelistName='L4'/><Item ItemID='TEA'/></PricelistLine></SearchCriteria>"
				+ "<PricelistLineUpdate ListPrice='0.50' ListPriceUpdType='ADD'/></MassManage>");
		// 3 records: TEA's primary line and its two tiers are matched, and COFFEE is not.
		assertEquals("3", value(out, "/MassManage/@NumberOfRecordsAffected"));
		Document lines = lines("L4");
		// 4.50 + 0.50 = 5.0 and the tier from 50 becomes 3.50 + 0.50 = 4.0, while COFFEE stays at
		// 9.0.
		assertEquals("5.0", value(lines, "//PricelistLine[@ItemID='TEA' and not(@FromQuantity)]/@ListPrice"));
		assertEquals("4.0", value(lines, "//PricelistLine[@ItemID='TEA' and @FromQuantity='50.0']/@ListPrice"));
		assertEquals("9.0", value(lines, "//PricelistLine[@ItemID='COFFEE']/@ListPrice"));
	}

	@Test
	void massUpdateByPercentOrValueAndMassDelete() throws Exception {
		header("L5");
		priceTeaAndCoffee("L5");
		String search = "<SearchCriteria><PricelistLine><PricelistHeader PricelistName='L5'/></PricelistLine></SearchCriteria>";
		// PERCENT with 10 raises every line of L5 by ten percent: COFFEE goes from 9.00 to 9.00 ×
		// 1.10 = 9.9.
		call(api::massManagePricelistLine, "<MassManage OrganizationCode='ACME' Operation='Update'>" + search
				+ "<PricelistLineUpdate ListPrice='10' ListPriceUpdType='PERCENT'/></MassManage>");
		assertEquals("9.9", value(lines("L5"), "//PricelistLine[@ItemID='COFFEE']/@ListPrice"));
		// A replaced list price is never negative; the status must be a PRICING_STATUS code.
		call(api::massManagePricelistLine, "<MassManage OrganizationCode='ACME' Operation='Update'>" + search
				+ "<PricelistLineUpdate ListPrice='-1' PricingStatus='INACTIVE'/></MassManage>");
		// All four lines, two primary and two tiers, now read 0.0 and INACTIVE: the -1 was stored
		// as 0.
		assertEquals(4, count(lines("L5"), "//PricelistLine[@ListPrice='0.0' and @PricingStatus='INACTIVE']"));
		// Status SOLD_OUT gives YPM10012, an update that sets only Description gives YPM10077, and
		// Operation='Insert' gives YPM10076.
		fails("YPM10012", api::massManagePricelistLine, "<MassManage OrganizationCode='ACME' Operation='Update'>" + search
				+ "<PricelistLineUpdate PricingStatus='SOLD_OUT'/></MassManage>");
		fails("YPM10077", api::massManagePricelistLine, "<MassManage OrganizationCode='ACME' Operation='Update'>" + search
				+ "<PricelistLineUpdate Description='x'/></MassManage>");
		fails("YPM10076", api::massManagePricelistLine, "<MassManage OrganizationCode='ACME' Operation='Insert'>" + search + "</MassManage>");
		// Delete takes the same search criteria and reports the four lines it removed.
		Document out = call(api::massManagePricelistLine, "<MassManage OrganizationCode='ACME' Operation='Delete'>" + search + "</MassManage>");
		assertEquals("4", value(out, "/MassManage/@NumberOfRecordsAffected"));
		assertEquals(0, count(lines("L5"), "//PricelistLine"));
	}

	@Test
	void lineIdentificationAndItsErrors() throws Exception {
		String key = header("L6");
		// No OrganizationCode on the list gives YPM10000, no header at all YPM10001, and an
		// unknown header name YPM10016.
		fails("YPM10000", api::managePricelistLine, "<PricelistLineList><PricelistLine ItemID='TEA' UnitOfMeasure='EACH' ListPrice='5'>"
				+ "<PricelistHeader PricelistName='L6'/></PricelistLine></PricelistLineList>");
		fails("YPM10001", api::managePricelistLine, "<PricelistLineList OrganizationCode='ACME'><PricelistLine ItemID='TEA' UnitOfMeasure='EACH' ListPrice='5'/></PricelistLineList>");
		fails("YPM10016", api::managePricelistLine, "<PricelistLineList OrganizationCode='ACME'><PricelistLine ItemID='TEA' UnitOfMeasure='EACH' ListPrice='5'>"
				+ "<PricelistHeader PricelistName='NO_SUCH_LIST'/></PricelistLine></PricelistLineList>");
		// A tier is given in the tier list of its line, never as a line of its own.
		fails("YPM10093", api::managePricelistLine, "<PricelistLineList OrganizationCode='ACME'><PricelistLine PricelistHeaderKey='" + key
				+ "' ItemID='TEA' UnitOfMeasure='EACH' FromQuantity='10' ListPrice='5'/></PricelistLineList>");
		// By header key; a new line without a status is INACTIVE.
		call(api::managePricelistLine, "<PricelistLineList OrganizationCode='ACME'><PricelistLine PricelistHeaderKey='" + key
				+ "' ItemID='TEA' UnitOfMeasure='BOX' ListPrice='40'/></PricelistLineList>");
		Document lines = lines("L6");
		// Three lines: the two catalog lines plus a new TEA line, since the unit BOX differs from
		// the catalog line's EACH.
		assertEquals(3, count(lines, "//PricelistLine"));
		assertEquals("INACTIVE", value(lines, "//PricelistLine[@UnitOfMeasure='BOX']/@PricingStatus"));
	}

	@Test
	void headerOfALineIsSoldByThePricingOrganisationUnlessASellerIsGiven() throws Exception {
		// L8 is sold by SHOP1, not by its organisation ACME.
		call(api::managePricelistHeader, "<PricelistHeader PricelistName='L8' OrganizationCode='ACME' SellerOrganizationCode='SHOP1'/>");
		String line = "<PricelistLineList OrganizationCode='ACME'><PricelistLine ItemID='TEA' UnitOfMeasure='EACH' ListPrice='4.80'>"
				+ "<PricelistHeader PricelistName='L8'%s/></PricelistLine></PricelistLineList>";
		// Without a seller, the header is looked up as sold by ACME, and no such L8 exists, so the
		// call fails with YPM10016.
		fails("YPM10016", api::managePricelistLine, String.format(line, ""));
		call(api::managePricelistLine, String.format(line, " SellerOrganizationCode='SHOP1'"));
		Document lines = call(api::getPricelistLineList, "<PricelistLine><PricelistHeader PricelistName='L8' OrganizationCode='ACME' SellerOrganizationCode='SHOP1'/></PricelistLine>");
		// Read with seller SHOP1, the line shows 4.80 as '4.8'.
		assertEquals("4.8", value(lines, "//PricelistLine[@ItemID='TEA']/@ListPrice"));
		// lines asks with no seller and so finds no ACME-sold L8: zero rows, not an error.
		assertEquals(0, count(lines("L8"), "//PricelistLine"));
	}

	@Test
	void quantityTiersAreMatchedByFromQuantityResetAndDeletedWithTheirLine() throws Exception {
		header("L7");
		priceTeaAndCoffee("L7");
		// The first %s takes attributes of the TEA line, such as Operation, and the second takes
		// its tier list.
		String tea = "<PricelistLineList OrganizationCode='ACME'><PricelistLine ItemID='TEA' UnitOfMeasure='EACH'%s><PricelistHeader PricelistName='L7'/>%s</PricelistLine></PricelistLineList>";
		// Tiers are matched by FromQuantity: the tier from 10 is updated to 4.20, the one from 50
		// deleted, and one from 100 added.
		call(api::managePricelistLine, String.format(tea, "", "<PricelistLineQuantityTierList><PricelistLineQuantityTier FromQuantity='10' ListPrice='4.20'/>"
				+ "<PricelistLineQuantityTier FromQuantity='50' Operation='Delete'/><PricelistLineQuantityTier FromQuantity='100' ListPrice='3.00'/></PricelistLineQuantityTierList>"));
		Document lines = lines("L7");
		assertEquals("4.2", value(lines, "//PricelistLine[@FromQuantity='10.0']/@ListPrice"));
		assertEquals(0, count(lines, "//PricelistLine[@FromQuantity='50.0']"));
		assertEquals("3.0", value(lines, "//PricelistLine[@FromQuantity='100.0']/@ListPrice"));
		// Reset='Y' keeps only the tiers the list names.
		call(api::managePricelistLine, String.format(tea, "", "<PricelistLineQuantityTierList Reset='Y'><PricelistLineQuantityTier FromQuantity='100' ListPrice='2.90'/></PricelistLineQuantityTierList>"));
		lines = lines("L7");
		assertEquals(1, count(lines, "//PricelistLine[@FromQuantity]"));
		assertEquals("2.9", value(lines, "//PricelistLine[@FromQuantity='100.0']/@ListPrice"));
		// Deleting TEA's line with no tier list also removes its tiers, leaving no TEA row.
		call(api::managePricelistLine, String.format(tea, " Operation='Delete'", ""));
		assertEquals(0, count(lines("L7"), "//PricelistLine[@ItemID='TEA']"));
	}

	/** The attribute rows of the price list's lines as "min-max=price" by MinAttr1, e.g. "5.0-10.0=5.0 10.0-20.0=4.0". */
	private static String attributes(String pricelistName) throws Exception {
		// Builds the text shown in the javadoc, rows in MIN_ATTR1 order, with a space before all
		// but the first.
		StringBuilder out = new StringBuilder();
		// Joins attribute rows to their line and header so the rows can be selected by price list
		// name. Try-with-resources closes the result set and the statement but leaves the
		// context's connection open.
		try (Statement st = ctx.getConnection().createStatement(); ResultSet rs = st.executeQuery("SELECT A.MIN_ATTR1, A.MAX_ATTR1, A.LIST_PRICE"
				+ " FROM YPM_PRICELIST_LINE_ATTR A, YPM_PRICELIST_LINE L, YPM_PRICELIST_HDR H WHERE A.PRICELIST_LINE_KEY = L.PRICELIST_LINE_KEY"
				+ " AND L.PRICELIST_HDR_KEY = H.PRICELIST_HDR_KEY AND H.PRICELIST_NAME = '" + pricelistName + "' ORDER BY A.MIN_ATTR1")) {
			while (rs.next()) {
				// getDouble renders e.g. 5 as 5.0, hence '5.0-10.0=5.0'.
				out.append(out.length() == 0 ? "" : " ").append(rs.getDouble(1)).append('-').append(rs.getDouble(2)).append('=').append(rs.getDouble(3));
			}
		}
		return out.toString();
	}

	@Test
	void lineAttributesAreModifiedInPlaceAndKeptOnReset() throws Exception {
		header("L9");
		// The range-based pricing rule is set for this test only and cleared in finally.
		System.setProperty("PRICING.IS_RANGE_BASED_PRICING_ENABLED", "Y");
		try {
			String tea = "<PricelistLineList OrganizationCode='ACME'><PricelistLine ItemID='TEA' UnitOfMeasure='EACH'%s><PricelistHeader PricelistName='L9'/>"
					+ "<PricelistLineAttrList>%s</PricelistLineAttrList></PricelistLine></PricelistLineList>";
			// Two ranges, 5 to 10 at 5 and 10 to 20 at 4, share the bound 10 and are both
			// accepted.
			call(api::managePricelistLine, String.format(tea, "", "<PricelistLineAttr MinAttr1='5' MaxAttr1='10' ListPrice='5'/><PricelistLineAttr MinAttr1='10' MaxAttr1='20' ListPrice='4'/>"));
			assertEquals("5.0-10.0=5.0 10.0-20.0=4.0", attributes("L9"));
			String id;
			// Reads the generated id of the 10-to-20 row. The filter is on MIN_ATTR1 alone, so it
			// finds L9's row as long as no other list has an attribute starting at 10.
			try (Statement st = ctx.getConnection().createStatement(); ResultSet rs = st.executeQuery("SELECT PRICELIST_LINE_ATTR_ID FROM YPM_PRICELIST_LINE_ATTR WHERE MIN_ATTR1 = 10")) {
				// next moves the cursor onto the row before getString reads column 1.
				rs.next();
				id = rs.getString(1);
			}
			// A modified attribute keeps its row, takes the new values and is not checked against its own old range.
			call(api::managePricelistLine, String.format(tea, "", "<PricelistLineAttr Operation='Modify' PricelistLineAttrId='" + id + "' MinAttr1='12' MaxAttr1='20' ListPrice='6'/>"));
			// The 5-to-10 row is untouched, and the modified row now reads 12 to 20 at 6.
			assertEquals("5.0-10.0=5.0 12.0-20.0=6.0", attributes("L9"));
			// Without Operation='Modify' the same id is a new attribute, and its range overlaps the stored one.
			fails("YPM10203", api::managePricelistLine, String.format(tea, "", "<PricelistLineAttr PricelistLineAttrId='" + id + "' MinAttr1='12' MaxAttr1='20' ListPrice='9'/>"));
			// Reset='Y' skips the overlap check only: the attribute is saved.
			call(api::managePricelistLine, String.format(tea, " Reset='Y'", "<PricelistLineAttr MinAttr1='30' MaxAttr1='40' ListPrice='3'/>"));
			// 30 to 40 at 3 is added beside the two stored ranges, which are kept.
			assertEquals("5.0-10.0=5.0 12.0-20.0=6.0 30.0-40.0=3.0", attributes("L9"));
		} finally {
			System.clearProperty("PRICING.IS_RANGE_BASED_PRICING_ENABLED");
		}
	}
}
