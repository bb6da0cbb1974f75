package com.pelmevel.ypm.business.pricelist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import com.pelmevel.shared.dbclasses.YPM_Pricelist_LineDBHome;
import com.pelmevel.ypm.customdb.YPM_Pricelist_LineCustomDBHome;

/**
 * managePricelistLine and getPricelistLineList with the price list lines in the Cassandra store
 * (yfs.cassandra.enabled and yfs.pricing.enable.cassandra.pricelist). The initializer swaps in the
 * store's line home once per process, so the test swaps it itself and puts the usual one back.
 */
class PricelistLineCassandraJobsTest extends PricelistJobsTestBase {

	/**
	 * The home in place before the swap, put back after the last test.
	 */
	private static YPM_Pricelist_LineDBHome relationalHome;

	@BeforeAll
	static void cassandraOn() throws Exception {
		// Both properties are set before the home swap and before the first call, so every write
		// in this class goes to the store.
		System.setProperty("yfs.cassandra.enabled", "true");
		System.setProperty("yfs.pricing.enable.cassandra.pricelist", "Y");
		relationalHome = YPM_Pricelist_LineDBHome.getInstance();
		// The swap must come before the header call, whose lines would otherwise land in the
		// relational table.
		YPM_Pricelist_LineDBHome.setInstance(new YPM_Pricelist_LineCustomDBHome());
		// The key is given so that reads can use it; the store is read by key and organisation
		// only.
		call(api::managePricelistHeader, "<PricelistHeader PricelistHeaderKey='ACME_WINTER' PricelistName='WINTER' OrganizationCode='ACME' SellerOrganizationCode='ACME'/>");
	}

	@AfterAll
	static void cassandraOff() {
		// The relational home is put back first, so later test classes do not write to the store.
		YPM_Pricelist_LineDBHome.setInstance(relationalHome);
		System.clearProperty("yfs.cassandra.enabled");
		System.clearProperty("yfs.pricing.enable.cassandra.pricelist");
	}

	private static Document winterLines() throws Exception {
		return call(api::getPricelistLineList, "<PricelistLine><PricelistHeader PricelistHeaderKey='ACME_WINTER' OrganizationCode='ACME'/></PricelistLine>");
	}

	@Test
	void managePricelistLineAndGetPricelistLineList() throws Exception {
		String tea = "<PricelistLine PricelistHeaderKey='ACME_WINTER' ItemID='TEA' UnitOfMeasure='EACH' %s</PricelistLine>";
		// TEA names its header by key and COFFEE by name; a write accepts either.
		call(api::managePricelistLine, "<PricelistLineList OrganizationCode='ACME'>" + String.format(tea, "ListPrice='5.50' PricingStatus='ACTIVE'>"
				+ "<PricelistLineQuantityTierList><PricelistLineQuantityTier FromQuantity='10' ListPrice='5.00'/></PricelistLineQuantityTierList>")
				+ "<PricelistLine ItemID='COFFEE' UnitOfMeasure='EACH' ListPrice='11'><PricelistHeader PricelistName='WINTER'/></PricelistLine></PricelistLineList>");
		Document lines = winterLines();
		// 3 is TEA's primary line, its tier from 10, and COFFEE.
		assertEquals("3", value(lines, "/PricelistLineList/@TotalNumberOfRecords"));
		// A full page takes its total from the store's count, not from the relational table.
		assertEquals("3", value(call(api::getPricelistLineList, "<PricelistLine MaximumRecords='1' TotalNumberOfRecords='Y'>"
				+ "<PricelistHeader PricelistHeaderKey='ACME_WINTER' OrganizationCode='ACME'/></PricelistLine>"), "/PricelistLineList/@TotalNumberOfRecords"));
		String teaKey = value(lines, "//PricelistLine[@ItemID='TEA' and not(@FromQuantity)]/@PricelistLineKey");
		// The stored line is found again: modified in place (same key, status kept), its tier matched by FromQuantity.
		call(api::managePricelistLine, "<PricelistLineList OrganizationCode='ACME'>" + String.format(tea, "ListPrice='6.00'>"
				+ "<PricelistLineQuantityTierList><PricelistLineQuantityTier FromQuantity='10' ListPrice='5.25'/></PricelistLineQuantityTierList>")
				+ "<PricelistLine PricelistHeaderKey='ACME_WINTER' ItemID='COFFEE' UnitOfMeasure='EACH' Operation='Delete'/></PricelistLineList>");
		// 2 is TEA and its tier; COFFEE is deleted.
		lines = winterLines();
		assertEquals(2, count(lines, "//PricelistLine"));
		assertEquals(teaKey, value(lines, "//PricelistLine[not(@FromQuantity)]/@PricelistLineKey"));
		assertEquals("6.0", value(lines, "//PricelistLine[not(@FromQuantity)]/@ListPrice"));
		// The second call gives no status, so the stored ACTIVE is kept.
		assertEquals("ACTIVE", value(lines, "//PricelistLine[not(@FromQuantity)]/@PricingStatus"));
		assertEquals("5.25", value(lines, "//PricelistLine[@FromQuantity='10.0']/@ListPrice"));
		// The store is read by price list key and organisation only.
		fails("YPM10001", api::getPricelistLineList, "<PricelistLine><PricelistHeader PricelistName='WINTER' OrganizationCode='ACME'/></PricelistLine>");
	}
}
