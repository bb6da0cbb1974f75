// Stand-in for the server's generated entity class of YFS_ATTRIBUTE: its home instantiates this class (there is no hand-written Impl).
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_AttributeBase;
import com.pelmevel.shared.ycp.YFSContext;

/**
 * An attribute may be used in pricing rules unless its AllowedForPricing column says N. An assigned value is valid when
 * the value of the attribute's data type is given: the double value for DECIMAL, the integer value for INTEGER, the text otherwise.
 */
public class YFS_Attribute extends YFS_AttributeBase {
	public boolean IsAttributeValidForPricingRule() { return !"N".equals(get("AllowedForPricing")); }
	public boolean isAssignedValueValid(YFSContext ctx, String value, Double doubleValue, Integer integerValue) { return "DECIMAL".equals(getData_Type()) ? doubleValue != null : "INTEGER".equals(getData_Type()) ? integerValue != null : !isVoid(value); }
}
