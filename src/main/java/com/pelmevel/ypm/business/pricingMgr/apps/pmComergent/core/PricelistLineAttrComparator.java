/*
 * Decides whether two pricelist line attribute records share a matching attribute, checking in a
 * fixed order: five min/max intervals, then five decimal values, then five string values. Each
 * check is skipped unless the value is set on both records, so a value held by only one side never
 * counts against a match. The first check that matches returns 0 at once, and later attributes are
 * not examined. The method returns only 0 or -1, never a positive value.
 */
package com.pelmevel.ypm.business.pricingMgr.apps.pmComergent.core;

import com.pelmevel.shared.dbi.YPM_Pricelist_Line_Attr;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;

import java.util.Comparator;

/**
 * Treats two line attributes as equal (0) as soon as any one of their set attributes matches,
 * otherwise returns -1.
 */
class PricelistLineAttrComparator implements Comparator<YPM_Pricelist_Line_Attr> {

	/**
	 * Every check is symmetric in its two arguments, so swapping them never changes the result.
	 * Example: intervals 10–20 against 10–25 both have min and max set, but the maxima differ, so
	 * that check fails; if both records also hold String_Attr1 "A", the method returns 0 at the
	 * string check.
	 */
	public int compare(YPM_Pricelist_Line_Attr attr1, YPM_Pricelist_Line_Attr attr2) {

		/* check for interval match on attr1 */
		if (!YFCCommon.isVoid(attr1.getMin_Attr1()) && !YFCCommon.isVoid(attr2.getMin_Attr1())) {
				// An interval is compared only when all four bounds are set, so a record with a
				// min but no max never matches on this interval, even when the mins are equal.
				if(!YFCCommon.isVoid(attr1.getMax_Attr1()) &&
						!YFCCommon.isVoid(attr2.getMax_Attr1())){
					 // Both bounds must agree; equal mins with different maxes fall through to the
					 // next interval.
					 if (YFCDoubleUtils.equalDoubles(attr1.getMin_Attr1(), attr2.getMin_Attr1())
							 && YFCDoubleUtils.equalDoubles(attr1.getMax_Attr1(), attr2.getMax_Attr1()))
					 {
						 return 0;
					 }
				}
		}

				/* check for interval match on attr2 */
				if (!YFCCommon.isVoid(attr1.getMin_Attr2()) && !YFCCommon.isVoid(attr2.getMin_Attr2()))
				{
					if(!YFCCommon.isVoid(attr1.getMax_Attr2()) &&
							!YFCCommon.isVoid(attr2.getMax_Attr2()))
					{
							if	(YFCDoubleUtils.equalDoubles(attr1.getMin_Attr2(), attr2.getMin_Attr2())
								&& YFCDoubleUtils.equalDoubles(attr1.getMax_Attr2(), attr2.getMax_Attr2()))
							{
								return 0;
							}
					}
				}


				/* check for interval match on attr3 */
				if (!YFCCommon.isVoid(attr1.getMin_Attr3()) && !YFCCommon.isVoid(attr2.getMin_Attr3()))
				{
					if(!YFCCommon.isVoid(attr1.getMax_Attr3()) &&
							!YFCCommon.isVoid(attr2.getMax_Attr3())){
						if	(YFCDoubleUtils.equalDoubles(attr1.getMin_Attr3(), attr2.getMin_Attr3())
							&& YFCDoubleUtils.equalDoubles(attr1.getMax_Attr3(), attr2.getMax_Attr3()))
						{
							return 0;
						}
				   }
				}

				/* check for interval match on attr4 */
				if (!YFCCommon.isVoid(attr1.getMin_Attr4()) && !YFCCommon.isVoid(attr2.getMin_Attr4()))
				{
					if(!YFCCommon.isVoid(attr1.getMax_Attr4()) &&
							!YFCCommon.isVoid(attr2.getMax_Attr4())){
						if	(YFCDoubleUtils.equalDoubles(attr1.getMin_Attr4(), attr2.getMin_Attr4())
							&& YFCDoubleUtils.equalDoubles(attr1.getMax_Attr4(), attr2.getMax_Attr4()))
						{
							return 0;
						}
					}
				}

				/* check for interval match on attr5 */
				if (!YFCCommon.isVoid(attr1.getMin_Attr5()) && !YFCCommon.isVoid(attr2.getMin_Attr5()))
				{
					if(!YFCCommon.isVoid(attr1.getMax_Attr5()) &&
							!YFCCommon.isVoid(attr2.getMax_Attr5())){
							if	(YFCDoubleUtils.equalDoubles(attr1.getMin_Attr5(), attr2.getMin_Attr5())
								&& YFCDoubleUtils.equalDoubles(attr1.getMax_Attr5(), attr2.getMax_Attr5()))
							{
								return 0;
							}
					}
				}


		  /* check for decimal attribute specific match */
		if (!YFCCommon.isVoid(attr1.getDecimal_Attr1()) && !YFCCommon.isVoid(attr2.getDecimal_Attr1()))
		{
			// Decimal attributes are single values, not ranges; a match on any one of them is
			// enough, even when every interval above failed.
			if	(YFCDoubleUtils.equalDoubles(attr1.getDecimal_Attr1(), attr2.getDecimal_Attr1())) return 0;
		}

		if (!YFCCommon.isVoid(attr1.getDecimal_Attr2()) && !YFCCommon.isVoid(attr2.getDecimal_Attr2()))
		{
			if	(YFCDoubleUtils.equalDoubles(attr1.getDecimal_Attr2(), attr2.getDecimal_Attr2())) return 0;
		}

		if (!YFCCommon.isVoid(attr1.getDecimal_Attr3()) && !YFCCommon.isVoid(attr2.getDecimal_Attr3()))
		{
			if	(YFCDoubleUtils.equalDoubles(attr1.getDecimal_Attr3(), attr2.getDecimal_Attr3())) return 0;
		}

		if (!YFCCommon.isVoid(attr1.getDecimal_Attr4()) && !YFCCommon.isVoid(attr2.getDecimal_Attr4()))
		{
			if	(YFCDoubleUtils.equalDoubles(attr1.getDecimal_Attr4(), attr2.getDecimal_Attr4())) return 0;
		}

		if (!YFCCommon.isVoid(attr1.getDecimal_Attr5()) && !YFCCommon.isVoid(attr2.getDecimal_Attr5()))
		{
			if	(YFCDoubleUtils.equalDoubles(attr1.getDecimal_Attr5(), attr2.getDecimal_Attr5())) return 0;
		}

		  /* check for String attribute specific match */
		if (!YFCCommon.isVoid(attr1.getString_Attr1()) && !YFCCommon.isVoid(attr2.getString_Attr1()))
		{
			// String checks come last, so they decide the result only when no interval or decimal
			// attribute has matched.
			if(YFCCommon.equals(attr1.getString_Attr1(), attr2.getString_Attr1()))
			{
				return 0;
			}
		}

		if (!YFCCommon.isVoid(attr1.getString_Attr2()) && !YFCCommon.isVoid(attr2.getString_Attr2()))
		{
			if(YFCCommon.equals(attr1.getString_Attr2(), attr2.getString_Attr2()))
			{
				return 0;
			}
		}


		if (!YFCCommon.isVoid(attr1.getString_Attr3()) && !YFCCommon.isVoid(attr2.getString_Attr3()))
		{
			if(YFCCommon.equals(attr1.getString_Attr3(), attr2.getString_Attr3()))
			{
				return 0;
			}
		}

		if (!YFCCommon.isVoid(attr1.getString_Attr4()) && !YFCCommon.isVoid(attr2.getString_Attr4()))
		{
			if(YFCCommon.equals(attr1.getString_Attr4(), attr2.getString_Attr4()))
			{
				return 0;
			}
		}


		if (!YFCCommon.isVoid(attr1.getString_Attr5()) && !YFCCommon.isVoid(attr2.getString_Attr5()))
		{
			if(YFCCommon.equals(attr1.getString_Attr5(), attr2.getString_Attr5()))
			{
				return 0;
			}
		}

	// Reached when no attribute is set on both sides and equal, including when either record has
	// no attributes set at all.
	return -1;
	}
}
