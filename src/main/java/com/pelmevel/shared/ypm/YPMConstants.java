package com.pelmevel.shared.ypm;

/**
 * Constants of the pricing module.
 */
public final class YPMConstants {

	/**
	 * Private, so this holder of constants is never instantiated.
	 */
	private YPMConstants() {
	}

	/**
	 * The price type of a line's own unit price (a price list line without a price type name). Used
	 * as the price type key wherever adjustments and prices are filed per price type.
	 */
	public static final String YPM_DEFAULT_PRICE = "DEFAULT";

	/** The list price of a price list line whose prices are carried by its item attributes. */
	public static final Double YPM_ZERO_LISTPRICE = Double.valueOf(0.0);

	/*
	 * Codes of YPM_PRICING_RULE_ACTION.QUALIFIER_AMOUNT_TYPE: what a rule action's qualifier amount
	 * is compared with, for the trigger items or the target items of the rule.
	 */
	public static final String YPM_ACTION_QUALIFY_AMOUNT_TYPE_TRIGGER_MINIMUM_UNIT_PRICE = "TRIGGER_MIN_UNIT_PRICE";

	public static final String YPM_ACTION_QUALIFY_AMOUNT_TYPE_TRIGGER_MINIMUM_TOTAL_EXTENDED_PRICE = "TRIGGER_MIN_TOTAL_EXT_PRICE";

	public static final String YPM_ACTION_QUALIFY_AMOUNT_TYPE_TRIGGER_MINIMUM_CUMULATIVE_EXTENDED_PRICE = "TRIGGER_MIN_CUMULATIVE_EXT_PRICE";

	/**
	 * The target codes mirror the three trigger codes above, measured on the rule's target items
	 * instead.
	 */
	public static final String YPM_ACTION_QUALIFY_AMOUNT_TYPE_TARGET_MINIMUM_UNIT_PRICE = "TARGET_MIN_UNIT_PRICE";

	public static final String YPM_ACTION_QUALIFY_AMOUNT_TYPE_TARGET_MINIMUM_TOTAL_EXTENDED_PRICE = "TARGET_MIN_TOTAL_EXT_PRICE";

	public static final String YPM_ACTION_QUALIFY_AMOUNT_TYPE_TARGET_MINIMUM_CUMULATIVE_EXTENDED_PRICE = "TARGET_MIN_CUMULATIVE_EXT_PRICE";
}
