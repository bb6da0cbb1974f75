package com.pelmevel.ypm.business.cartPricer.apps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import com.pelmevel.shared.ypm.pricing.RejectedPricingRule;
import com.pelmevel.shared.ypm.pricing.YPMRejectionReason;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.japi.YFSEnvironment;
import com.pelmevel.ypm.business.cartPricer.apps.rule.YPMRejectionReasonImpl;
import com.pelmevel.ypm.business.price.PricingTestBase;
import com.pelmevel.ypm.business.price.YPMOrderPricerImpl;
import com.pelmevel.ypm.business.price.order.priceable.YPMPriceableOrder;
import com.pelmevel.ypm.business.price.order.pricing.YPMPricingOrderImpl;
import com.pelmevel.ypm.japi.ue.YPMRunCustomPricingRuleUE;

/**
 * The rules the prices rest on: quantity tiers, exclusivity between rules, combination counts,
 * the distribution of an order adjustment over the lines, coupon validity and the reasons a rule
 * is rejected, a coupon rule's redemption limit, a manual rule adjustment, fixed prices and shipping rules. Besides the example of samples/pricing,
 * BOWL costs 10.00, SPOON 2.00, CAP 8.00, JAR 6.00, LID 2.00, NIB 3.00 and INK 2.00 (NIB and INK in category /WRITE);
 * TAG, TAG2 and TAG3 0.00, VASE 6.00, BELL 2.00, CARD 2.00, FRAME 6.00, PLATE 20.00, KNIFE 10.00, FORK 2.00 and HAT 10.00.
 */
class PricingRulesTest extends PricingTestBase {

	/**
	 * Arguments in order: rule name, extra attributes, actions, then the item and target lists
	 * that follow the action list.
	 */
	private static final String RULE = "<PricingRule OrganizationCode='ACME' PricingStatus='ACTIVE' Currency='USD' PricingRuleName='%s' %s>"
			+ "<PricingRuleActionList>%s</PricingRuleActionList>%s</PricingRule>";

	/**
	 * One unit of the item per target.
	 */
	private static final String TARGET = "<PricingRuleTargetItem TargetItemID='%s' TargetUOM='EACH' Quantity='1'/>";

	@BeforeAll
	static void rules() throws Exception {
		call(api::managePricelistLine, "<PricelistLineList OrganizationCode='ACME'>"
				+ "<PricelistLine ItemID='BOWL' UnitOfMeasure='EACH' ListPrice='10' PricingStatus='ACTIVE'><PricelistHeader PricelistName='RETAIL'/></PricelistLine>"
				+ "<PricelistLine ItemID='SPOON' UnitOfMeasure='EACH' ListPrice='2' PricingStatus='ACTIVE'><PricelistHeader PricelistName='RETAIL'/></PricelistLine>"
				+ line("CAP", 8) + line("JAR", 6) + line("LID", 2) + line("NIB", 3) + line("INK", 2)
				+ line("TAG", 0) + line("TAG2", 0) + line("TAG3", 0) + line("VASE", 6) + line("BELL", 2) + line("CARD", 2) + line("FRAME", 6) + line("PLATE", 20) + line("KNIFE", 10) + line("FORK", 2) + line("HAT", 10) + "</PricelistLineList>");
		// Inserted by SQL: only NIB and INK are in /WRITE, the category ANY2_WRITE targets.
		sql("INSERT INTO YFS_CATEGORY_ITEM (CATEGORY_ITEM_KEY, ITEM_ID, UOM, ORGANIZATION_CODE, CATEGORY_DOMAIN, CATEGORY_PATH) VALUES "
				+ "('W1', 'NIB', 'EACH', 'ACME', 'MASTER', '/WRITE'), ('W2', 'INK', 'EACH', 'ACME', 'MASTER', '/WRITE')");
		// Tiers by quantity: 4 bowls are 40.00 less 10%, 36.00; 5 bowls are 50.00 less 20%, 40.00.
		rule("BOWL_TIERS", "", "<PricingRuleAction Quantity='2' AdjustmentType='PERCENTAGE' Adjustment='-10'/>"
				+ "<PricingRuleAction Quantity='5' AdjustmentType='PERCENTAGE' Adjustment='-20'/>", "BOWL");
		// SPOON_1OFF and SPOON_30PCT share exclusivity id SPOONS, so only the larger, 1.00 over
		// 0.60, is kept.
		rule("SPOON_1OFF", "ExclusivityType='RULE_TYPE' ExclusivityId='SPOONS'", "<PricingRuleAction Quantity='1' AdjustmentType='ABSOLUTE' Adjustment='-1'/>", "SPOON");
		rule("SPOON_30PCT", "ExclusivityType='RULE_TYPE' ExclusivityId='SPOONS'", "<PricingRuleAction Quantity='1' AdjustmentType='PERCENTAGE' Adjustment='-30'/>", "SPOON");
		rule("SPOON_DIME", "", "<PricingRuleAction Quantity='1' AdjustmentType='ABSOLUTE' Adjustment='-0.10'/>", "SPOON");
		// GLOBAL: at -4.00 it outweighs CAP_3OFF and CAP_DIME together (-3.10) and excludes both.
		rule("CAP_HALF", "ExclusivityType='GLOBAL'", "<PricingRuleAction Quantity='1' AdjustmentType='PERCENTAGE' Adjustment='-50'/>", "CAP");
		rule("CAP_3OFF", "ExclusivityType='RULE_TYPE' ExclusivityId='CAPS'", "<PricingRuleAction Quantity='1' AdjustmentType='ABSOLUTE' Adjustment='-3'/>", "CAP");
		rule("CAP_DIME", "", "<PricingRuleAction Quantity='1' AdjustmentType='ABSOLUTE' Adjustment='-0.10'/>", "CAP");
		// One jar and one lid for 7.00 instead of 8.00; the 1.00 off is spread by price, 6/8 to
		// the jar.
		rule("JAR_LID_7", "RuleType='COMBINATION' ItemOperatorCode='ALL_ITEMS'", "<PricingRuleAction Quantity='1' AdjustmentType='FIXED_LINE_PRICE' Adjustment='7'/>",
				"<PricingRuleItemList><PricingRuleItem ItemID='JAR' UnitOfMeasure='EACH' Quantity='1'/><PricingRuleItem ItemID='LID' UnitOfMeasure='EACH' Quantity='1'/>"
						+ "</PricingRuleItemList><PricingRuleTargetItemList>" + String.format(TARGET, "JAR") + String.format(TARGET, "LID") + "</PricingRuleTargetItemList>");
		// Any two /WRITE units for 4.00, whatever their items; a nib and an ink (5.00) become
		// 4.00.
		rule("ANY2_WRITE", "EnableMixNMatchItems='Y'", "<PricingRuleAction Quantity='2' AdjustmentType='FIXED_LINE_PRICE' Adjustment='4'/>",
				"<PricingRuleTargetCategoryList><PricingRuleTargetCategory CategoryDomain='MASTER' CategoryPath='/WRITE' Quantity='1'/></PricingRuleTargetCategoryList>");
		// A per-unit shipping fee of 3.00 for each jar.
		rule("JAR_SHIP_3", "RuleCategory='SHIPPING'", "<PricingRuleAction Quantity='1' AdjustmentType='FLAT_FEE' Adjustment='3'/>", "JAR");
		// An order-level rule: from an order of 30.00 shipping is 5.00. The empty item argument
		// leaves it without items.
		rule("SHIP_5_FROM_30", "RuleCategory='SHIPPING' RuleType='ORDER_TOTAL' IsItemRule='N'",
				"<PricingRuleAction Quantity='30' AdjustmentType='FLAT_FEE' Adjustment='5'/>", "");
		// Two zero-priced tags for 1.00: with no prices to weight by, the line split is even.
		rule("TAGS_2_FOR_1", "RuleType='COMBINATION' ItemOperatorCode='ALL_ITEMS'", "<PricingRuleAction Quantity='1' AdjustmentType='FIXED_LINE_PRICE' Adjustment='1'/>",
				"<PricingRuleItemList><PricingRuleItem ItemID='TAG' UnitOfMeasure='EACH' Quantity='2'/></PricingRuleItemList><PricingRuleTargetItemList>"
						+ String.format(TARGET, "TAG") + "</PricingRuleTargetItemList>");
		// Spreads 1.00 off across items priced 0.00: nothing can be taken and no division by zero
		// may show.
		rule("TAGS_ACROSS", "RuleType='COMBINATION' ItemOperatorCode='ALL_ITEMS' DistributeAdjustmentAcrossCombo='Y'", "<PricingRuleAction Quantity='1' AdjustmentType='ABSOLUTE' Adjustment='-1'/>",
				"<PricingRuleItemList><PricingRuleItem ItemID='TAG2' UnitOfMeasure='EACH' Quantity='1'/><PricingRuleItem ItemID='TAG3' UnitOfMeasure='EACH' Quantity='1'/></PricingRuleItemList>"
						+ "<PricingRuleTargetItemList>" + String.format(TARGET, "TAG2") + String.format(TARGET, "TAG3") + "</PricingRuleTargetItemList>");
		// Priority 1 in VASES: takes 0.50 off one vase, and that unit is no longer free for
		// VASE_TWO_10.
		rule("VASE_ONE", "ExclusivityType='RULE_TYPE_ITEM_INST' ExclusivityId='VASES' PricingRulePriority='1'", "<PricingRuleAction Quantity='1' AdjustmentType='ABSOLUTE_TOTAL' Adjustment='-0.5'/>", "VASE");
		// Needs two untaken vases: 2 vases are 5.50 + 6.00 = 11.50, 5 vases are 5.50 + 2 × 10.00 =
		// 25.50.
		rule("VASE_TWO_10", "ExclusivityType='RULE_TYPE_ITEM_INST' ExclusivityId='VASES' PricingRulePriority='2'", "<PricingRuleAction Quantity='2' AdjustmentType='FIXED_LINE_PRICE' Adjustment='10'/>", "VASE");
		// Priority 1 in BELLS takes the only bell, so BELL_ONE finds no unit left.
		rule("BELL_1OFF", "ExclusivityType='RULE_TYPE_ITEM_INST' ExclusivityId='BELLS' PricingRulePriority='1'", "<PricingRuleAction Quantity='1' AdjustmentType='ABSOLUTE' Adjustment='-1'/>", "BELL");
		rule("BELL_ONE", "ExclusivityType='RULE_TYPE_ITEM_INST' ExclusivityId='BELLS' PricingRulePriority='2'", "<PricingRuleAction Quantity='1' AdjustmentType='ABSOLUTE_TOTAL' Adjustment='-0.5'/>", "BELL");
		// Needs 100.00 of target extended price; the test orders stay at 14.00 and 24.00.
		rule("CARD_FRAME_100", "RuleType='COMBINATION' EnableMixNMatchItems='Y' ItemOperatorCode='ANY_ITEMS'",
				"<PricingRuleAction Quantity='2' AdjustmentType='PERCENTAGE' Adjustment='-10' QualifierAmountType='TARGET_MIN_TOTAL_EXT_PRICE' QualifierAmount='100'"
						+ " TargetItemDeterminationRule='SAME_LOW_PRICE_ITEM'/>",
				"<PricingRuleItemList><PricingRuleItem ItemID='CARD' UnitOfMeasure='EACH' Quantity='2'/><PricingRuleItem ItemID='FRAME' UnitOfMeasure='EACH' Quantity='2'/>"
						+ "</PricingRuleItemList><PricingRuleTargetItemList>" + String.format(TARGET, "CARD") + String.format(TARGET, "FRAME") + "</PricingRuleTargetItemList>");
		// 30.00 off a 20.00 plate is capped at 20.00 a plate.
		rule("PLATE_30OFF", "", "<PricingRuleAction Quantity='1' AdjustmentType='ABSOLUTE' Adjustment='-30'/>", "PLATE");
		// Two tiers: any quantity with every trigger unit at 1.00 or more gives 1.00 off; the
		// second needs 5.00, which the 2.00 fork fails.
		rule("KF_TOTAL", "RuleType='ORDER_TOTAL' IsItemRule='N' ItemOperatorCode='ALL_ITEMS'",
				"<PricingRuleAction Quantity='0' AdjustmentType='ABSOLUTE' Adjustment='-1' QualifierAmountType='TRIGGER_MIN_UNIT_PRICE' QualifierAmount='1'/>"
						+ "<PricingRuleAction Quantity='5' AdjustmentType='ABSOLUTE' Adjustment='-3' QualifierAmountType='TRIGGER_MIN_UNIT_PRICE' QualifierAmount='5'/>",
				"<PricingRuleItemList><PricingRuleItem ItemID='KNIFE' UnitOfMeasure='EACH' Quantity='1'/><PricingRuleItem ItemID='FORK' UnitOfMeasure='EACH' Quantity='1'/></PricingRuleItemList>");
		// Two hats with 1.00 off each give 18.00 from item pricing as well.
		rule("HAT_1OFF", "IgnoreRuleOnManualAdjustment='Y'", "<PricingRuleAction Quantity='1' AdjustmentType='ABSOLUTE' Adjustment='-1'/>", "HAT");
		// Names the custom rule exit class; cleared in customRuleExit so later test classes do not
		// get NoSummaryUE.
		System.setProperty("ypm.ue.runCustomPricingRule.class", NoSummaryUE.class.getName());
		// Bound to coupon CUSTOM, so it applies only to orders that pass that coupon.
		rule("CUSTOM_MUG", "RuleType='ORDER_TOTAL' IsItemRule='N' IsCustomRule='Y' DistributeAdjustment='Y'", "<PricingRuleAction Quantity='0' AdjustmentType='ABSOLUTE' Adjustment='-1'/>",
				"<PricingRuleItemList><PricingRuleItem ItemID='MUG' UnitOfMeasure='EACH' Quantity='1'/></PricingRuleItemList><Coupon CouponID='CUSTOM'/>");
		// The manual rule CLERK_OFF applies only when an order line names it.
		sample(api::managePricingRule, "rule-manual.xml");
		sample(api::managePricingRuleAssignment, "assign-CLERK_OFF.xml");
	}

	@AfterAll
	static void customRuleExit() {
		System.clearProperty("ypm.ue.runCustomPricingRule.class");
	}

	/** A custom pricing rule exit that gives the order back with no adjustment summary. */
	public static class NoSummaryUE implements YPMRunCustomPricingRuleUE {
		@Override
		public Document runCustomPricingRule(YFSEnvironment env, Document inDoc) {
			Document out = YFCDocument.createDocument("Order").getDocument();
			// Copies the Order element under the input root into a new document with a deep
			// import, since a node cannot move between documents; no adjustment summary is added.
			out.replaceChild(out.importNode(inDoc.getDocumentElement().getElementsByTagName("Order").item(0), true), out.getDocumentElement());
			return out;
		}
	}

	private static String line(String item, int price) {
		return "<PricelistLine ItemID='" + item + "' UnitOfMeasure='EACH' ListPrice='" + price + "' PricingStatus='ACTIVE'>"
				+ "<PricelistHeader PricelistName='RETAIL'/></PricelistLine>";
	}

	/**
	 * A rule with the given actions and items (an item ID alone: that target item), by default a
	 * PRICING ITEM_QUANTITY item rule.
	 */
	private static void rule(String name, String attributes, String actions, String items) throws Exception {
		// A default is added only when its attribute name is absent: "RuleCategory='SHIPPING'"
		// keeps SHIPPING and gets RuleType and IsItemRule.
		for (String d : new String[] { "RuleCategory='PRICING'", "RuleType='ITEM_QUANTITY'", "IsItemRule='Y'" }) {
			attributes += attributes.contains(d.substring(0, d.indexOf('='))) ? "" : " " + d;
		}
		// A bare word is one target item; an empty string does not match and adds no item list.
		if (items.matches("\\w+")) {
			items = "<PricingRuleTargetItemList>" + String.format(TARGET, items) + "</PricingRuleTargetItemList>";
		}
		call(api::managePricingRule, String.format(RULE, name, attributes, actions, items));
		// Every rule is assigned to enterprise ACME, so every order here sees all of them.
		call(api::managePricingRuleAssignment, "<PricingRuleAssignment EnterpriseCode='ACME'><PricingRule PricingRuleName='" + name
				+ "' OrganizationCode='ACME'/></PricingRuleAssignment>");
	}

	/** An order of C1 on the example's pricing date with the given lines (item:quantity) and coupons. */
	private static String order(String coupons, String... lines) {
		StringBuilder sb = new StringBuilder("<Order EnterpriseCode='ACME' CustomerID='C1' Currency='USD' PricingDate='2026-06-15'><Coupons>");
		// An empty string would split into one empty ID, so no coupons means no Coupon elements.
		for (String coupon : coupons.isEmpty() ? new String[0] : coupons.split(",")) {
			sb.append("<Coupon CouponID='").append(coupon).append("'/>");
		}
		sb.append("</Coupons><OrderLines>");
		for (int i = 0; i < lines.length; i++) {
			String[] line = lines[i].split(":");
			// LineID is the 1-based position, which the assertions use to pick a line.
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
		// 4 × 10.00 less 10% is 36.00; 5 × 10.00 less 20% is 40.00.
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
		// Two spoons × (1.00 + 0.10) = -2.20.
		assertEquals(-2.2, number(out, "//OrderLine/@LineAdjustment"));
		// the GLOBAL CAP_HALF (-4.00) excludes CAP_3OFF and CAP_DIME (-3.10 together)
		out = price("", "CAP:1");
		assertEquals(-4.0, number(out, "//OrderLine/@LineAdjustment"));
		assertEquals(0, count(out, "//LineAdjustment[@PricingRuleName!='CAP_HALF']"));
	}

	@Test
	void fixedPrices() throws Exception {
		// a bundle: a jar and a lid for 7.00 (8.00), the second jar at its price; the 1.00 off
		// spread by weight, 6/8 on the jars
		Document out = price("", "JAR:2", "LID:1");
		// 7.00 for the jar and lid plus 6.00 for the second jar.
		assertEquals(13.0, number(out, "/Order/@OrderTotal"));
		// The jar's share of the 1.00 off: 6/8 = 0.75.
		assertEquals(-0.75, number(out, "//OrderLine[@ItemID='JAR']/@LineAdjustment"));
		// a mix and match on a category: any 2 of /WRITE for 4.00, the highest priced first (a nib
		// and an ink, 5.00), the second ink at its price
		out = price("", "NIB:1", "INK:2");
		// 4.00 for the nib and an ink plus 2.00 for the second ink.
		assertEquals(6.0, number(out, "/Order/@OrderTotal"));
		// The nib's share of the 1.00 off: 3/5 = 0.60.
		assertEquals(-0.6, number(out, "//OrderLine[@ItemID='NIB']/@LineAdjustment"));
	}

	@Test
	void aFlatDiscountIsCappedAtTheUnitPrice() throws Exception {
		// 30.00 off each 20.00 plate takes 20.00 a plate
		Document out = price("", "PLATE:3");
		// Three plates × 20.00; the rest of the 30.00 is not applied.
		assertEquals(-60.0, number(out, "//LineAdjustment[@PricingRuleName='PLATE_30OFF']/@AdjustmentApplied"));
		assertEquals(-20.0, number(out, "//LineAdjustment[@PricingRuleName='PLATE_30OFF']/@AdjustmentPerUnit"));
	}

	@Test
	void aLowerTierIsTakenAfterOneThatFormsNoCombination() throws Exception {
		// the cheapest trigger (the fork, 2.00) fails the 5.00 tier, the 1.00 tier still applies
		assertEquals(11.0, number(price("", "KNIFE:1", "FORK:1"), "/Order/@OrderTotal"));
	}

	@Test
	void aCustomOrderRuleWhoseExitGivesNoSummary() throws Exception {
		// the coupon rule CUSTOM_MUG distributes its adjustment, but its exit applies none: the mug keeps MUG_2OFF only
		assertEquals(18.0, number(price("CUSTOM", "MUG:1"), "/Order/@OrderTotal"));
	}

	@Test
	void itemPricingOfARuleThatIgnoresManualAdjustments() throws Exception {
		String in = "<ItemPrice EnterpriseCode='ACME' OrganizationCode='ACME' SellerOrganizationCode='ACME' CustomerID='C1' Currency='USD'"
				+ " PricingDate='2026-06-15'><LineItems><LineItem LineID='1' ItemID='HAT' UnitOfMeasure='EACH' Quantity='2'/></LineItems></ItemPrice>";
		// 2 × (10.00 - 1.00); getLowestItemPrice must give the same.
		assertEquals(18.0, number(call(api::getItemPrice, in), "//LineItem/@LinePrice"));
		assertEquals(18.0, number(call(api::getLowestItemPrice, in), "//LineItem/@LinePrice"));
	}

	@Test
	void fixedPriceOverZeroPricedLines() throws Exception {
		// two tags at 0.00 on two lines for 1.00: the 1.00 is spread evenly over the lines, no NaN
		Document out = price("", "TAG:1", "TAG:1");
		assertEquals(1.0, number(out, "/Order/@OrderTotal"));
		assertEquals(0.5, number(out, "//OrderLine[@LineID='1']/@LineTotal"));
		assertEquals(0.5, number(out, "//OrderLine[@LineID='2']/@LineTotal"));
	}

	@Test
	void distributeAcrossZeroPricedItems() throws Exception {
		// 1.00 off spread across two zero-priced items: nothing to take off, and no NaN
		Document out = price("", "TAG2:1", "TAG3:1");
		assertEquals(0.0, number(out, "/Order/@OrderTotal"));
	}

	@Test
	void fixedPriceWithUnitsTakenByAnItemInstanceRule() throws Exception {
		// VASE_ONE takes one of the two vases, so VASE_TWO_10 (2 for 10.00) has one left: no bundle
		Document out = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> price("", "VASE:2"));
		// One vase at 5.50 plus one at 6.00.
		assertEquals(11.5, number(out, "/Order/@OrderTotal"));
		assertEquals(0, count(out, "//LineAdjustment[@PricingRuleName='VASE_TWO_10']"));
		assertEquals(25.5, number(price("", "VASE:5"), "/Order/@OrderTotal"));
	}

	@Test
	void singleUnitActionWithNoUnitLeft() throws Exception {
		// BELL_1OFF takes every bell of BELLS, BELL_ONE finds none left and applies nothing
		Document out = price("", "BELL:1");
		assertEquals(1.0, number(out, "/Order/@OrderTotal"));
		assertEquals(0, count(out, "//LineAdjustment[@PricingRuleName='BELL_ONE']"));
	}

	@Test
	void mixAndMatchTierNeedsItsQualifierAmount() throws Exception {
		// 2 x CARD_FRAME_100 items but only 14.00 / 24.00 of targets, below the 100.00 qualifier
		assertEquals(14.0, number(price("", "CARD:1", "FRAME:2"), "/Order/@OrderTotal"));
		assertEquals(24.0, number(price("", "CARD:3", "FRAME:3"), "/Order/@OrderTotal"));
	}

	@Test
	void shippingRules() throws Exception {
		// a jar ships for 3.00 each: 6.00 of the line's 10.00
		Document out = call(api::getOrderPrice, order("", "JAR:2").replace("Quantity='2'/>", "Quantity='2'><Shipping ShippingCharge='10'/></OrderLine>"));
		assertEquals(-4.0, number(out, "//OrderLine/@ShippingAdjustment"));
		// 12.00 for the jars plus 6.00 shipping.
		assertEquals(18.0, number(out, "/Order/@OrderTotal"));
		// an order from 30 (2 mugs, 36.00 after MUG_2OFF) ships for 5.00
		out = call(api::getOrderPrice, order("", "MUG:2").replace("<Coupons>", "<Shipping ShippingCharge='12'/><Coupons>"));
		assertEquals(5.0, number(out, "/Order/@AdjustedShippingTotal"));
		// 36.00 for the mugs plus 5.00 shipping.
		assertEquals(41.0, number(out, "/Order/@OrderTotal"));
	}

	@Test
	void combinationCount() throws Exception {
		// 5 pens make 2 combinations of 2: 2 of the 3 cups are free
		assertEquals(4.0, number(price("", "PEN:5", "CUP:3"), "//OrderLine[@ItemID='CUP']/@LinePrice"));
		assertEquals(8.0, number(price("", "PEN:1", "CUP:2"), "//OrderLine[@ItemID='CUP']/@LinePrice"));
	}

	@Test
	void orderAdjustmentDistribution() throws Exception {
		// Three separate lines of one pen each, so the 10.00 is split by line.
		Document out = price("SAVE10", "PEN:1", "PEN:1", "PEN:1");
		// 10.00 over three lines of 5.00 (more than one unit's price, which SAVE10 allows): the last line takes what
		// rounding left, and the lines add up to the order
		assertEquals(-3.33, number(out, "//OrderLine[@LineID='1']/@OrderAdjustment"));
		assertEquals(-3.33, number(out, "//OrderLine[@LineID='2']/@OrderAdjustment"));
		// 10.00 - 3.33 - 3.33 = 3.34, so the lines add up to the order adjustment.
		assertEquals(-3.34, number(out, "//OrderLine[@LineID='3']/@OrderAdjustment"));
		assertEquals(5.0, number(out, "/Order/@OrderTotal"));
		// 5.00 - 3.34 = 1.66; the order is 15.00 - 10.00 = 5.00.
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
	void aConfirmedUsageCountsAgainstTheCouponRulesLimit() throws Exception {
		// WELCOME_ONCE (coupon WELCOME) may be used once; its usage is confirmed by coupon, then by rule key
		String key = value(sample(api::managePricingRule, "rule-coupon-once.xml"), "/PricingRule/@PricingRuleKey");
		sample(api::managePricingRuleAssignment, "assign-WELCOME_ONCE.xml");
		// No usage confirmed yet, so the rule applies.
		assertEquals(5.0, number(sample(api::getOrderPrice, "order-welcome-1.xml"), "/Order/@OrderTotal"));
		for (String usage : new String[] { "CouponID='WELCOME'", "PricingRuleKey='" + key + "'" }) {
			// Cleared before each pass, so the limit is reached by this pass's confirmation alone.
			sql("DELETE FROM YPM_PROMOTION_USAGE");
			call(api::confirmPromotionUsage, "<CouponUsageAudit OrganizationCode='ACME' " + usage + " OrderReference='ORDER-W1'/>");
			Document out = sample(api::getOrderPrice, "order-welcome-2.xml");
			assertEquals(10.0, number(out, "/Order/@OrderTotal"), usage);
			assertEquals("YPM_OVERALL_REDEMPTION_LIMIT_REACHED", value(out, "//Coupon/@CouponStatusMsgCode"), usage);
		}
		YFCException unknown = assertThrows(YFCException.class,
				() -> call(api::confirmPromotionUsage, "<CouponUsageAudit OrganizationCode='ACME' CouponID='NOSUCH' OrderReference='ORDER-W1'/>"));
		// An unknown coupon is an error, not ignored.
		assertEquals("YFC0002", unknown.getLastErrorCode());
		// Discards what this test left uncommitted.
		ctx.rollback();
	}

	@Test
	void manualRuleAdjustment() throws Exception {
		Document out = call(api::getOrderPrice, order("", "PEN:4").replace("Quantity='4'/>", "Quantity='4'><ManualRuleAdjustments>"
				+ "<ManualRuleAdjustment PricingRuleName='CLERK_OFF' Adjustment='-1.50'/></ManualRuleAdjustments></OrderLine>"));
		// the clerk's 1.50 off each of 4 pens, through the manual rule CLERK_OFF
		assertEquals(-6.0, number(out, "//LineAdjustment[@PricingRuleName='CLERK_OFF']/@AdjustmentApplied"));
		// 4 × 5.00 less 6.00.
		assertEquals(14.0, number(out, "/Order/@OrderTotal"));
		assertEquals(20.0, number(price("", "PEN:4"), "/Order/@OrderTotal"), "a manual rule applies only when passed");
	}

	@Test
	void rejectionReasons() throws Exception {
		YPMPricingOrderImpl input = new YPMPricingOrderImpl(ctx);
		input.readXML(YFCDocument.getDocumentFor(doc(order("", "PEN:1", "CUP:1"))).getDocumentElement());
		YPMPriceableOrder priceable = new YPMPriceableOrder(ctx, input);
		// On, so the pricer records the rules it rejects with their reasons; the pricer is called
		// directly, not through the API.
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
		// The PEN criteria quantity needed; the order has one pen.
		assertEquals(List.of("2.0"), reason.getRejectionReasonAttributes().get("CriteriaQty"));
		assertEquals("YPM_INSUFFICIENT_ORDER_TOTAL", rejected.get("ORDER_5PCT").getStatusMsgCode());
	}
}
