// Stand-in for the server's generated base class of YPM_PRICE_TYPE_ASSOCIATION: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YPM_Price_Type_AssociationBase extends YFCEntity {
	@Override public YPM_Price_Type_AssociationDBHome getDBHome() { return YPM_Price_Type_AssociationDBHome.getInstance(); }
}
