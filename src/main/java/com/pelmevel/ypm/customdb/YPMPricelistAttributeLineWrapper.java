/*
 * Presents a single pricelist line attribute record as a pricelist line. The class extends the
 * line implementation, keeps the attribute object, copies matching and validity fields from the
 * attribute's parent line, and takes its list price from the attribute instead of the line.
 * `clone` builds a new wrapper around the same line and attribute objects.
 */
package com.pelmevel.ypm.customdb;

import com.pelmevel.shared.dbi.YPM_Pricelist_Line;
import com.pelmevel.shared.dbi.YPM_Pricelist_Line_Attr;

public class YPMPricelistAttributeLineWrapper extends YPM_Pricelist_LineImpl {

    /**
     * This initializer runs before any constructor body. The two-argument constructor replaces
     * this object right away with the attribute it is given.
     */
    private YPM_Pricelist_Line_Attr attrObj = YPM_Pricelist_Line_Attr.newInstance(this.getDBContext());

    public YPMPricelistAttributeLineWrapper() { }

    /**
     * `setAttrObj` runs first and reads `oAttr.getPricelist_Line().getItem_ID()`, so `oAttr` must
     * already reference a line. `copyFrom` and `setPLLObj` then fill the line fields, and the
     * attribute's list price overrides the one copied from the line.
     */
    public YPMPricelistAttributeLineWrapper(YPM_Pricelist_Line oPLL, YPM_Pricelist_Line_Attr oAttr) {
        setAttrObj(oAttr);
        copyFrom(oPLL);
        setPLLObj(oPLL);
        setList_Price(oAttr.getList_Price());
        this.has_Item_Attributes = "N";
    }

    public YPM_Pricelist_Line getPLLObj() {
        return this.attrObj.getPricelist_Line();
    }

    /**
     * Links the attribute to the given line and copies that line's item, quantity range, active
     * dates, price type, seller, status and unit of measure into this wrapper.
     */
    public void setPLLObj(YPM_Pricelist_Line oPLL) {
        this.attrObj.setPricelist_Line(oPLL);
        this.item_ID = oPLL.getItem_ID();
        this.from_Quantity = oPLL.getFrom_Quantity();
        this.to_Quantity = oPLL.getTo_Quantity();
        this.start_Date_Active = oPLL.getStart_Date_Active();
        this.end_Date_Active = oPLL.getEnd_Date_Active();
        this.price_Type_Name = oPLL.getPrice_Type_Name();
        this.seller_Organization_Code = oPLL.getSeller_Organization_Code();
        this.pricing_Status = oPLL.getPricing_Status();
        this.unit_Of_Measure = oPLL.getUnit_Of_Measure();
    }

    @Override
    public Double getList_Price() {
        return list_Price;
    }

    public void setAttrObj(YPM_Pricelist_Line_Attr oAttr) {
        this.attrObj = oAttr;
        this.item_ID = this.attrObj.getPricelist_Line().getItem_ID();
    }

    public YPM_Pricelist_Line_Attr getAttrObj() {
        return this.attrObj;
    }

    public String getAttributeKey() {
        return this.attrObj.getPricelist_Line_Attr_Key();
    }

    /**
     * The new wrapper shares this wrapper's line and attribute objects rather than copies of them.
     */
    public YPMPricelistAttributeLineWrapper clone() {
        return new YPMPricelistAttributeLineWrapper(this.getPLLObj(), this.getAttrObj());
    }
}
