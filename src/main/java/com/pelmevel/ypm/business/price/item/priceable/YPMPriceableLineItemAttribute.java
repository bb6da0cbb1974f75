/*
 * Exposes one line's attribute values through the priceable attribute interface and gives them an
 * identity. Each getter reads straight from the wrapped pricing attribute, while getKey joins the
 * owning line's item id and unit of measure with all fifteen attribute values into one
 * '#'-separated string. That key serves as toString and as the basis of equals, so two wrappers
 * are equal when they describe the same item, unit and attribute values, whatever their index. The
 * owning line is found lazily through the entity's pricing line list at the stored index.
 */
package com.pelmevel.ypm.business.price.item.priceable;

import com.pelmevel.shared.ypm.pricing.YPMPricingLineItemAttribute;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntityLine;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntityLineItemAttribute;

public class YPMPriceableLineItemAttribute implements  IYPMPriceableEntityLineItemAttribute
{
    /**
     * Cached owning line; stays null until the first getKey call resolves it from the entity,
     * after which that same line is reused.
     */
    IYPMPriceableEntityLine priceableLineItem = null;

    protected int lineIndex = -1;

    protected YPMPricingLineItemAttribute baseItemLineAttribute = null;

    IYPMPriceableEntity priceable = null;

    /**
     * The index must point at this attribute's line in the entity's pricing line list, because
     * getKey resolves the item id and unit of measure there.
     */
    public YPMPriceableLineItemAttribute(YPMPricingLineItemAttribute input,int nLineIndex,
                                         IYPMPriceableEntity priceable) 
    {
        this.lineIndex = nLineIndex;
        this.baseItemLineAttribute = input;
        this.priceable = priceable;
    }

  
    
    protected YPMPricingLineItemAttribute getBasePricingLineItemAttribute() 
    {
     return this.baseItemLineAttribute;
     }
    

    @Override
    public Double getRangeAttr1() {
        return getBasePricingLineItemAttribute().getRangeAttr1();
    }


    @Override
    public Double getRangeAttr2() {
        return getBasePricingLineItemAttribute().getRangeAttr2();

    }


    @Override
    public Double getRangeAttr3() {
        return getBasePricingLineItemAttribute().getRangeAttr3();

    }


    @Override
    public Double getRangeAttr4() {
        return getBasePricingLineItemAttribute().getRangeAttr4();

    }


    @Override
    public Double getRangeAttr5() {
        return getBasePricingLineItemAttribute().getRangeAttr5();

    }


    @Override
    public Double getDecimalAttr1() 
    {
        return getBasePricingLineItemAttribute().getDecimalAttr1();
    }


    @Override
    public Double getDecimalAttr2() {
        return getBasePricingLineItemAttribute().getDecimalAttr2();
    }


    @Override
    public Double getDecimalAttr3() {

        return getBasePricingLineItemAttribute().getDecimalAttr3();
    }


    @Override
    public Double getDecimalAttr4() {
        return getBasePricingLineItemAttribute().getDecimalAttr4();
    }


    @Override
    public Double getDecimalAttr5() {
        return getBasePricingLineItemAttribute().getDecimalAttr5();

    }


    @Override
    public String getStringAttr1() {
        return getBasePricingLineItemAttribute().getStringAttr1();
    }


    @Override
    public String getStringAttr2() {
        return getBasePricingLineItemAttribute().getStringAttr2();
    }


    @Override
    public String getStringAttr3() {
        return getBasePricingLineItemAttribute().getStringAttr3();
    }


    @Override
    public String getStringAttr4() {
        return getBasePricingLineItemAttribute().getStringAttr4();
    }


    @Override
    public String getStringAttr5() {
        return getBasePricingLineItemAttribute().getStringAttr5();
    }
    
    @Override
    public String toString()
    {
        // Builds the full key, so printing an attribute needs the owning line to be resolvable and
        // throws if the index is out of range.
        return getKey();
    }

    public String getKey() 
    {
        String  ourKey = null;
        // Keep Item and UOM in the string regardless of the attribute
        String  oAttrIndex = null;
        String  sDecimalAttr1 = null, sDecimalAttr2 = null, sDecimalAttr3 = null, sDecimalAttr4 =
                                                                                                  null,
        sDecimalAttr5 = null, stringAttr1 = null, stringAttr2 = null,
        stringAttr3 = null, stringAttr4 = null, stringAttr5 = null;
        String  pllAttr1 = null, pllAttr2 = null, pllAttr3 = null, pllAttr4 = null, pllAttr5 = null;

        // The line is the one at this wrapper's index in the priceable's line list.
        if (priceableLineItem == null)
            priceableLineItem = priceable.getPricingLineList().get(lineIndex);
        // Item id and unit of measure are joined with no separator, so item 'A1' with unit 'EA'
        // starts the key as 'A1EA'.
        ourKey = priceableLineItem.getItem_Id() + priceableLineItem.getUom();
        // Each value is converted only when its getter returns non-null; a null value stays null
        // and then appears as the text 'null' in the concatenation.
        if (getDecimalAttr1() != null)
            sDecimalAttr1 = getDecimalAttr1().toString().trim();
        if (getDecimalAttr2() != null)
            sDecimalAttr2 = getDecimalAttr2().toString().trim();
        if (getDecimalAttr3() != null)
            sDecimalAttr3 = getDecimalAttr3().toString().trim();
        if (getDecimalAttr4() != null)
            sDecimalAttr4 = getDecimalAttr4().toString().trim();
        if (getDecimalAttr5() != null)
            sDecimalAttr5 = getDecimalAttr5().toString().trim();

        if (getStringAttr1() != null)
            stringAttr1 = getStringAttr1().toString().trim();
        if (getStringAttr2() != null)
            stringAttr2 = getStringAttr2().toString().trim();
        if (getStringAttr3() != null)
            stringAttr3 = getStringAttr3().toString().trim();
        if (getStringAttr4() != null)
            stringAttr4 = getStringAttr4().toString().trim();
        if (getStringAttr5() != null)
            stringAttr5 = getStringAttr5().toString().trim();


        
        if (getRangeAttr1() != null)
            pllAttr1 = getRangeAttr1().toString().trim();
        if (getRangeAttr2() != null)
            pllAttr2 = getRangeAttr2().toString().trim();
        if (getRangeAttr3() != null)
            pllAttr3 = getRangeAttr3().toString().trim();
        if (getRangeAttr4() != null)
            pllAttr4 = getRangeAttr4().toString().trim();
        if (getRangeAttr5() != null)
            pllAttr5 = getRangeAttr5().toString().trim();

        // With item 'A1', unit 'EA', decimal attribute 1 equal to 2.5 and every other value null,
        // the key is 'A1EA#null#2.5#null#...' with sixteen '#'-joined values after the item part;
        // the first is oAttrIndex, which is never assigned and so always shows as 'null'.
        ourKey +=  
            "#" + oAttrIndex + "#" 
            + sDecimalAttr1 + "#" + sDecimalAttr2 + "#" + sDecimalAttr3 + "#" + sDecimalAttr4 + "#"
            + sDecimalAttr5 + "#" + stringAttr1 + "#" + stringAttr2 + "#" + stringAttr3 + "#"
            + stringAttr4 + "#" + stringAttr5 + "#" 
        
            + pllAttr1 + "#" + pllAttr2 + "#" + pllAttr3 + "#" + pllAttr4 + "#" + pllAttr5;
        
        // Interning returns the pooled string, so keys with the same text are the same String
        // instance.
        ourKey = ourKey.intern();
        return ourKey;
    }
    

    @Override
    public boolean equals(Object obj) 
    {
        // Instances of subclasses pass this check as well, and are then compared by key like any
        // other wrapper.
        if (obj == null || ! (obj instanceof YPMPriceableLineItemAttribute))
            return false;

        YPMPriceableLineItemAttribute other = (YPMPriceableLineItemAttribute) obj;
        // Both keys are rebuilt on every call, so each side resolves its owning line and must have
        // a valid index in its entity's pricing line list.
        return YFCCommon.equals(this.getKey(), other.getKey());
    }
}
