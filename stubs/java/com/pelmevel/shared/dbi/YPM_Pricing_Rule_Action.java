// Stand-in for the server's generated entity class of YPM_PRICING_RULE_ACTION: the business methods, implemented by YPM_Pricing_Rule_ActionImpl.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_ActionBase;
import java.util.Map;

public abstract class YPM_Pricing_Rule_Action extends YPM_Pricing_Rule_ActionBase {
	public abstract Map<String, Object> getAttrValueMap();
}
