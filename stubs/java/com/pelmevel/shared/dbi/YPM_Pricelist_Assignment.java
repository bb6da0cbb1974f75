// Stand-in for the server's generated entity class of YPM_PRICELIST_ASSIGNMENT: the business methods, implemented by YPM_Pricelist_AssignmentImpl.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YPM_Pricelist_AssignmentBase;

public abstract class YPM_Pricelist_Assignment extends YPM_Pricelist_AssignmentBase {
}
