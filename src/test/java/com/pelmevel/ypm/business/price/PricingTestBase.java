package com.pelmevel.ypm.business.price;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.pelmevel.yfs.japi.YFSEnvironment;
import com.pelmevel.ypm.YPMTestSupport;

/**
 * The pricing example of samples/pricing set up through the APIs: price list RETAIL (TEA 10.00,
 * 8.00 from 10 units; MUG 20.00; PEN 5.00; CUP 4.00; GIFT 3.00) assigned to customer C1, and the
 * rules TEA_10PCT, MUG_2OFF, ORDER_5PCT, PENS_CUP, GIFT_OVER_50, SHIP_HALF and SAVE10 (coupon)
 * assigned to enterprise ACME. The enterprise rules the example runs with are set as system
 * properties for the test class.
 */
public abstract class PricingTestBase extends YPMTestSupport {

	/**
	 * Each entry is name=value, split at the first '=', so a name cannot contain '='.
	 */
	private static final String[] RULE_VALUES = { "PricingEnterprise.YPM_PRICING_STRATEGY_BASED_ON_ASSIGNMENT=01",
			"PricingEnterprise.YPM_IS_TOTAL_RULE_INCL_ITEM_WITH_DISCOUNTS=Y", "Pricing.PRICING_ENABLE_FREE_GIFT=Y",
			"Pricing.RUN_RULES_IN_CATALOG_PRICING=Y" };

	protected interface Api {
		Document call(YFSEnvironment env, Document in) throws Exception;
	}

	@BeforeAll
	static void pricingExample() throws Exception {
		// Set before the data and rules are loaded, and kept for the whole test class.
		for (String value : RULE_VALUES) {
			System.setProperty(value.substring(0, value.indexOf('=')), value.substring(value.indexOf('=') + 1));
		}
		// The paths are relative, so the tests must run from the project directory.
		sql(new String(Files.readAllBytes(Paths.get("samples/master-data.sql")), "UTF-8"));
		sql(new String(Files.readAllBytes(Paths.get("samples/pricing/master-data.sql")), "UTF-8"));
		sample(api::managePricelistHeader, "managePricelistHeader.xml");
		sample(api::managePricelistLine, "managePricelistLine.xml");
		sample(api::managePricelistAssignment, "managePricelistAssignment.xml");
		String[][] rules = { { "tea-percent", "TEA_10PCT" }, { "mug-flat", "MUG_2OFF" }, { "order-percent", "ORDER_5PCT" },
				{ "pen-cup-combo", "PENS_CUP" }, { "free-gift", "GIFT_OVER_50" }, { "shipping", "SHIP_HALF" }, { "coupon", "SAVE10" } };
		for (String[] rule : rules) {
			sample(api::managePricingRule, "rule-" + rule[0] + ".xml");
			// The assignment file of each rule is loaded after the rule it assigns.
			sample(api::managePricingRuleAssignment, "assign-" + rule[1] + ".xml");
		}
	}

	@AfterAll
	static void ruleValues() {
		// Clears only the names set above, so later test classes run without them.
		for (String value : RULE_VALUES) {
			System.clearProperty(value.substring(0, value.indexOf('=')));
		}
	}

	/** Calls the API on a file of samples/pricing and commits, as the server does. */
	protected static Document sample(Api api, String file) throws Exception {
		// Commits after the call. When the call throws, nothing is committed and the caller rolls
		// back.
		Document out = api.call(ctx, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(Paths.get("samples/pricing", file).toFile()));
		ctx.commit();
		return out;
	}

	protected static Document call(Api api, String xml) throws Exception {
		Document out = api.call(ctx, doc(xml));
		ctx.commit();
		return out;
	}

	protected static String value(Document doc, String xpath) throws Exception {
		// Returns "" when the path matches nothing.
		return XPathFactory.newInstance().newXPath().evaluate(xpath, doc);
	}

	protected static double number(Document doc, String xpath) throws Exception {
		// A missing attribute gives "", which throws NumberFormatException rather than reading as
		// 0.
		return Double.parseDouble(value(doc, xpath));
	}

	protected static int count(Document doc, String xpath) throws Exception {
		return ((NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.NODESET)).getLength();
	}
}
