// Stand-in for the server's generated entity class of YPM_PRICING_RULE_ASSIGNMENT: the business methods, implemented by YPM_Pricing_Rule_AssignmentImpl.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_AssignmentBase;

public abstract class YPM_Pricing_Rule_Assignment extends YPM_Pricing_Rule_AssignmentBase {
}
