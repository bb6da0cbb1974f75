/*
 * Holds five range numbers, five decimal numbers and five strings that describe a pricing line
 * item. readXML fills them from an XML element, and the getters read them back. readXML copies
 * each present, non-void attribute into its field through the matching setter, so fields the
 * element omits keep their earlier values. getKey, which toString also returns, joins every field
 * into one '#'-separated string in a fixed order, so items with equal values produce equal keys.
 */
package com.pelmevel.ypm.business.price.item.pricing;

import com.pelmevel.shared.ypm.pricing.YPMPricingLineItemAttribute;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.ypm.util.YPMXMLAwareSupport;

import java.util.Map;

/**
 * Instances are mutable and unsynchronized, so calling readXML or a setter while getKey runs can
 * produce a key that mixes old and new values.
 */
public class YPMPricingLineItemAttributeImpl extends YPMXMLAwareSupport implements
		YPMPricingLineItemAttribute {

	/**
	 * The logger is shared by all instances and is used only for the debug trace in readXML.
	 */
	private static final YFCLogCategory _cat = YFCLogCategory
	.instance(YPMPricingLineItemAttributeImpl.class);
	public Map<String, String> getRegisteredXMLAttributeMap() {
		return null;
	}

    /**
     * Range and decimal fields are boxed Doubles, so null means the value was never set. getKey
     * renders a null field as the text "null" rather than skipping its segment.
     */
    private Double rangeAttr1 = null;
	private Double rangeAttr2 = null;
	private Double rangeAttr3 = null;
	private Double rangeAttr4 = null;
	private Double rangeAttr5 = null;
	private Double decimalAttr1 = null;
	private Double decimalAttr2 = null;
	private Double decimalAttr3 = null;
	private Double decimalAttr4 = null;
	private Double decimalAttr5 = null;

	/**
	 * String fields store the attribute text exactly as readXML received it. Trimming happens only
	 * when getKey builds the key, so the getters can still return surrounding whitespace.
	 */
	private String stringAttr1 = null;
	private String stringAttr2 = null;
	private String stringAttr3 = null;
	private String stringAttr4 = null;
	private String stringAttr5 = null;

	public Double getRangeAttr1() {
		return rangeAttr1;
	}

	public Double getRangeAttr2() {
		return rangeAttr2;
	}

	public Double getRangeAttr3() {
		return rangeAttr3;
	}

	public Double getRangeAttr4() {
		return rangeAttr4;
	}

	public Double getRangeAttr5() {
		return rangeAttr5;
	}

	public Double getDecimalAttr1() {
		return decimalAttr1;
	}

	public Double getDecimalAttr2() {
		return decimalAttr2;
	}

	public Double getDecimalAttr3() {
		return decimalAttr3;
	}

	public Double getDecimalAttr4() {
		return decimalAttr4;
	}

	public Double getDecimalAttr5() {
		return decimalAttr5;
	}

	public String getStringAttr1() {
		return stringAttr1;
	}

	public String getStringAttr2() {
		return stringAttr2;
	}

	public String getStringAttr3() {
		return stringAttr3;
	}

	public String getStringAttr4() {
		return stringAttr4;
	}

	public String getStringAttr5() {
		return stringAttr5;
	}

	/**
	 * The setters store their argument without validation, and null is accepted. A setter is the
	 * only way to clear a field, because readXML never assigns null.
	 */
	public void setRangeAttr1(Double rangeAttr1) {
		this.rangeAttr1 = rangeAttr1;
	}

	public void setRangeAttr2(Double rangeAttr2) {
		this.rangeAttr2 = rangeAttr2;
	}

	public void setRangeAttr3(Double rangeAttr3) {
		this.rangeAttr3 = rangeAttr3;
	}

	public void setRangeAttr4(Double rangeAttr4) {
		this.rangeAttr4 = rangeAttr4;
	}

	public void setRangeAttr5(Double rangeAttr5) {
		this.rangeAttr5 = rangeAttr5;
	}

	public void setDecimalAttr1(Double decimalAttr1) {
		this.decimalAttr1 = decimalAttr1;
	}

	public void setDecimalAttr2(Double decimalAttr2) {
		this.decimalAttr2 = decimalAttr2;
	}

	public void setDecimalAttr3(Double decimalAttr3) {
		this.decimalAttr3 = decimalAttr3;
	}

	public void setDecimalAttr4(Double decimalAttr4) {
		this.decimalAttr4 = decimalAttr4;
	}

	public void setDecimalAttr5(Double decimalAttr5) {
		this.decimalAttr5 = decimalAttr5;
	}

	public void setStringAttr1(String stringAttr1) {
		this.stringAttr1 = stringAttr1;
	}

	public void setStringAttr2(String stringAttr2) {
		this.stringAttr2 = stringAttr2;
	}

	public void setStringAttr3(String stringAttr3) {
		this.stringAttr3 = stringAttr3;
	}

	public void setStringAttr4(String stringAttr4) {
		this.stringAttr4 = stringAttr4;
	}

	public void setStringAttr5(String stringAttr5) {
		this.stringAttr5 = stringAttr5;
	}

	/**
	 * Reads the fifteen known attributes by exact, case-sensitive name and ignores any others. The
	 * method only sets fields and never resets them, so calling it twice with different elements
	 * merges the two sets of values.
	 */
	public void readXML(YFCElement eleLineItemAttribute) {

        // The guard avoids building the element's full string form unless debug logging is on.
        if (_cat.isDebugEnabled()) {
			_cat.debug("within readXML "
					+ eleLineItemAttribute.toString());
		}

		// An absent attribute and a void value are both skipped, and the field keeps its current
		// value in either case. For example, RangeAttr1="" on an item that already holds 3.0
		// leaves it at 3.0.
		if (eleLineItemAttribute.hasAttribute("RangeAttr1")) {
			if (!YFCCommon.isVoid(eleLineItemAttribute.getAttribute("RangeAttr1"))) {
				// Double.valueOf accepts forms like "12", "12.50" or "1e3". Text that is not a
				// number throws NumberFormatException out of readXML, and fields already set
				// earlier in the same call stay set.
				setRangeAttr1(Double.valueOf(eleLineItemAttribute
						.getAttribute("RangeAttr1")));
			}
		}

		if (eleLineItemAttribute.hasAttribute("RangeAttr2")) {
			if (!YFCCommon.isVoid(eleLineItemAttribute.getAttribute("RangeAttr2"))) {
				setRangeAttr2(Double.valueOf(eleLineItemAttribute
						.getAttribute("RangeAttr2")));
			}
		}

		if (eleLineItemAttribute.hasAttribute("RangeAttr3")) {
			if (!YFCCommon.isVoid(eleLineItemAttribute.getAttribute("RangeAttr3"))) {
				setRangeAttr3(Double.valueOf(eleLineItemAttribute
						.getAttribute("RangeAttr3")));
			}
		}

		if (eleLineItemAttribute.hasAttribute("RangeAttr4")) {
			if (!YFCCommon.isVoid(eleLineItemAttribute.getAttribute("RangeAttr4"))) {
				setRangeAttr4(Double.valueOf(eleLineItemAttribute
						.getAttribute("RangeAttr4")));
			}
		}

		if (eleLineItemAttribute.hasAttribute("RangeAttr5")) {
			if (!YFCCommon.isVoid(eleLineItemAttribute.getAttribute("RangeAttr5"))) {
				setRangeAttr5(Double.valueOf(eleLineItemAttribute
						.getAttribute("RangeAttr5")));
			}
		}

		// The decimal attributes are parsed the same way as the range attributes, into separate
		// fields.
		if (eleLineItemAttribute.hasAttribute("DecimalAttr1")) {
			if (!YFCCommon.isVoid(eleLineItemAttribute.getAttribute("DecimalAttr1"))) {
				setDecimalAttr1(Double.valueOf(eleLineItemAttribute
						.getAttribute("DecimalAttr1")));
			}
		}

		if (eleLineItemAttribute.hasAttribute("DecimalAttr2")) {
			if (!YFCCommon.isVoid(eleLineItemAttribute.getAttribute("DecimalAttr2"))) {
				setDecimalAttr2(Double.valueOf(eleLineItemAttribute
						.getAttribute("DecimalAttr2")));
			}
		}

		if (eleLineItemAttribute.hasAttribute("DecimalAttr3")) {
			if (!YFCCommon.isVoid(eleLineItemAttribute.getAttribute("DecimalAttr3"))) {
				setDecimalAttr3(Double.valueOf(eleLineItemAttribute
						.getAttribute("DecimalAttr3")));
			}
		}

		if (eleLineItemAttribute.hasAttribute("DecimalAttr4")) {
			if (!YFCCommon.isVoid(eleLineItemAttribute.getAttribute("DecimalAttr4"))) {
				setDecimalAttr4(Double.valueOf(eleLineItemAttribute
						.getAttribute("DecimalAttr4")));
			}
		}

		if (eleLineItemAttribute.hasAttribute("DecimalAttr5")) {
			if (!YFCCommon.isVoid(eleLineItemAttribute.getAttribute("DecimalAttr5"))) {
				setDecimalAttr5(Double.valueOf(eleLineItemAttribute
						.getAttribute("DecimalAttr5")));
			}
		}

		// String attributes are stored without parsing, so any non-void text is accepted.
		if (eleLineItemAttribute.hasAttribute("StringAttr1")) {
			if (!YFCCommon.isVoid(eleLineItemAttribute.getAttribute("StringAttr1"))) {
				setStringAttr1((eleLineItemAttribute
						.getAttribute("StringAttr1")));
			}
		}

		if (eleLineItemAttribute.hasAttribute("StringAttr2")) {
			if (!YFCCommon.isVoid(eleLineItemAttribute.getAttribute("StringAttr2"))) {
				setStringAttr2((eleLineItemAttribute
						.getAttribute("StringAttr2")));
			}
		}

		if (eleLineItemAttribute.hasAttribute("StringAttr3")) {
			if (!YFCCommon.isVoid(eleLineItemAttribute.getAttribute("StringAttr3"))) {
				setStringAttr3((eleLineItemAttribute
						.getAttribute("StringAttr3")));
			}
		}

		if (eleLineItemAttribute.hasAttribute("StringAttr4")) {
			if (!YFCCommon.isVoid(eleLineItemAttribute.getAttribute("StringAttr4"))) {
				setStringAttr4((eleLineItemAttribute
						.getAttribute("StringAttr4")));
			}
		}

		if (eleLineItemAttribute.hasAttribute("StringAttr5")) {
			if (!YFCCommon.isVoid(eleLineItemAttribute.getAttribute("StringAttr5"))) {
				setStringAttr5((eleLineItemAttribute
						.getAttribute("StringAttr5")));
			}
		}
	}

	/**
	 * Returning the key makes log lines and string concatenation show the same text that
	 * identifies the item.
	 */
	public String toString() {
		return getKey();
	}


    /**
     * Builds an identity string from every field, so callers can compare or group line items by
     * value. The method only reads fields and changes no state, but the result changes whenever a
     * setter or readXML runs.
     */
    public String getKey()
    {
        // These locals hold the rendered text of each field. The string locals shadow the fields
        // of the same name, which is why the getters are used to read them.
        String ourKey=null;
        String oAttrIndex=null;
        String sDecimalAttr1=null;
        String sDecimalAttr2=null;
        String sDecimalAttr3=null;
        String sDecimalAttr4=null;
        String sDecimalAttr5=null;
        String stringAttr1=null;
        String stringAttr2=null;
        String stringAttr3=null;
        String stringAttr4=null;
        String stringAttr5=null;
        String pllAttr1=null;
        String pllAttr2=null;
        String pllAttr3=null;
        String pllAttr4=null;
        String pllAttr5=null;

        // Double.toString sets the text, so 2.5 and 2.50 read from XML both become "2.5" and give
        // the same key.
        if(getDecimalAttr1()!=null){
            sDecimalAttr1=getDecimalAttr1().toString().trim();
        }
        if(getDecimalAttr2()!=null){
            sDecimalAttr2=getDecimalAttr2().toString().trim();
        }
        if(getDecimalAttr3()!=null){
            sDecimalAttr3=getDecimalAttr3().toString().trim();
        }
        if(getDecimalAttr4()!=null){
            sDecimalAttr4=getDecimalAttr4().toString().trim();
        }
        if(getDecimalAttr5()!=null){
            sDecimalAttr5=getDecimalAttr5().toString().trim();
        }
        // Trimming here makes " A " and "A" produce the same key segment, even though the getters
        // still return the untrimmed value.
        if(getStringAttr1()!=null){
            stringAttr1=getStringAttr1().toString().trim();
        }
        if(getStringAttr2()!=null){
            stringAttr2=getStringAttr2().toString().trim();
        }
        if(getStringAttr3()!=null){
            stringAttr3=getStringAttr3().toString().trim();
        }
        if(getStringAttr4()!=null){
            stringAttr4=getStringAttr4().toString().trim();
        }
        if(getStringAttr5()!=null){
            stringAttr5=getStringAttr5().toString().trim();
        }
        // The range values are placed last in the key, after the decimal and string values, each
        // rendered with Double.toString.
        if(getRangeAttr1()!=null){
            pllAttr1=getRangeAttr1().toString().trim();
        }
        if(getRangeAttr2()!=null){
            pllAttr2=getRangeAttr2().toString().trim();
        }
        if(getRangeAttr3()!=null){
            pllAttr3=getRangeAttr3().toString().trim();
        }
        if(getRangeAttr4()!=null){
            pllAttr4=getRangeAttr4().toString().trim();
        }
        if(getRangeAttr5()!=null){
            pllAttr5=getRangeAttr5().toString().trim();
        }
        // The segment order is the index slot, decimals 1 to 5, strings 1 to 5, then ranges 1 to
        // 5, each preceded by '#'. Reordering it changes every key. For example, if only
        // decimalAttr1=2.5 and stringAttr1=" A " are set, the decimal part reads
        // "#2.5#null#null#null#null" and the string part reads "#A#null#null#null#null".
        ourKey += "#"+oAttrIndex+"#"+sDecimalAttr1+"#"+sDecimalAttr2+"#"+sDecimalAttr3+"#"+sDecimalAttr4+"#"+sDecimalAttr5+
                "#"+stringAttr1+"#"+stringAttr2+"#"+stringAttr3+"#"+stringAttr4+"#"+stringAttr5+"#"+pllAttr1+"#"+pllAttr2+
                "#"+pllAttr3+"#"+pllAttr4+"#"+pllAttr5;
        // A new string is built on each call and nothing is cached, so the result always reflects
        // the current field values.
        return ourKey;
    }
}
