// Stand-in for the server's generated base class of YPM_PRICE_TYPE: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YPM_Price_TypeBase extends YFCEntity {
	@Override public YPM_Price_TypeDBHome getDBHome() { return YPM_Price_TypeDBHome.getInstance(); }

	public String getDescription() { return (String) get("Description"); }
	public String getRecurring_Type() { return (String) get("RecurringType"); }
	public String getIs_Price_Type_For_Information_Only() { return (String) get("IsPriceTypeForInformationOnly"); }
}
