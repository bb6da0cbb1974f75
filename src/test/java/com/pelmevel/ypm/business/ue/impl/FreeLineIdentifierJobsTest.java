/*
 * These tests check how identifyExistingFreeLines fills in LineIDs. Each test stores a map under
 * the transaction object getOrderPriceInput, either through Start.orderPriceInput or by hand with
 * record. It then passes an order whose OrderLine elements may lack a LineID and reads back each
 * line's LineID in document order. The shared context is rolled back after every test.
 */
package com.pelmevel.ypm.business.ue.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.pelmevel.server.Start;
import com.pelmevel.ypm.YPMTestSupport;

/**
 * The order-price exit that gives the free lines of a priced order back the LineIDs the order flow recorded
 * under the transaction object getOrderPriceInput (ItemID|UnitOfMeasure|Quantity|IsPriceLocked to LineIDs), as the
 * start records them (com.pelmevel.server.Start.orderPriceInput) or by hand.
 */
class FreeLineIdentifierJobsTest extends YPMTestSupport {

	private final YPMGetOrderPriceUEWCFreeLineIdentifier exit = new YPMGetOrderPriceUEWCFreeLineIdentifier();

	@AfterEach
	void endTransaction() {
		ctx.rollback();
	}

	@Test
	void freeLinesGetTheLineIDsTheStartRecorded() throws Exception {
		// the start records the order's lines as the server's order flow does; a line may carry no IsPriceLocked
		ctx.setTxnObject("getOrderPriceInput", Start.orderPriceInput(order(line("1", "TEA", "2", "N"), line("2", "CUP", "1", "N"),
				line("3", "CUP", "1", "N"), line("4", "SCARF", "1", null), line("5", "SCARF", "1", null))));

		// The start keys quantities as doubles, so "1" and "1.0" both fall under CUP|EACH|1.0|N,
		// which holds 2 and 3. Lines without IsPriceLocked fall under the key ending in "null". So
		// the expected IDs are 1 to 5.
		Document out = exit.identifyExistingFreeLines(ctx, order(line("1", "TEA", "2", "N"), line("", "CUP", "1.0", "N"),
				line("", "CUP", "1", "N"), line("", "SCARF", "1", null), line("", "SCARF", "1.0", null)));

		assertEquals(List.of("1", "2", "3", "4", "5"), lineIds(out));
	}

	@Test
	void withoutTheOrderPriceInputTheLinesAreLeftAsTheyAre() throws Exception {
		Document out = exit.identifyExistingFreeLines(ctx, order(line("1", "TEA", "2", "N"), line("", "CUP", "1", "N")));

		// With no map stored, the blank line keeps no LineID. A missing attribute reads as "".
		assertEquals(List.of("1", ""), lineIds(out));
	}

	@Test
	void onlyAnUnusedLineIDOfTheSameItemQuantityAndPriceLockIsGiven() throws Exception {
		record("CUP|EACH|1.0|N", "2", "3");
		record("CUP|EACH|1.0|Y", "4");

		Document out = exit.identifyExistingFreeLines(ctx, order(line("2", "CUP", "1", "N"), line("9", "CUP", "1", "N"),
				line("", "CUP", "1", "N"), line("", "CUP", "1", "N"), line("", "CUP", "3", "Y")));

		assertEquals(List.of("2", "9", "3", "", ""), lineIds(out));
	}

	/**
	 * Keys must be written as the start builds them, with the quantity as a double such as 1.0.
	 * Calls within one test add to the same map.
	 */
	private static void record(String key, String... lineIds) {
		@SuppressWarnings("unchecked")
		HashMap<String, ArrayList<String>> map = (HashMap<String, ArrayList<String>>) ctx.getTxnObject("getOrderPriceInput");
		if (map == null) {
			map = new HashMap<>();
			ctx.setTxnObject("getOrderPriceInput", map);
		}
		map.put(key, new ArrayList<>(List.of(lineIds)));
	}

	/**
	 * An empty lineId leaves out LineID and a null priceLocked leaves out IsPriceLocked. The
	 * closing quote of Quantity is written after the optional IsPriceLocked.
	 */
	private static String line(String lineId, String item, String quantity, String priceLocked) {
		return "<OrderLine " + (lineId.isEmpty() ? "" : "LineID=\"" + lineId + "\" ") + "ItemID=\"" + item
				+ "\" UnitOfMeasure=\"EACH\" Quantity=\"" + quantity + (priceLocked == null ? "" : "\" IsPriceLocked=\"" + priceLocked) + "\"/>";
	}

	private static Document order(String... lines) throws Exception {
		return doc("<Order OrganizationCode=\"ACME\"><OrderLines>" + String.join("", lines) + "</OrderLines></Order>");
	}

	private static List<String> lineIds(Document out) {
		List<String> ids = new ArrayList<>();
		NodeList lines = out.getElementsByTagName("OrderLine");
		for (int i = 0; i < lines.getLength(); i++) {
			ids.add(((Element) lines.item(i)).getAttribute("LineID"));
		}
		return ids;
	}
}
