/*
 * Adapts one pricing item line into the priceable-line view used by cart pricing, keeping the line
 * together with its position and the owning priceable entity. Identity values such as item, unit
 * of measure, quantity and line id are read from the wrapped pricing line. Most pricing controls
 * answer with fixed defaults: no lock, no manual adjustments, no taxes, and reprice answers of
 * true. Results produced by pricing are read back by taking the priced line at the same index from
 * the entity's priced line list. Line item attributes are wrapped with that same index so they can
 * be keyed.
 */
package com.pelmevel.ypm.business.price.item.priceable;

import com.pelmevel.shared.dbi.YPM_Pricelist_Header;
import com.pelmevel.shared.dbi.YPM_Pricelist_Line;
import com.pelmevel.shared.omp.pricing.common.OMPCommonPricedTax;
import com.pelmevel.shared.ypm.priced.YPMModificationType;
import com.pelmevel.shared.ypm.priced.YPMPricedAddnlLinePrice;
import com.pelmevel.shared.ypm.pricing.YPMExternalCouponAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMManualLineAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMManualRuleLineAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMPricingAddnlLinePrice;
import com.pelmevel.shared.ypm.pricing.YPMPricingItemLine;
import com.pelmevel.shared.ypm.pricing.YPMPricingLineItemAttribute;
import com.pelmevel.shared.ypm.pricing.YPMPricingShipInfo;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntityLine;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntityLineItemAttribute;
import com.pelmevel.ypm.business.price.item.priced.YPMPricedItemLineImpl;
import com.pelmevel.ypm.business.price.item.pricing.YPMPricingItemLineImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class YPMPriceableItemLine implements IYPMPriceableEntityLine {
    
    protected YPMPricingItemLine baseItemLine = null;

    protected YPM_Pricelist_Header inheritedPlHdr = null;

    protected YPM_Pricelist_Line pricelistLine = null;

    private IYPMPriceableEntity priceable = null;

    /**
     * Position of this line in the owning entity's line lists; -1 until the constructor sets it,
     * then used as the index into the priced line list here and the pricing line list in the
     * attribute wrapper.
     */
    protected int lineIndex = -1;


    /**
     * The index must match the line's position in the priceable entity, because priced results and
     * attribute keys are later looked up by that index alone.
     */
    public YPMPriceableItemLine(YPMPricingItemLine input,int nLineIndex,IYPMPriceableEntity priceable) 
    {
        this.lineIndex = nLineIndex;
        this.baseItemLine = input;
        this.priceable = priceable;
    }

    @Override
    public int getLineIndex() 
    {
        return this.lineIndex;
    }

    @Override
    public IYPMPriceableEntity getPriceableEntity() 
    {
        return priceable;
    }

    protected YPMPricingItemLine getBasePricingLineItem() 
    {
        return this.baseItemLine;
        
    }

    
    /*
     * @see
     * com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntityLine#getItem_Id()
     */
    @Override
    public String getItem_Id() 
    {   
        return getBasePricingLineItem().getItem_Id();
    }
    
    @Override
    public String getUom() 
    {
        return getBasePricingLineItem().getUom();
    }

    @Override
    public Double getQuantity() 
    {
        return getBasePricingLineItem().getQuantity();
    }    

    @Override
    public String getLine_Id() 
    {
        return getBasePricingLineItem().getLine_Id();
    }   

    @Override
    public boolean isPriceLocked() 
    {
        return false;
    }

    @Override
    public Double getUnit_Price() 
    {
        // Returns null whatever the wrapped line holds; the computed unit price is exposed through
        // getUnitPrice, which reads the priced line instead.
        return null;
    }

    @Override
    public Double getList_Price() 
    {
        return null;
    }

    @Override
    public String getDelivery_Method() 
    {
        return null;
    }

    @Override
    public boolean isEligibleForShippingDiscount() 
    {
        return false;
    }

    @Override
    public boolean isLinePriceForInformationOnly() 
    {
        return false;
    }

    @Override
    public List<YPMPricingAddnlLinePrice> getAdditionalLinePriceList() 
    {
        // Returns the shared immutable empty list, so a caller that tries to add to it gets
        // UnsupportedOperationException.
        return Collections.emptyList();
    }
    
    
    @Override
    public List<YPMPricedAddnlLinePrice> getPricedAdditionalLinePriceList() 
    {
        // Reads the result of pricing rather than the input: the priced entity must already hold a
        // line at this index, and that line must be a YPMPricedItemLineImpl or the cast throws
        // ClassCastException.
        YPMPricedItemLineImpl pricedItemLineImpl = 
            (YPMPricedItemLineImpl)priceable.getPricedEntity().getPricedLineList().get(this.lineIndex);
        
        return pricedItemLineImpl.getAdditionalLinePriceList();
    }
    
    
    @Override
    public List<YPMManualLineAdjustment> getManualAdjustmentList() 
    {
           return null;
    }
    
    @Override
    public Double getUnitPrice() 
    {
        // Same lookup as getPricedAdditionalLinePriceList, so it only works once the priced entity
        // has its lines; an index past the end of that list throws IndexOutOfBoundsException.
        YPMPricedItemLineImpl pricedItemLineImpl = 
            (YPMPricedItemLineImpl)priceable.getPricedEntity().getPricedLineList().get(this.lineIndex);
        
        return pricedItemLineImpl.getUnit_Price();
    }
    
    
    @Override
    public List<YPMManualRuleLineAdjustment> getManualRuleAdjustmentList() 
    {   
        return null;
    }

    
    @Override
    public List<YPMExternalCouponAdjustment> getExternalCouponAdjustmentList() 
    {   
        // A new mutable list is made on each call, so anything a caller adds is not seen by the
        // next call.
        return new ArrayList<YPMExternalCouponAdjustment>() ;
    }
    
    @Override
    public List<YPMExternalCouponAdjustment> getAwardAdjustmentList() 
    {
        return new ArrayList<YPMExternalCouponAdjustment>() ;
    }
    

    @Override
    public List<? extends OMPCommonPricedTax> getLineTaxesList() 
    {
        return null;
    }

    /* (non-Javadoc)
     * @see com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntityLine#getShipNode()
     */
    @Override
    public String getShipNode()
    {
        return null;
    }
    
    @Override
    public boolean repriceLine() 
    {
        // Both reprice answers are fixed at true whatever the line's state.
        return true;
    }

    @Override
    public boolean repriceLineFlag() 
    {
        return true;
    }
    
    @Override
    public List<YPMModificationType> getLineModTypeList() 
    {   
        return null;
    }

    @Override
    public boolean isFreeGiftLine() 
    {
        return false;
    }
    
    @Override
    public void setQuantityForFreeGiftLine(double quantity) 
    {
        //nothing to do here
    }
    
    @Override
    public YPMPricingShipInfo getPricing_Ship_Info() 
    {
        return null;
    }
    
    @Override
    public boolean getIsLineSplit() 
    {
        return false;
    }
    
    @Override
    public IYPMPriceableEntityLineItemAttribute getPriceableLineItemAttribute()
    {
        //wraps the base line item attribute, if the line has one
        
        IYPMPriceableEntityLineItemAttribute lineItemAttribute = null;
        // The wrapped line must be a YPMPricingItemLineImpl, since the attribute getter is reached
        // through that class; any other implementation throws ClassCastException here.
        YPMPricingLineItemAttribute baseLineItemAttribute = 
            ((YPMPricingItemLineImpl)getBasePricingLineItem()).getLineItemAttribute();
        
        // A wrapper is built only when isVoid rejects the attribute; otherwise the method returns
        // null, so callers must handle a line without attributes.
        if(!YFCCommon.isVoid(baseLineItemAttribute))
        {
            // The wrapper gets the same index and entity so its key can find this line's item id
            // and unit of measure.
            lineItemAttribute = 
                new YPMPriceableLineItemAttribute(baseLineItemAttribute,getLineIndex(),priceable);
        }

        return lineItemAttribute;
    }
    
    @Override
    public YPMPricingLineItemAttribute getLineItemAttribute() 
    {
        YPMPricingLineItemAttribute pricingLineItemAttribute = null;
        // Returns the raw attribute without wrapping, under the same cast requirement as
        // getPriceableLineItemAttribute.
        pricingLineItemAttribute = 
            ((YPMPricingItemLineImpl)getBasePricingLineItem()).getLineItemAttribute();
        
        return pricingLineItemAttribute;
    }
}
