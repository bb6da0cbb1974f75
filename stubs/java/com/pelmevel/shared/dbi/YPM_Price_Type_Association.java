// Stand-in for the server's generated entity class of YPM_PRICE_TYPE_ASSOCIATION: the business methods, implemented by YPM_Price_Type_AssociationImpl.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YPM_Price_Type_AssociationBase;

public abstract class YPM_Price_Type_Association extends YPM_Price_Type_AssociationBase {
}
