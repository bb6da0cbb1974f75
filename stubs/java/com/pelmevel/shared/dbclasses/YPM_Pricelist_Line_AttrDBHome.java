// Stand-in for the server's generated home of YPM_PRICELIST_LINE_ATTR: the table's metadata; the SQL is run by YFCEntityDBHome.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Pricelist_Line_Attr;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YPM_Pricelist_Line_AttrDBHome extends YFCEntityDBHome<YPM_Pricelist_Line_AttrBase, YPM_Pricelist_Line_Attr> {
	private static YPM_Pricelist_Line_AttrDBHome instance = new YPM_Pricelist_Line_AttrDBHome();
	public static YPM_Pricelist_Line_AttrDBHome getInstance() { return instance; }

	public YPM_Pricelist_Line_AttrDBHome() {
		super("YPM_PRICELIST_LINE_ATTR", "PricelistLineAttr", "com.pelmevel.ypm.customdb.YPM_Pricelist_Line_AttrImpl");
		key("Pricelist_Line_Attr_Key", String.class);
		attr("Pricelist_Line_Key", String.class);
		attr("Pricelist_Line_Attr_Id", String.class);
		attr("List_Price", Double.class);
		attr("String_Attr1", String.class);
		attr("String_Attr2", String.class);
		attr("String_Attr3", String.class);
		attr("String_Attr4", String.class);
		attr("String_Attr5", String.class);
		attr("Decimal_Attr1", Double.class);
		attr("Decimal_Attr2", Double.class);
		attr("Decimal_Attr3", Double.class);
		attr("Decimal_Attr4", Double.class);
		attr("Decimal_Attr5", Double.class);
		attr("Min_Attr1", Double.class);
		attr("Min_Attr2", Double.class);
		attr("Min_Attr3", Double.class);
		attr("Min_Attr4", Double.class);
		attr("Min_Attr5", Double.class);
		attr("Max_Attr1", Double.class);
		attr("Max_Attr2", Double.class);
		attr("Max_Attr3", Double.class);
		attr("Max_Attr4", Double.class);
		attr("Max_Attr5", Double.class);
		housekeeping();
		parent("Pricelist_Line", YPM_Pricelist_LineDBHome::getInstance, "PricelistLineKey", "PricelistLineKey");
	}
}
