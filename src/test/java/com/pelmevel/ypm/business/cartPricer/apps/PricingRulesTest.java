package com.pelmevel.ypm.business.cartPricer.apps;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import com.pelmevel.shared.ypm.pricing.RejectedPricingRule;
import com.pelmevel.shared.ypm.pricing.YPMRejectionReason;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.ypm.business.cartPricer.apps.rule.YPMRejectionReasonImpl;
import com.pelmevel.ypm.business.price.PricingTestBase;
import com.pelmevel.ypm.business.price.YPMOrderPricerImpl;
import com.pelmevel.ypm.business.price.order.priceable.YPMPriceableOrder;
import com.pelmevel.ypm.business.price.order.pricing.YPMPricingOrderImpl;

/**
 * The rules the prices rest on: quantity tiers, exclusivity between rules, combination counts,
 * the distribution of an order adjustment over the lines, coupon validity and the reasons a rule
 * is rejected, a manual rule adjustment. Besides the example of samples/pricing, BOWL costs 10.00 and SPOON 2.00.
 */
class PricingRulesTest extends PricingTestBase {

	private static final String RULE = "<PricingRule OrganizationCode='ACME' PricingStatus='ACTIVE' Currency='USD' RuleCategory='PRICING' "
			+ "RuleType='ITEM_QUANTITY' IsItemRule='Y' PricingRuleName='%s' %s><PricingRuleActionList>%s</PricingRuleActionList>"
			+ "<PricingRuleTargetItemList><PricingRuleTargetItem TargetItemID='%s' TargetUOM='EACH' Quantity='1'/></PricingRuleTargetItemList></PricingRule>";

	@BeforeAll
	static void rules() throws Exception {
		call(api::managePricelistLine, "<PricelistLineList OrganizationCode='ACME'>"
				+ "<PricelistLine ItemID='BOWL' UnitOfMeasure='EACH' ListPrice='10' PricingStatus='ACTIVE'><PricelistHeader PricelistName='RETAIL'/></PricelistLine>"
				+ "<PricelistLine ItemID='SPOON' UnitOfMeasure='EACH' ListPrice='2' PricingStatus='ACTIVE'><PricelistHeader PricelistName='RETAIL'/></PricelistLine>"
				+ "</PricelistLineList>");
		rule("BOWL_TIERS", "", "<PricingRuleAction Quantity='2' AdjustmentType='PERCENTAGE' Adjustment='-10'/>"
				+ "<PricingRuleAction Quantity='5' AdjustmentType='PERCENTAGE' Adjustment='-20'/>", "BOWL");
		rule("SPOON_1OFF", "ExclusivityType='RULE_TYPE' ExclusivityId='SPOONS'", "<PricingRuleAction Quantity='1' AdjustmentType='ABSOLUTE' Adjustment='-1'/>", "SPOON");
		rule("SPOON_30PCT", "ExclusivityType='RULE_TYPE' ExclusivityId='SPOONS'", "<PricingRuleAction Quantity='1' AdjustmentType='PERCENTAGE' Adjustment='-30'/>", "SPOON");
		rule("SPOON_DIME", "", "<PricingRuleAction Quantity='1' AdjustmentType='ABSOLUTE' Adjustment='-0.10'/>", "SPOON");
		sample(api::managePricingRule, "rule-manual.xml");
		sample(api::managePricingRuleAssignment, "assign-CLERK_OFF.xml");
	}

	private static void rule(String name, String attributes, String actions, String item) throws Exception {
		call(api::managePricingRule, String.format(RULE, name, attributes, actions, item));
		call(api::managePricingRuleAssignment, "<PricingRuleAssignment EnterpriseCode='ACME'><PricingRule PricingRuleName='" + name
				+ "' OrganizationCode='ACME'/></PricingRuleAssignment>");
	}

	/** An order of C1 on the example's pricing date with the given lines (item:quantity) and coupons. */
	private static String order(String coupons, String... lines) {
		StringBuilder sb = new StringBuilder("<Order EnterpriseCode='ACME' CustomerID='C1' Currency='USD' PricingDate='2026-06-15'><Coupons>");
		for (String coupon : coupons.isEmpty() ? new String[0] : coupons.split(",")) {
			sb.append("<Coupon CouponID='").append(coupon).append("'/>");
		}
		sb.append("</Coupons><OrderLines>");
		for (int i = 0; i < lines.length; i++) {
			String[] line = lines[i].split(":");
			sb.append("<OrderLine LineID='").append(i + 1).append("' ItemID='").append(line[0]).append("' UnitOfMeasure='EACH' Quantity='")
					.append(line[1]).append("'/>");
		}
		return sb.append("</OrderLines></Order>").toString();
	}

	private static Document price(String coupons, String... lines) throws Exception {
		return call(api::getOrderPrice, order(coupons, lines));
	}

	@Test
	void tiers() throws Exception {
		// the price list's tier starts at 10 units
		assertEquals(10.0, number(price("", "TEA:9"), "//OrderLine/@UnitPrice"));
		assertEquals(8.0, number(price("", "TEA:10"), "//OrderLine/@UnitPrice"));
		// the rule's: nothing below 2 bowls, 10% from 2, 20% from 5
		assertEquals(10.0, number(price("", "BOWL:1"), "//OrderLine/@LinePrice"));
		assertEquals(36.0, number(price("", "BOWL:4"), "//OrderLine/@LinePrice"));
		assertEquals(40.0, number(price("", "BOWL:5"), "//OrderLine/@LinePrice"));
	}

	@Test
	void exclusivity() throws Exception {
		Document out = price("", "SPOON:2");
		// of the two rules of exclusivity id SPOONS only the larger discount (1.00 > 30% of 2.00) is
		// kept; SPOON_DIME combines with every rule
		assertEquals(1, count(out, "//LineAdjustment[@PricingRuleName='SPOON_1OFF']"));
		assertEquals(0, count(out, "//LineAdjustment[@PricingRuleName='SPOON_30PCT']"));
		assertEquals(-2.2, number(out, "//OrderLine/@LineAdjustment"));
	}

	@Test
	void combinationCount() throws Exception {
		// 5 pens make 2 combinations of 2: 2 of the 3 cups are free
		assertEquals(4.0, number(price("", "PEN:5", "CUP:3"), "//OrderLine[@ItemID='CUP']/@LinePrice"));
		assertEquals(8.0, number(price("", "PEN:1", "CUP:2"), "//OrderLine[@ItemID='CUP']/@LinePrice"));
	}

	@Test
	void orderAdjustmentDistribution() throws Exception {
		Document out = price("SAVE10", "PEN:1", "PEN:1", "PEN:1");
		// 10.00 over three lines of 5.00 (more than one unit's price): the last line takes what
		// rounding left, and the lines add up to the order
		assertEquals(-3.33, number(out, "//OrderLine[@LineID='1']/@OrderAdjustment"));
		assertEquals(-3.33, number(out, "//OrderLine[@LineID='2']/@OrderAdjustment"));
		assertEquals(-3.34, number(out, "//OrderLine[@LineID='3']/@OrderAdjustment"));
		assertEquals(5.0, number(out, "/Order/@OrderTotal"));
		assertEquals(1.66, number(out, "//OrderLine[@LineID='3']/@LineTotal"));
	}

	@Test
	void couponValidity() throws Exception {
		// a coupon rule applies only with its coupon on the order (see orderAdjustmentDistribution)
		assertEquals(54.0, number(price("", "MUG:3"), "/Order/@OrderTotal"));
		Document out = price("NOSUCH", "MUG:3");
		assertEquals(54.0, number(out, "/Order/@OrderTotal"));
		assertEquals(0, count(out, "//OrderAdjustment"));
	}

	@Test
	void manualRuleAdjustment() throws Exception {
		Document out = call(api::getOrderPrice, order("", "PEN:4").replace("Quantity='4'/>", "Quantity='4'><ManualRuleAdjustments>"
				+ "<ManualRuleAdjustment PricingRuleName='CLERK_OFF' Adjustment='-1.50'/></ManualRuleAdjustments></OrderLine>"));
		// the clerk's 1.50 off each of 4 pens, through the manual rule CLERK_OFF
		assertEquals(-6.0, number(out, "//LineAdjustment[@PricingRuleName='CLERK_OFF']/@AdjustmentApplied"));
		assertEquals(14.0, number(out, "/Order/@OrderTotal"));
		assertEquals(20.0, number(price("", "PEN:4"), "/Order/@OrderTotal"), "a manual rule applies only when passed");
	}

	@Test
	void rejectionReasons() throws Exception {
		YPMPricingOrderImpl input = new YPMPricingOrderImpl(ctx);
		input.readXML(YFCDocument.getDocumentFor(doc(order("", "PEN:1", "CUP:1"))).getDocumentElement());
		YPMPriceableOrder priceable = new YPMPriceableOrder(ctx, input);
		priceable.setRejectedRuleProcessing(true);
		new YPMOrderPricerImpl().price(ctx, priceable);
		Map<String, RejectedPricingRule> rejected = new HashMap<String, RejectedPricingRule>();
		for (RejectedPricingRule rule : priceable.getRejectedPricingRules()) {
			rejected.put(rule.getPricingCartRule().getPricing_Rule_Name(), rule);
		}
		assertEquals("YPM_INSUFFICIENT_TRIGGER_QUANTITY", rejected.get("PENS_CUP").getStatusMsgCode());
		List<YPMRejectionReason> reasons = rejected.get("PENS_CUP").getRejectionReasons();
		YPMRejectionReasonImpl reason = (YPMRejectionReasonImpl) reasons.get(0);
		assertEquals("PEN", reason.getValue());
		assertEquals(List.of("2.0"), reason.getRejectionReasonAttributes().get("CriteriaQty"));
		assertEquals("YPM_INSUFFICIENT_ORDER_TOTAL", rejected.get("ORDER_5PCT").getStatusMsgCode());
	}
}
