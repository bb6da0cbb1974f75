// Stand-in for the server's generated base class of YPM_PRICELIST_LINE_ATTR: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Pricelist_Line;
import com.pelmevel.shared.dbi.YPM_Pricelist_Line_Attr;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dom.YFCElement;
import java.util.Set;

public class YPM_Pricelist_Line_AttrBase extends YFCEntity {
	public static YPM_Pricelist_Line_Attr newInstance(YFCDBContext ctx) { return YPM_Pricelist_Line_AttrDBHome.getInstance().newEntity(ctx); }
	public static Set<String> getXMLAttributeNames() { return YPM_Pricelist_Line_AttrDBHome.getInstance().getXMLAttributeNames(); }
	@Override public YPM_Pricelist_Line_AttrDBHome getDBHome() { return YPM_Pricelist_Line_AttrDBHome.getInstance(); }
	@Override public YPM_Pricelist_Line_Attr readXML(YFCElement element) { return (YPM_Pricelist_Line_Attr) super.readXML(element); }

	public String getPricelist_Line_Attr_Key() { return (String) get("PricelistLineAttrKey"); }
	public void setPricelist_Line_Attr_Key(String value) { set("PricelistLineAttrKey", value); }
	public void setPricelist_Line_Key(String value) { set("PricelistLineKey", value); }
	public String getPricelist_Line_Attr_Id() { return (String) get("PricelistLineAttrId"); }
	public void setPricelist_Line_Attr_Id(String value) { set("PricelistLineAttrId", value); }
	public Double getList_Price() { return (Double) get("ListPrice"); }
	public void setList_Price(Double value) { set("ListPrice", value); }
	public String getString_Attr1() { return (String) get("StringAttr1"); }
	public String getString_Attr2() { return (String) get("StringAttr2"); }
	public String getString_Attr3() { return (String) get("StringAttr3"); }
	public String getString_Attr4() { return (String) get("StringAttr4"); }
	public String getString_Attr5() { return (String) get("StringAttr5"); }
	public Double getDecimal_Attr1() { return (Double) get("DecimalAttr1"); }
	public Double getDecimal_Attr2() { return (Double) get("DecimalAttr2"); }
	public Double getDecimal_Attr3() { return (Double) get("DecimalAttr3"); }
	public Double getDecimal_Attr4() { return (Double) get("DecimalAttr4"); }
	public Double getDecimal_Attr5() { return (Double) get("DecimalAttr5"); }
	public Double getMin_Attr1() { return (Double) get("MinAttr1"); }
	public Double getMin_Attr2() { return (Double) get("MinAttr2"); }
	public Double getMin_Attr3() { return (Double) get("MinAttr3"); }
	public Double getMin_Attr4() { return (Double) get("MinAttr4"); }
	public Double getMin_Attr5() { return (Double) get("MinAttr5"); }
	public Double getMax_Attr1() { return (Double) get("MaxAttr1"); }
	public Double getMax_Attr2() { return (Double) get("MaxAttr2"); }
	public Double getMax_Attr3() { return (Double) get("MaxAttr3"); }
	public Double getMax_Attr4() { return (Double) get("MaxAttr4"); }
	public Double getMax_Attr5() { return (Double) get("MaxAttr5"); }
	public void setLockid(long value) { set("Lockid", value); }
	public void setCreatets(YTimestamp value) { set("Createts", value); }
	public void setModifyts(YTimestamp value) { set("Modifyts", value); }
	public void setCreateuserid(String value) { set("Createuserid", value); }
	public void setModifyuserid(String value) { set("Modifyuserid", value); }
	public void setCreateprogid(String value) { set("Createprogid", value); }
	public void setModifyprogid(String value) { set("Modifyprogid", value); }
	public YPM_Pricelist_Line getPricelist_Line() { return getRelated("Pricelist_Line"); }
	public void setPricelist_Line(YPM_Pricelist_Line value) { setRelated("Pricelist_Line", value); }
}
