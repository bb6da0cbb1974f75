// Stand-in for the server's generated entity class of YPM_PRICELIST_LINE: the business methods, implemented by YPM_Pricelist_LineImpl.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YPM_Pricelist_LineBase;
import com.pelmevel.yfc.dom.YFCElement;
import java.util.List;

public abstract class YPM_Pricelist_Line extends YPM_Pricelist_LineBase {
	public abstract boolean isPrimaryLine();
	public abstract List<YPM_Pricelist_Line> getPricelistLineQtyTierList();
	public abstract void readPricelistLineQtyTierListXML(YFCElement element);
	public abstract void setDeletedPricelistLineAttrList(List<YPM_Pricelist_Line_Attr> deletedList);
	public abstract void setItemShortDescription(String shortDescription);
}
