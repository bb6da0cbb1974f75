/*
 * Checks the pricing API jobs against the sample data set, through helpers of PricingTestBase:
 * sample runs an api method on a named input file, call runs it on an inline XML string, and
 * number, value and count read the result by XPath. Some tests first add price lists, assignments
 * or raw table rows, through the manage APIs or sql, and then price against them. Tests that set a
 * system property clear it in a finally block, so a failed assertion does not leave it set for
 * later tests. The expected figures are worked out by hand from list prices and rules.
 */
package com.pelmevel.ypm.business.price;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.ypm.business.price.order.priced.YPMPricedOrderImpl;
import com.pelmevel.ypm.business.price.order.pricing.YPMPricingOrderImpl;

/**
 * The pricing jobs of YPMApiImpl on the example of samples/pricing; each expected price is worked
 * out from the price list and the rules (see PricingTestBase).
 */
class PricingJobsTest extends PricingTestBase {

	@Test
	void getItemPrice() throws Exception {
		Document out = sample(api::getItemPrice, "getItemPrice.xml");
		// each line on its own: 2 teas at 10.00 less 10%, 12 teas at the tier price 8.00 less 10%, a mug less 2.00
		assertEquals(18.0, number(out, "//LineItem[@LineID='1']/@LinePrice"));
		// UnitPrice is the 8.00 tier price before the rule, and LinePrice is 12 × 8.00 = 96.00
		// less 9.60 = 86.4.
		assertEquals(8.0, number(out, "//LineItem[@LineID='2']/@UnitPrice"));
		assertEquals(86.4, number(out, "//LineItem[@LineID='2']/@LinePrice"));
		// The mug is 20.00 less the flat 2.00, so 1 × 18.00 = 18.0.
		assertEquals(18.0, number(out, "//LineItem[@LineID='3']/@LinePrice"));
	}

	@Test
	void getLowestItemPrice() throws Exception {
		// These are the same figures as getItemPrice with the items under other LineIDs: 12 teas
		// at 86.4 and a mug at 18.0.
		Document out = sample(api::getLowestItemPrice, "getLowestItemPrice.xml");
		assertEquals(86.4, number(out, "//LineItem[@LineID='1']/@LinePrice"));
		assertEquals(18.0, number(out, "//LineItem[@LineID='2']/@LinePrice"));
		// each item lists its own adjustments, not only the item priced last
		assertEquals("TEA_10PCT", value(out, "//LineItem[@LineID='1']/LineAdjustments/LineAdjustment/@PricingRuleName"));
		assertEquals("MUG_2OFF", value(out, "//LineItem[@LineID='2']/LineAdjustments/LineAdjustment/@PricingRuleName"));
	}

	@Test
	void getLowestItemPriceFindsALineWithoutEndDate() throws Exception {
		// The new HAT line has a StartDateActive but no EndDateActive, and the pricing date of
		// 2026-06-15 lies after its start, so its 30.00 list price comes back as the unit price.
		call(api::managePricelistLine, "<PricelistLineList OrganizationCode='ACME'><PricelistLine ItemID='HAT' UnitOfMeasure='EACH' ListPrice='30.00'"
				+ " PricingStatus='ACTIVE' StartDateActive='2026-01-01'><PricelistHeader PricelistName='RETAIL'/></PricelistLine></PricelistLineList>");
		assertEquals(30.0, number(call(api::getLowestItemPrice, "<ItemPrice EnterpriseCode='ACME' OrganizationCode='ACME' SellerOrganizationCode='ACME' CustomerID='C1'"
				+ " Currency='USD' PricingDate='2026-06-15'><LineItems><LineItem LineID='1' ItemID='HAT' UnitOfMeasure='EACH' Quantity='1'/></LineItems></ItemPrice>"), "//LineItem/@UnitPrice"));
	}

	/** Tier, item percentage and flat discounts, a combination, a free gift, an order total discount and shipping. */
	@Test
	void getLowestItemPriceKeepsEachLineOfAnItemOnTwoLines() throws Exception {
		// This shared request head is followed by two different line orders, so the result can be
		// compared by position.
		String head = "<ItemPrice EnterpriseCode='ACME' OrganizationCode='ACME' SellerOrganizationCode='ACME' CustomerID='C1'"
				+ " Currency='USD' PricingDate='2026-06-15'><LineItems>";
		Document out = call(api::getLowestItemPrice, head + "<LineItem ItemID='TEA' UnitOfMeasure='EACH' Quantity='12'/>"
				+ "<LineItem ItemID='TEA' UnitOfMeasure='EACH' Quantity='2'/><LineItem ItemID='MUG' UnitOfMeasure='EACH' Quantity='1'/></LineItems></ItemPrice>");
		// The two TEA lines come back as two lines, not merged into one, so three LineItems
		// remain.
		assertEquals(3, count(out, "//LineItem"));
		assertEquals(18.0, number(out, "//LineItem[3]/@LinePrice"));
		out = call(api::getLowestItemPrice, head + "<LineItem ItemID='TEA' UnitOfMeasure='EACH' Quantity='12'/>"
				+ "<LineItem ItemID='MUG' UnitOfMeasure='EACH' Quantity='1'/><LineItem ItemID='TEA' UnitOfMeasure='EACH' Quantity='2'/></LineItems></ItemPrice>");
		assertEquals(18.0, number(out, "//LineItem[2]/@LinePrice"));
		// The 2-tea line, now last, gets the tier price: 2 × 8.00 = 16.00 less 10% = 14.4. The
		// mug, now second, stays at 18.0.
		assertEquals(14.4, number(out, "//LineItem[3]/@LinePrice"));
	}

	/** A price list of ACME active from start to end, with the item at the price, assigned to C1. */
	private static void assignedPricelist(String name, String start, String end, String item, String price) throws Exception {
		// The price line and the assignment refer to the header by PricelistName, so the header is
		// created first.
		call(api::managePricelistHeader, "<PricelistHeader PricelistName='" + name + "' OrganizationCode='ACME' Currency='USD' PricingStatus='ACTIVE'"
				+ " StartDateActive='" + start + "' EndDateActive='" + end + "'/>");
		call(api::managePricelistLine, "<PricelistLineList OrganizationCode='ACME'><PricelistLine ItemID='" + item + "' UnitOfMeasure='EACH' ListPrice='" + price
				+ "' PricingStatus='ACTIVE'><PricelistHeader PricelistName='" + name + "'/></PricelistLine></PricelistLineList>");
		call(api::managePricelistAssignment, "<PricelistAssignment EnterpriseCode='ACME' CustomerID='C1'><PricelistHeader PricelistName='" + name
				+ "' OrganizationCode='ACME'/></PricelistAssignment>");
	}

	@Test
	void blindReturnDaysDoNotLeakToTheNextSearch() throws Exception {
		// The April list ends 2026-04-30, which is 46 days before the pricing date of 2026-06-15.
		assignedPricelist("APRIL", "2026-04-01", "2026-04-30", "CUP", "1.00");
		String in = "<ItemPrice EnterpriseCode='ACME' OrganizationCode='ACME' SellerOrganizationCode='ACME' CustomerID='C1' Currency='USD' PricingDate='2026-06-15'>"
				+ "<LineItems><LineItem LineID='1' ItemID='CUP' UnitOfMeasure='EACH' Quantity='1'/></LineItems></ItemPrice>";
		// 90 days back reach the April list, the default 30 do not
		System.setProperty("Pricing.PRICING_BLIND_RETURN_DAYS", "90");
		try {
			// With the 90-day setting, CUP is found on the April list at 1.00.
			assertEquals(1.0, number(call(api::getLowestItemPrice, in), "//LineItem[@LineID='1']/@UnitPrice"));
		} finally {
			System.clearProperty("Pricing.PRICING_BLIND_RETURN_DAYS");
		}
		// After the property is cleared, the same request must not reach the April list any more,
		// so the expected unit price is 4.0 rather than 1.00.
		assertEquals(4.0, number(call(api::getLowestItemPrice, in), "//LineItem[@LineID='1']/@UnitPrice"));
	}

	@Test
	void aPricelistEndingOnThePricingDateIsFound() throws Exception {
		// 2026-06-06 is the first day of a 30-day bucket of the header search (in UTC)
		assignedPricelist("JUNE", "2026-01-01", "2026-06-06", "PEN", "4.50");
		// The property named for the header cache is set for this one call only, and it is cleared
		// in the finally block below.
		System.setProperty("yfs.pricelistheader.cache.disabled", "Y");
		try {
			Document out = call(api::getItemPrice, "<ItemPrice EnterpriseCode='ACME' OrganizationCode='ACME' SellerOrganizationCode='ACME' CustomerID='C1'"
					+ " Currency='USD' PricingDate='2026-06-06'><LineItems><LineItem LineID='1' ItemID='PEN' UnitOfMeasure='EACH' Quantity='1'/></LineItems></ItemPrice>");
			// The end date equals the pricing date, so 4.50 is found only if the end day counts as
			// active.
			assertEquals(4.5, number(out, "//LineItem[@LineID='1']/@UnitPrice"));
		} finally {
			System.clearProperty("yfs.pricelistheader.cache.disabled");
		}
	}

	@Test
	void anAttributePriceOfQuantityTiersOnly() throws Exception {
		// SCARF gets a base line at 10, a tier line for quantities 1 to 50 at 9, and attribute
		// prices on the tier line of 7 for RED and 8 for BLUE.
		sql("INSERT INTO YPM_PRICELIST_LINE (PRICELIST_LINE_KEY, PRICELIST_HDR_KEY, ITEM_ID, UOM, LIST_PRICE, PRICING_STATUS, HAS_ITEM_ATTRIBUTES, START_DATE_ACTIVE, END_DATE_ACTIVE)"
				+ " SELECT 'SCARF_P', PRICELIST_HDR_KEY, 'SCARF', 'EACH', 10, 'ACTIVE', 'Y', DATE '2026-01-01', DATE '2027-12-31' FROM YPM_PRICELIST_HDR WHERE PRICELIST_NAME = 'RETAIL';\n"
				+ "INSERT INTO YPM_PRICELIST_LINE (PRICELIST_LINE_KEY, PRICELIST_HDR_KEY, ITEM_ID, UOM, FROM_QUANTITY, TO_QUANTITY, LIST_PRICE, PRICING_STATUS, HAS_ITEM_ATTRIBUTES, START_DATE_ACTIVE, END_DATE_ACTIVE)"
				+ " SELECT 'SCARF_T1', PRICELIST_HDR_KEY, 'SCARF', 'EACH', 1, 50, 9, 'ACTIVE', 'Y', DATE '2026-01-01', DATE '2027-12-31' FROM YPM_PRICELIST_HDR WHERE PRICELIST_NAME = 'RETAIL';\n"
				+ "INSERT INTO YPM_PRICELIST_LINE_ATTR (PRICELIST_LINE_ATTR_KEY, PRICELIST_LINE_KEY, PRICELIST_LINE_ATTR_ID, LIST_PRICE, STRING_ATTR1) VALUES ('SCARF_RED', 'SCARF_T1', 'RED', 7, 'RED');\n"
				+ "INSERT INTO YPM_PRICELIST_LINE_ATTR (PRICELIST_LINE_ATTR_KEY, PRICELIST_LINE_KEY, PRICELIST_LINE_ATTR_ID, LIST_PRICE, STRING_ATTR1) VALUES ('SCARF_BLUE', 'SCARF_T1', 'BLUE', 8, 'BLUE');\n");
		// the only attribute rows are on the tier line from 1 to 50
		Document out = call(api::getItemPrice, "<ItemPrice EnterpriseCode='ACME' OrganizationCode='ACME' SellerOrganizationCode='ACME' CustomerID='C1' Currency='USD' PricingDate='2026-06-15'>"
				+ "<LineItems><LineItem LineID='1' ItemID='SCARF' UnitOfMeasure='EACH' Quantity='2'><LineItemAttribute StringAttr1='RED'/></LineItem></LineItems></ItemPrice>");
		// A quantity of 2 falls in the 1 to 50 tier, and StringAttr1 RED matches the RED row, so
		// the price is 7 rather than 10 or 9.
		assertEquals(7.0, number(out, "//LineItem[@LineID='1']/@UnitPrice"));
		// 2 × 7 = 14.
		assertEquals(14.0, number(out, "//LineItem[@LineID='1']/@LinePrice"));
	}

	@Test
	void getOrderPrice() throws Exception {
		Document out = sample(api::getOrderPrice, "order-1.xml");
		// 14 teas together reach the tier: 8.00 less 10%
		assertEquals(14.4, number(out, "//OrderLine[@LineID='1']/@LinePrice"));
		assertEquals(86.4, number(out, "//OrderLine[@LineID='2']/@LinePrice"));
		assertEquals(18.0, number(out, "//OrderLine[@LineID='3']/@LinePrice"));
		assertEquals(10.0, number(out, "//OrderLine[@LineID='4']/@LinePrice"));
		assertEquals(0.0, number(out, "//OrderLine[@LineID='5']/@LinePrice"), "the cup of 2 pens is free");
		assertEquals(0.0, number(out, "//OrderLine[@LineID='6']/@LineTotal"), "the gift of an order over 50 is free");
		// 5% of the 128.80 the other lines come to, and the gift's 3.00
		assertEquals(-9.44, number(out, "/Order/@OrderAdjustment"));
		assertEquals(6.0, number(out, "/Order/@AdjustedShippingTotal"), "half of 12.00 shipping");
		// 128.36 = 128.80 − 6.44 + 6.00: the 5% share (0.05 × 128.80 = 6.44) comes off and the
		// halved shipping goes on.
		assertEquals(128.36, number(out, "/Order/@OrderTotal"));
	}

	/** A price locked line, a manual line adjustment and a coupon distributed over the lines. */
	@Test
	void getOrderPriceWithCoupon() throws Exception {
		Document out = sample(api::getOrderPrice, "order-2.xml");
		// The locked line keeps the 9.50 it is sent with.
		assertEquals(9.5, number(out, "//OrderLine[@LineID='1']/@UnitPrice"));
		assertEquals(0.0, number(out, "//OrderLine[@LineID='1']/@LineAdjustment"), "the tea rule ignores locked lines");
		assertEquals(-7.0, number(out, "//OrderLine[@LineID='2']/@LineAdjustment"), "2.00 off each mug and 3.00 by hand");
		assertEquals("YPM_RULE_APPLIED", value(out, "//Coupon[@CouponID='SAVE10']/@CouponStatusMsgCode"));
		assertEquals(-3.5, number(out, "//OrderLine[@LineID='1']/@OrderAdjustment"), "10.00 x 28.50 / 81.50");
		// 81.50 less the 10.00 coupon gives 71.5.
		assertEquals(71.5, number(out, "/Order/@OrderTotal"));
	}

	@Test
	void pricesWithCachesOff() throws Exception {
		// Totals with every cache at its default are the baseline that each combination below must
		// match exactly.
		List<String> cached = totals();
		// Each cache is turned off alone, then both are turned off together.
		for (String[] off : new String[][] { { "yfs.promotionrules.cache.disabled" }, { "yfs.pricelistheader.cache.disabled" },
				{ "yfs.promotionrules.cache.disabled", "yfs.pricelistheader.cache.disabled" } }) {
			for (String name : off) {
				System.setProperty(name, "Y");
			}
			try {
				// The joined property names are the assertion message, so a failure shows which
				// combination broke.
				assertEquals(cached, totals(), String.join(",", off));
			} finally {
				for (String name : off) {
					System.clearProperty(name);
				}
			}
		}
	}

	/**
	 * Collects the LineTotal of each OrderLine in document order, then the OrderTotal, for order-1
	 * and then order-2. XPath positions start at 1, and strings are kept so that totals compare as
	 * printed, with no rounding.
	 */
	private static List<String> totals() throws Exception {
		List<String> ret = new ArrayList<String>();
		for (String order : new String[] { "order-1.xml", "order-2.xml" }) {
			Document out = sample(api::getOrderPrice, order);
			for (int i = 1; i <= count(out, "//OrderLine"); i++) {
				ret.add(value(out, "//OrderLine[" + i + "]/@LineTotal"));
			}
			ret.add(value(out, "/Order/@OrderTotal"));
		}
		return ret;
	}

	/** Taxes passed in come back as they are, under the names the readers take. */
	@Test
	void getOrderPriceWithTaxes() throws Exception {
		// The taxes are sent in the sample input and read back from the output.
		Document out = sample(api::getOrderPrice, "order-taxes.xml");
		// The line tax and the header tax must keep their TaxName and amount.
		assertEquals(0.8, number(out, "//OrderLine[@LineID='1']/LineTaxes/LineTax[@TaxName='SALES_TAX']/@Tax"));
		assertEquals(1.2, number(out, "/Order/HeaderTaxes/HeaderTax[@TaxName='FREIGHT_TAX']/@Tax"));
	}

	@Test
	void orderPricerPrice() throws Exception {
		// The pricing order is built and read directly, without the api job, and then priced by
		// YPMOrderPricerImpl. The result of price is cast to YPMPricedOrderImpl to read
		// getOrder_Total.
		YPMPricingOrderImpl order = new YPMPricingOrderImpl(ctx);
		order.readXML(YFCDocument.getDocumentFor(doc("<Order EnterpriseCode='ACME' CustomerID='C1' Currency='USD' PricingDate='2026-06-15'>"
				+ "<OrderLines><OrderLine LineID='1' ItemID='MUG' UnitOfMeasure='EACH' Quantity='3'/></OrderLines></Order>")).getDocumentElement());
		// 3 mugs at 20.00 less 2.00 each
		assertEquals(54.0, ((YPMPricedOrderImpl) new YPMOrderPricerImpl().price(ctx, order)).getOrder_Total());
	}

	@Test
	void getApplicablePricingRuleList() throws Exception {
		// The names are collected into a list and sorted, so the assertion does not depend on the
		// order in which rules are returned.
		Document out = sample(api::getApplicablePricingRuleList, "getApplicablePricingRuleList.xml");
		List<String> names = new ArrayList<String>();
		for (int i = 1; i <= count(out, "//PricingRule"); i++) {
			names.add(value(out, "//PricingRule[" + i + "]/@PricingRuleName"));
		}
		// Passing null sorts by the natural String order.
		names.sort(null);
		// the coupon rule only with GetCoupons
		assertEquals(List.of("GIFT_OVER_50", "MUG_2OFF", "ORDER_5PCT", "SHIP_HALF", "TEA_10PCT"), names);
	}

	@Test
	void getAssignedPricelistHeaderList() throws Exception {
		Document out = sample(api::getAssignedPricelistHeaderList, "getAssignedPricelistHeaderList.xml");
		// In the sample request, C1 is assigned only RETAIL.
		assertEquals(1, count(out, "//PricelistHeader"));
		assertEquals("RETAIL", value(out, "//PricelistHeader/@PricelistName"));
		// customer type 04: all customers, one without an assignment of its own too
		call(api::managePricelistHeader, "<PricelistHeader PricelistName='BASE' OrganizationCode='ACME' Currency='USD' PricingStatus='ACTIVE'/>");
		// This assignment names a CustomerType instead of a CustomerID.
		call(api::managePricelistAssignment, "<PricelistAssignment EnterpriseCode='ACME' CustomerType='04'><PricelistHeader PricelistName='BASE' OrganizationCode='ACME'/></PricelistAssignment>");
		// NOBODY has no assignment of its own, so only the type-04 assignment can give it a list.
		out = call(api::getAssignedPricelistHeaderList, "<PricelistHeader EnterpriseCode='ACME' CustomerID='NOBODY' Currency='USD'/>");
		assertEquals("BASE", value(out, "//PricelistHeader/@PricelistName"));
		// C1's own assignment is the better match
		assertEquals("RETAIL", value(sample(api::getAssignedPricelistHeaderList, "getAssignedPricelistHeaderList.xml"), "//PricelistHeader/@PricelistName"));
	}

	@Test
	void validateCoupon() throws Exception {
		Document out = sample(api::validateCoupon, "validateCoupon.xml");
		// SAVE10 is a known coupon and is reported valid.
		assertEquals("Y", value(out, "//Coupon[@CouponID='SAVE10']/@IsValid"));
		// An unknown coupon ID is not dropped: it comes back marked YPM_RULE_INVALID.
		assertEquals("YPM_RULE_INVALID", value(out, "//Coupon[@CouponID='NOSUCH']/@CouponStatusMsgCode"));
	}

	@Test
	void getOrderPriceWithoutQuantity() {
		// The sample leaves out Quantity on a line, so getOrderPrice must throw.
		YFCException ex = assertThrows(YFCException.class, () -> sample(api::getOrderPrice, "getOrderPrice-error.xml"));
		assertEquals("YPM10000", ex.getLastErrorCode());
		// The error carries exactly one attribute, the name of the missing field.
		assertEquals("[Quantity]", ex.getAttributes().keySet().toString());
		// ctx is rolled back after the failed call, so no pending work from it remains in the
		// context.
		ctx.rollback();
	}
}
