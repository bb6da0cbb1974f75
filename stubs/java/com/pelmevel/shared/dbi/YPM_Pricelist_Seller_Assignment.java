// Stand-in for the server's generated entity class of YPM_PRCLST_SLR_ASSNMNT: the business methods, implemented by YPM_Pricelist_Seller_AssignmentImpl.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YPM_Pricelist_Seller_AssignmentBase;

public abstract class YPM_Pricelist_Seller_Assignment extends YPM_Pricelist_Seller_AssignmentBase {
}
