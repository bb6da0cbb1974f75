/*
 * Exercises the price type jobs against organization rows merged once before all tests. ACME
 * prices for itself, SHOP1 takes its catalog from CAT and its pricing from ACME, and CAT is its
 * own catalog and pricing organization. The setup stores MSRP and WHOLESALE for ACME and MSRP for
 * CAT, and the list tests depend on those rows. The helper manage commits after each call, and
 * error rolls back after an expected failure, so a refused call leaves nothing behind for the
 * tests that follow.
 */
package com.pelmevel.ypm.business.pricetype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.ypm.YPMTestSupport;

/**
 * The price type jobs: managePriceType, managePriceTypeAssociation, getPriceTypeList,
 * getItemPriceTypeList and getPriceTypeDetails, with the pricing organization and the default price type.
 */
class PriceTypeJobsTest extends YPMTestSupport {

	/**
	 * Runs once for the class. MERGE with KEY updates a row that already has that
	 * ORGANIZATION_KEY, so running the setup again on the same database does not fail on
	 * duplicates.
	 */
	@BeforeAll
	static void masterData() throws Exception {
		// SHOP1 prices with ACME's price types; CAT is a catalog organization of its own.
		sql("MERGE INTO YFS_ORGANIZATION (ORGANIZATION_KEY, ORGANIZATION_CODE, CATALOG_ORGANIZATION_CODE, PRICING_ORGANIZATION_CODE, IS_SELLER, IS_ENTERPRISE)"
				+ " KEY (ORGANIZATION_KEY) VALUES ('ACME', 'ACME', 'ACME', 'ACME', 'Y', 'Y');\n"
				+ "MERGE INTO YFS_ORGANIZATION (ORGANIZATION_KEY, ORGANIZATION_CODE, CATALOG_ORGANIZATION_CODE, PRICING_ORGANIZATION_CODE, IS_SELLER, IS_ENTERPRISE)"
				+ " KEY (ORGANIZATION_KEY) VALUES ('SHOP1', 'SHOP1', 'CAT', 'ACME', 'Y', 'N');\n"
				+ "MERGE INTO YFS_ORGANIZATION (ORGANIZATION_KEY, ORGANIZATION_CODE, CATALOG_ORGANIZATION_CODE, PRICING_ORGANIZATION_CODE, IS_SELLER, IS_ENTERPRISE)"
				+ " KEY (ORGANIZATION_KEY) VALUES ('CAT', 'CAT', 'CAT', 'CAT', 'N', 'Y')");
		// ACME gets MSRP and WHOLESALE, and CAT gets its own MSRP. The item list test depends on
		// MSRP being the only name both organizations share.
		manage("<PriceType OrganizationCode='ACME' PriceTypeName='MSRP' Description='Suggested'/>");
		manage("<PriceType OrganizationCode='ACME' PriceTypeName='WHOLESALE'/>");
		manage("<PriceType OrganizationCode='CAT' PriceTypeName='MSRP'/>");
	}

	/**
	 * Calls managePriceType and commits, so later calls and tests see the row. It returns the root
	 * element so callers can read the generated PriceTypeKey.
	 */
	static Element manage(String xml) throws Exception {
		Document out = api.managePriceType(ctx, doc(xml));
		ctx.commit();
		return out.getDocumentElement();
	}

	/**
	 * Fails the test unless the call throws YFCException. It rolls back the failed call's work and
	 * returns its last error code, so a test compares only the code.
	 */
	static String error(Executable call) {
		YFCException ex = assertThrows(YFCException.class, call);
		ctx.rollback();
		return ex.getLastErrorCode();
	}

	/**
	 * Collects PriceTypeName from every PriceType element in document order. getElementsByTagName
	 * searches all descendants, so nested elements count too, and an output with none gives an
	 * empty list.
	 */
	static List<String> names(Document list) {
		List<String> names = new ArrayList<String>();
		NodeList nodes = list.getElementsByTagName("PriceType");
		for (int i = 0; i < nodes.getLength(); i++) {
			names.add(((Element) nodes.item(i)).getAttribute("PriceTypeName"));
		}
		return names;
	}

	@Test
	void managePriceTypeAndAssociationAreReturnedByTheDetails() throws Exception {
		// Creates PROMO with one association and keeps the generated key for the calls below.
		String key = manage("<PriceType OrganizationCode='ACME' PriceTypeName='PROMO'><PriceTypeAssociationList><PriceTypeAssociation/></PriceTypeAssociationList></PriceType>")
				.getAttribute("PriceTypeKey");
		// Adds a second association by key. The details below count two, so this job adds to the
		// stored associations rather than replacing them.
		api.managePriceTypeAssociation(ctx, doc("<PriceType PriceTypeKey='" + key + "'><PriceTypeAssociationList><PriceTypeAssociation/></PriceTypeAssociationList></PriceType>"));
		ctx.commit();
		// A modify by organization and name keeps the key and changes the description only.
		assertEquals(key, manage("<PriceType OrganizationCode='ACME' PriceTypeName='PROMO' Description='Promotion'/>").getAttribute("PriceTypeKey"));

		Document details = api.getPriceTypeDetails(ctx, doc("<PriceType OrganizationCode='ACME' PriceTypeName='PROMO'/>"));
		assertEquals("Promotion", details.getDocumentElement().getAttribute("Description"));
		// Two associations: one from the create and one from the association job.
		assertEquals(2, details.getElementsByTagName("PriceTypeAssociation").getLength());

		// A delete needs only the key. Afterwards the lookup by organization and name fails with
		// YCP0045, not with the YFC0002 the association job gives for an unknown name.
		manage("<PriceType PriceTypeKey='" + key + "' Operation='Delete'/>");
		assertEquals("YCP0045", error(() -> api.getPriceTypeDetails(ctx, doc("<PriceType OrganizationCode='ACME' PriceTypeName='PROMO'/>"))));
	}

	@Test
	void priceTypeNeedsKeyOrNameWithOrganization() throws Exception {
		// Neither a key nor a name was given. This is refused with YPM10000, the same code as a
		// name without an organization below.
		assertEquals("YPM10000", error(() -> manage("<PriceType Description='nameless'/>")));
		assertEquals("YPM10000", error(() -> api.managePriceTypeAssociation(ctx, doc("<PriceType PriceTypeName='MSRP'/>"))));
		// The organization and name are complete, but no such price type is stored, so the code is
		// YFC0002 rather than YPM10000.
		assertEquals("YFC0002", error(() -> api.managePriceTypeAssociation(ctx, doc("<PriceType OrganizationCode='ACME' PriceTypeName='NONE'/>"))));
	}

	@Test
	void getPriceTypeListUsesThePricingOrganizationAndAddsTheDefaultOnRequest() throws Exception {
		// OrderBy sorts by name. Only the first two names are compared, so further ACME price
		// types that sort after WHOLESALE do not break the check.
		assertEquals(List.of("MSRP", "WHOLESALE"), names(api.getPriceTypeList(ctx, doc("<PriceType OrganizationCode='ACME' OrderBy='PriceTypeName'/>"))).subList(0, 2));
		// SHOP1 has no price types of its own: those of its pricing organization ACME are listed.
		List<String> shop = names(api.getPriceTypeList(ctx, doc("<PriceType OrganizationCode='SHOP1' IncludeDefaultPriceType='Y'/>")));
		assertEquals(true, shop.containsAll(List.of("MSRP", "WHOLESALE")));
		// The default price type is appended after the stored ones, so it is checked as the last
		// element.
		assertEquals("DEFAULT", shop.get(shop.size() - 1));
		// Without IncludeDefaultPriceType, no DEFAULT entry is added.
		assertEquals(false, names(api.getPriceTypeList(ctx, doc("<PriceType OrganizationCode='ACME'/>"))).contains("DEFAULT"));
	}

	@Test
	void getItemPriceTypeListKeepsThePriceTypesTheCatalogOrganizationAlsoHas() throws Exception {
		// The item of catalog CAT (through SHOP1) is priced by ACME: only MSRP is a price type of both.
		Document out = api.getItemPriceTypeList(ctx, doc("<Item ItemID='TEA' UnitOfMeasure='EACH' Organization_Code='SHOP1' IncludeDefaultPriceType='Y'/>"));
		// MSRP exists for both ACME and CAT, but WHOLESALE only for ACME, so only MSRP is kept,
		// followed by DEFAULT as requested.
		assertEquals(List.of("MSRP", "DEFAULT"), names(out));
		// For ACME the catalog and pricing organization are the same, so both of its price types
		// are kept. No DEFAULT is added without the flag.
		out = api.getItemPriceTypeList(ctx, doc("<Item ItemID='TEA' UnitOfMeasure='EACH' Organization_Code='ACME'/>"));
		assertEquals(List.of("MSRP", "WHOLESALE"), names(out));
	}
}
