/*
 * Exercises the price list header APIs on the samples' master data, through the base class's call
 * (commits) and fails (expects an error code, rolls back). Each test works on headers of its own
 * names, H1 to H6COPY, so one test's committed rows stay out of another's assertions. The order
 * attribute test turns PRICING.USE_ORDER_ATTR_FILTERS on only inside a try block and clears it in
 * finally, so every other test runs with the property unset whatever the run order.
 */
package com.pelmevel.ypm.business.pricelist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * managePricelistHeader, getPricelistHeaderDetails, getPricelistHeaderList and copyPricelist, with
 * the identification of a header (key, or name and organisation), the seller default and the order
 * attribute filters of the PRICING.USE_ORDER_ATTR_FILTERS rule.
 */
class PricelistHeaderJobsTest extends PricelistJobsTestBase {

	/**
	 * Template whose %s is the price list name. It holds two Channel filters, group 1 with WEB and
	 * group 2 with APP, so the assertions can tell the groups apart.
	 */
	private static final String ONLINE = "<PricelistHeader PricelistName='%s' OrganizationCode='ACME' Currency='USD'><PricelistOrderAttributeList>"
			+ "<PricelistOrderAttribute GroupId='1' OrderAttributeDomainID='OrderAttribute' OrderAttributeGroupID='ORDER' OrderAttributeID='Channel' OrderAttributeTextValue='WEB'/>"
			+ "<PricelistOrderAttribute GroupId='2' OrderAttributeDomainID='OrderAttribute' OrderAttributeGroupID='ORDER' OrderAttributeID='Channel' OrderAttributeTextValue='APP'/>"
			+ "</PricelistOrderAttributeList></PricelistHeader>";

	@Test
	void managePricelistHeader() throws Exception {
		// Only organisation and name are given besides currency and status, so the seller in the
		// output is the defaulted one.
		Document out = call(api::managePricelistHeader, "<PricelistHeader PricelistName='H1' OrganizationCode='ACME' Currency='USD' PricingStatus='ACTIVE'/>");
		// The seller defaults to the organisation; the header starts with one INACTIVE line per catalog item.
		assertEquals("ACME", value(out, "/PricelistHeader/@SellerOrganizationCode"));
		// The base class's lines reads by name with OrganizationCode ACME and no seller.
		Document lines = lines("H1");
		// Two rows, one per catalog item of the master data. The zero price reads back as the
		// double text '0.0'.
		assertEquals(2, count(lines, "//PricelistLine[@PricingStatus='INACTIVE' and @ListPrice='0.0']"));
		// The generated lines point to the new header by its key.
		assertEquals(value(out, "/PricelistHeader/@PricelistHeaderKey"), value(lines, "//PricelistLine[@ItemID='TEA']/@PricelistHeaderKey"));
	}

	@Test
	void getPricelistHeaderDetails() throws Exception {
		// The key from the manage output is kept to compare with what the details call finds by
		// name and organisation.
		String key = value(call(api::managePricelistHeader, "<PricelistHeader PricelistName='H2' OrganizationCode='ACME' Description='two'/>"),
				"/PricelistHeader/@PricelistHeaderKey");
		Document out = call(api::getPricelistHeaderDetails, "<PricelistHeader PricelistName='H2' OrganizationCode='ACME'/>");
		assertEquals(key, value(out, "/PricelistHeader/@PricelistHeaderKey"));
		assertEquals("two", value(out, "/PricelistHeader/@Description"));
		// An unknown name fails with YFC0002 and is rolled back.
		fails("YFC0002", api::getPricelistHeaderDetails, "<PricelistHeader PricelistName='NO_SUCH_LIST' OrganizationCode='ACME'/>");
	}

	@Test
	void getPricelistHeaderList() throws Exception {
		call(api::managePricelistHeader, "<PricelistHeader PricelistName='H3A' OrganizationCode='ACME' PricingStatus='ACTIVE'/>");
		call(api::managePricelistHeader, "<PricelistHeader PricelistName='H3B' OrganizationCode='ACME' PricingStatus='INACTIVE'/>");
		// With PricelistNameQryType='FLIKE', the name H3 matches both H3A and H3B, so two headers
		// come back.
		Document out = call(api::getPricelistHeaderList, "<PricelistHeader OrganizationCode='ACME' PricelistName='H3' PricelistNameQryType='FLIKE'/>");
		assertEquals(2, count(out, "/PricelistHeaderList/PricelistHeader"));
		// Adding PricingStatus narrows the result to the INACTIVE header.
		out = call(api::getPricelistHeaderList, "<PricelistHeader OrganizationCode='ACME' PricelistName='H3' PricelistNameQryType='FLIKE' PricingStatus='INACTIVE'/>");
		assertEquals("H3B", value(out, "/PricelistHeaderList/PricelistHeader/@PricelistName"));
	}

	@Test
	void copyPricelist() throws Exception {
		call(api::managePricelistHeader, "<PricelistHeader PricelistName='H4' OrganizationCode='ACME'/>");
		// H4's TEA line is priced at 4.50 with one tier from 10 at 4.00. COFFEE keeps its catalog
		// line.
		call(api::managePricelistLine, "<PricelistLineList OrganizationCode='ACME'><PricelistLine ItemID='TEA' UnitOfMeasure='EACH' ListPrice='4.50'>"
				+ "<PricelistHeader PricelistName='H4'/><PricelistLineQuantityTierList><PricelistLineQuantityTier FromQuantity='10' ListPrice='4.00'/>"
				+ "</PricelistLineQuantityTierList></PricelistLine></PricelistLineList>");
		// The copy gives no seller and comes back with ACME.
		Document out = call(api::copyPricelist, "<PricelistHeader PricelistName='H4COPY' OrganizationCode='ACME'><CopyFromPricelistHeader PricelistName='H4'/></PricelistHeader>");
		assertEquals("ACME", value(out, "/PricelistHeader/@SellerOrganizationCode"));
		// The copy has the lines of the source, tiers included, not the catalog's.
		Document lines = lines("H4COPY");
		// Three rows: TEA's primary line, its tier, and COFFEE's line from H4.
		assertEquals(3, count(lines, "//PricelistLine"));
		assertEquals("4.5", value(lines, "//PricelistLine[@ItemID='TEA' and not(@FromQuantity)]/@ListPrice"));
		// FromQuantity reads back as '10.0', so the tier is matched by the double's text form. The
		// primary line has no FromQuantity attribute at all.
		assertEquals("4.0", value(lines, "//PricelistLine[@FromQuantity='10.0']/@ListPrice"));
		// No CopyFromPricelistHeader gives YPM10068 and an unknown source gives YPM10016. Both are
		// rolled back.
		fails("YPM10068", api::copyPricelist, "<PricelistHeader PricelistName='H4COPY2' OrganizationCode='ACME'/>");
		fails("YPM10016", api::copyPricelist, "<PricelistHeader PricelistName='H4COPY2' OrganizationCode='ACME'><CopyFromPricelistHeader PricelistName='NO_SUCH_LIST'/></PricelistHeader>");
	}

	@Test
	void headerIsIdentifiedByKeyOrByNameAndOrganisation() throws Exception {
		String key = value(call(api::managePricelistHeader, "<PricelistHeader PricelistName='H5' OrganizationCode='ACME' Description='first'/>"),
				"/PricelistHeader/@PricelistHeaderKey");
		// Without a key a header needs both name and organisation: manage without OrganizationCode
		// and details without PricelistName both fail with YPM10001.
		fails("YPM10001", api::managePricelistHeader, "<PricelistHeader PricelistName='H5' Description='no organisation'/>");
		fails("YPM10001", api::getPricelistHeaderDetails, "<PricelistHeader OrganizationCode='ACME'/>");
		// Same name and organisation, so the stored H5 is modified and keeps its key.
		Document byName = call(api::managePricelistHeader, "<PricelistHeader PricelistName='H5' OrganizationCode='ACME' Description='second'/>");
		assertEquals(key, value(byName, "/PricelistHeader/@PricelistHeaderKey"));
		// The seller is part of the name: seller SHOP1's own H5 is another header, ACME's is left as it was.
		Document shop = call(api::managePricelistHeader, "<PricelistHeader PricelistName='H5' OrganizationCode='ACME' SellerOrganizationCode='SHOP1' Description='shop'/>");
		assertEquals(false, key.equals(value(shop, "/PricelistHeader/@PricelistHeaderKey")));
		// ACME's H5 still has the description 'second' after SHOP1's H5 was created.
		assertEquals("second", value(call(api::getPricelistHeaderDetails, "<PricelistHeader PricelistName='H5' OrganizationCode='ACME'/>"), "/PricelistHeader/@Description"));
		// By key alone no name or organisation is needed, and the name stays H5, as the details
		// show.
		call(api::managePricelistHeader, "<PricelistHeader PricelistHeaderKey='" + key + "' Description='third'/>");
		Document details = call(api::getPricelistHeaderDetails, "<PricelistHeader PricelistHeaderKey='" + key + "'/>");
		assertEquals("third", value(details, "/PricelistHeader/@Description"));
		assertEquals("H5", value(details, "/PricelistHeader/@PricelistName"));
		// Deletes ACME's H5 by key.
		call(api::managePricelistHeader, "<PricelistHeader PricelistHeaderKey='" + key + "' Operation='Delete'/>");
		// The list is filtered by seller ACME, so SHOP1's H5 does not count. lines, with no
		// seller, reads ACME's H5 and finds its lines gone with the header.
		assertEquals(0, count(call(api::getPricelistHeaderList, "<PricelistHeader OrganizationCode='ACME' SellerOrganizationCode='ACME' PricelistName='H5'/>"), "//PricelistHeader"));
		assertEquals(0, count(lines("H5"), "//PricelistLine"));
	}

	@Test
	void orderAttributeFiltersAreKeptOnlyWhenTheRuleIsOn() throws Exception {
		call(api::managePricelistHeader, String.format(ONLINE, "H6OFF"));
		// With the rule unset, the filters in the input are not stored: the details show none.
		assertEquals(0, count(call(api::getPricelistHeaderDetails, "<PricelistHeader PricelistName='H6OFF' OrganizationCode='ACME'/>"), "//PricelistOrderAttribute"));
		System.setProperty("PRICING.USE_ORDER_ATTR_FILTERS", "Y");
		try {
			call(api::managePricelistHeader, String.format(ONLINE, "H6"));
			Document details = call(api::getPricelistHeaderDetails, "<PricelistHeader PricelistName='H6' OrganizationCode='ACME'/>");
			assertEquals(2, count(details, "/PricelistHeader/PricelistOrderAttributeList/PricelistOrderAttribute"));
			assertEquals("APP", value(details, "//PricelistOrderAttribute[@GroupId='2']/@OrderAttributeTextValue"));
			// The input names no AttributeKey, yet the stored group 1 filter carries ACME_CHANNEL.
			assertEquals("ACME_CHANNEL", value(details, "//PricelistOrderAttribute[@GroupId='1']/@AttributeKey"));
			// copyPricelist carries the filters over while the rule is on. Both its output and a
			// fresh details read show two.
			Document copy = call(api::copyPricelist, "<PricelistHeader PricelistName='H6COPY' OrganizationCode='ACME'><CopyFromPricelistHeader PricelistName='H6'/></PricelistHeader>");
			assertEquals(2, count(copy, "/PricelistHeader/PricelistOrderAttributeList/PricelistOrderAttribute"));
			assertEquals(2, count(call(api::getPricelistHeaderDetails, "<PricelistHeader PricelistName='H6COPY' OrganizationCode='ACME'/>"), "//PricelistOrderAttribute"));
			// A text attribute needs a text value.
			fails("YPM10000", api::managePricelistHeader, "<PricelistHeader PricelistName='H6' OrganizationCode='ACME'><PricelistOrderAttributeList>"
					+ "<PricelistOrderAttribute GroupId='1' OrderAttributeDomainID='OrderAttribute' OrderAttributeGroupID='ORDER' OrderAttributeID='Channel'/>"
					+ "</PricelistOrderAttributeList></PricelistHeader>");
		} finally {
			// Cleared in finally, so a failed assertion still leaves the rule off for the other
			// tests.
			System.clearProperty("PRICING.USE_ORDER_ATTR_FILTERS");
		}
	}
}
