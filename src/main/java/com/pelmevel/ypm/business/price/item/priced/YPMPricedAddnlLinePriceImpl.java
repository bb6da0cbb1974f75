/*
 * Represents one additional line price of a priced item line: its price type, price, the
 * adjustments tied to that price type, and its XML form. An instance is built either from a
 * pricelist lookup result (a pricelist line and header pair with a unit price) or from an
 * additional line price given as input, and both paths resolve the price type through the factory
 * cache. The subtotal (price times item quantity), the line adjustment total and the line total
 * are computed on first request and cached, so they reflect the state at that moment. The static
 * attribute map, together with getXML and readXML, drives serialization, and
 * getNewObjectForElementName supplies the objects created for child elements while reading.
 */
package com.pelmevel.ypm.business.price.item.priced;

import com.pelmevel.shared.dbi.YPM_Price_Type;
import com.pelmevel.shared.dbi.YPM_Pricelist_Header;
import com.pelmevel.shared.dbi.YPM_Pricelist_Line;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.YPMFactory;
import com.pelmevel.shared.ypm.price.YPMAddnlLinePrice;
import com.pelmevel.shared.ypm.priced.YPMAdjustment;
import com.pelmevel.shared.ypm.priced.YPMPricedAddnlLinePrice;
import com.pelmevel.shared.ypm.priced.YPMPricedItemLine;
import com.pelmevel.shared.ypm.priced.YPMPricedManualRuleAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMManualRuleLineAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMPricingAddnlLinePrice;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntityLine;
import com.pelmevel.ypm.business.cartPricer.apps.PricelistLineHeaderStruct;
import com.pelmevel.ypm.business.price.item.pricing.YPMPricingAddnlLinePriceImpl;
import com.pelmevel.ypm.business.price.order.priced.YPMPricedManualRuleAdjustmentImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YPMPricedAddnlLinePriceImpl extends YPMPricingAddnlLinePriceImpl implements YPMPricedAddnlLinePrice {
    /**
     * Owning priced item line; several methods cast it to YPMPricedItemLineImpl, so it must be of
     * that type when they are called.
     */
    private YPMPricedItemLine pricedItemLine = null;
    /**
     * Input line that supplies the pricing organization, the line index and the input additional
     * line prices used to rebuild manual rule adjustments.
     */
    private IYPMPriceableEntityLine priceableEntityLine = null;
    private YFSContext oCtx = null;

    /**
     * Constructor.
     * @param oCtx
     * @param pricedItemLine
     * @param priceableEntityLine
     *
     */
    public YPMPricedAddnlLinePriceImpl(YFSContext oCtx,
            YPMPricedItemLine pricedItemLine,
            IYPMPriceableEntityLine priceableEntityLine) {
        this.oCtx = oCtx;
        this.pricedItemLine = pricedItemLine;
        this.priceableEntityLine = priceableEntityLine;
    }

    /**
     * Builds a price chosen from a pricelist; pllHeadStruct and its pricelist line must be
     * non-null, because both are dereferenced without a check.
     */
    public YPMPricedAddnlLinePriceImpl(YFSContext oCtx,
            YPMPricedItemLine pricedItemLine,
            IYPMPriceableEntityLine priceableEntityLine,
            PricelistLineHeaderStruct pllHeadStruct) {

        this(oCtx, pricedItemLine, priceableEntityLine);
        setPriceTypeName(pllHeadStruct.getPricelist_Line().getPrice_Type_Name());

        // A price taken from a pricelist always starts unlocked, unlike the input-based
        // constructor, which copies the lock flag.
        setIsPriceLocked(false);

        // Looks up the price type under the organization of the pricelist line's own header rather
        // than the entity's pricing organization, and skips the lookup when no price type name is
        // set.
        priceType = null==getPriceTypeName() ? 
                null :
                YPMFactory.getInstance().getCache(oCtx).getPriceType(oCtx, null, pllHeadStruct.getPricelist_Line().getPricelist_Header().getOrganization_Code(), getPriceTypeName());
        // With no price type found, the recurring type stays null because no input value exists to
        // fall back on.
        setRecurringType(null==priceType ? null : priceType.getRecurring_Type());
        // Marked information-only only when the price type flag equals "Y"; a missing price type
        // or any other flag value gives false.
        setIsPriceTypeForInfoOnly(
                null==priceType ? false :
                    "Y".equals(priceType.getIs_Price_Type_For_Information_Only())
                );
        // Uses the struct's unit price, not a price read from the pricelist line.
        setPrice(pllHeadStruct.getUnitPrice());
        setChildPricelistHeader(pllHeadStruct.getPricelist_Header());
        setSelectedPricelistLine(pllHeadStruct.getPricelist_Line());
    }
    
    /**
     * 
     * Creates a new priced Additional Line Price object from the
     * additional line price obtained from the input to the price calculator.
     * 
     * @param oCtx
     * @param addnlLinePrice
     * @param pricedItemLine
     * @param priceableEntityLine
     */
    public YPMPricedAddnlLinePriceImpl(YFSContext oCtx,
            YPMAddnlLinePrice addnlLinePrice,
            YPMPricedItemLine pricedItemLine,
            IYPMPriceableEntityLine priceableEntityLine  
            ) {
        // Input-based construction: copies the ID, type name, lock flag and price from
        // addnlLinePrice, then resolves the price type under the entity's pricing organization.
        this.oCtx=oCtx;
        this.pricedItemLine=pricedItemLine;
        this.priceableEntityLine=priceableEntityLine;
        setLinePriceID(addnlLinePrice.getLinePriceID());
        setPriceTypeName(addnlLinePrice.getPriceTypeName());
        setIsPriceLocked(addnlLinePrice.getIsPriceLocked());
        priceType = YPMFactory.getInstance().getCache(oCtx)
                .getPriceType(
                        oCtx, 
                        null, 
                        priceableEntityLine.getPriceableEntity().getPricingOrgCode(), 
                        getPriceTypeName());
        // The cached price type's recurring type takes precedence, and the input value is used
        // only when no price type is found.
        setRecurringType(null==priceType ? addnlLinePrice.getRecurringType(): priceType.getRecurring_Type());
        // The precedence is reversed here: a non-null input flag wins, and otherwise the price
        // type's flag decides, with "Y" meaning true and a missing price type meaning false.
        setIsPriceTypeForInfoOnly(
                addnlLinePrice.getIsPriceTypeForInfoOnly()!=null ? 
                        addnlLinePrice.getIsPriceTypeForInfoOnly()
                        : 
                        null==priceType ? 
                                false : 
                                "Y".equals(priceType.getIs_Price_Type_For_Information_Only())
                                ) ;
        setPrice(addnlLinePrice.getPrice());
    }
    
    /**
     * Static and shared by every instance; it pairs an XML attribute or element name with a
     * property name and is filled once in the static block below.
     */
    private static Map<String, String> _attrMap = new HashMap<String, String>();

    @Override
    public Map<String, String> getRegisteredXMLAttributeMap() {
        return _attrMap;
    }

    /**
     * Only the setter changes this value; it is false until that setter is called.
     */
    private boolean propogateInfoOnly = false;

    @Override
    public boolean propogateInfoOnly() {
        return propogateInfoOnly;
    }

    public void setPropogateInfoOnly(boolean propogateInfoOnly) {
        this.propogateInfoOnly = propogateInfoOnly;
    }

    @Override
    public Boolean getIsPriceTypeForInfoOnly() {
        // Turns a null stored flag into false, so callers always get TRUE or FALSE and never null.
        return Boolean.TRUE.equals(super.getIsPriceTypeForInfoOnly());
    }

    /**
     * Set by the constructors, or lazily by getDescription when it is still null.
     */
    YPM_Price_Type priceType = null;
    
    public String getDescription(){
        if(null==priceType)            {
            // Retries the cache lookup under the entity's pricing organization on every call while
            // no price type has been found.
            priceType = YPMFactory.getInstance().getCache(oCtx)
                    .getPriceType(
                            oCtx, 
                            null, 
                            priceableEntityLine.getPriceableEntity().getPricingOrgCode(), 
                            getPriceTypeName());
            
        }
        return null==priceType? 
                    null: 
                    priceType.getDescription();
    }

    private Double addnlLinePriceTotal = null;

    /**
     * Subtotal plus line adjustment total; computed once and cached.
     */
    public Double getAdditionalLinePriceLineTotal() {
        // The total is cached after the first call, so later changes to price, quantity or
        // adjustments are not reflected. For example, price 10, quantity 3 and line adjustments of
        // -5 give 30 + (-5) = 25.
        if(null==addnlLinePriceTotal){
            addnlLinePriceTotal = getAdditionalLinePriceSubtotal()+getAdditionalLinePriceLineAdjustmentTotal();
        }

        return addnlLinePriceTotal;
    }

    /**
     * Price times the priced item line quantity, or 0.0 when no price is set.
     */
    private Double getAdditionalLinePriceSubtotal() {
        // Quantity is read from the priced item line on each call and must be non-null whenever a
        // price is set.
        return null==getPrice() ?
            0.0 :
            getPrice().doubleValue() * pricedItemLine.getQuantity().doubleValue();
    }

    private Double addnlLinePriceAdjustmentTotal = null;
    
    /**
     * Sums the applied line adjustments; when negative line totals are not allowed,
     * the total is capped so the line total does not drop below zero.
     */
    public Double getAdditionalLinePriceLineAdjustmentTotal() {
        // The cached result is computed from the line adjustments of this price type, and null or
        // NaN applied amounts are skipped.
        if (null == addnlLinePriceAdjustmentTotal) {
            YPMPricedItemLineImpl pil = (YPMPricedItemLineImpl) pricedItemLine;
            addnlLinePriceAdjustmentTotal = 0.0;
            List<YPMAdjustment> templineAdjustmentList = getLineAdjustmentList();
            if (!YFCElement.isVoid(templineAdjustmentList)) {
                for (YPMAdjustment adj : templineAdjustmentList) {
                    if (!YFCObject.isVoid(adj.getAdjustment_Applied())
                            && !adj.getAdjustment_Applied().isNaN())
                        addnlLinePriceAdjustmentTotal += adj.getAdjustment_Applied();
                }
            }
            // Caps the discount when negative line totals are not allowed. For example, a subtotal
            // of 30 and adjustments summing to -40 give -10, which is below zero, so the total
            // becomes -30 and the line total becomes 0.
            if (!pil.getPriceableLine().getPriceableEntity().isNegativeLineTotalAllowed()
                    && YFCDoubleUtils.lessThan((getAdditionalLinePriceSubtotal() + addnlLinePriceAdjustmentTotal),
                            0.0))
                addnlLinePriceAdjustmentTotal = -getAdditionalLinePriceSubtotal();
        }
        return addnlLinePriceAdjustmentTotal;
    }

    List<YPMAdjustment> lineAdjustmentList = null;

    /**
     * getLineAdjustmentList()
     *
     * Returns the line adjustments of the priced item line
     * which apply to the price type represented by this line price.
     * 
     * {@inheritDoc}
     */
    @Override
    public List<YPMAdjustment> getLineAdjustmentList() {
        if(null==lineAdjustmentList) {
            // Asks the item line for its adjustments filtered to this price type name; a null
            // result is not cached, so the next call asks again.
            lineAdjustmentList = pricedItemLine.getLineAdjustmentList(true, getPriceTypeName());
        }
        return lineAdjustmentList;
    }
    
    List<YPMAdjustment> orderAdjustmentList = null;

    @Override
    public List<YPMAdjustment> getOrderAdjustmentList() {
        if(null==orderAdjustmentList) {
            // The line index comes from the item line's own priceable line, and the list stays
            // null (and is looked up again) while the priced entity has no rule state.
            YPMPricedItemLineImpl pil = (YPMPricedItemLineImpl) pricedItemLine;	
            if (pil.getPricedEntity().getRuleState() != null) {	
                orderAdjustmentList = pil.getPricedEntity().getRuleState().getOrderAdjusmtentList(
                        new Integer(pil.getPriceableLine().getLineIndex()), true, getPriceTypeName());
            }
        }

        return orderAdjustmentList;
    }
    
    private List<YPMAdjustment> applicableManualRuleList = null;

    public void setApplicableManualRuleList(List<YPMAdjustment> applicableManualRuleList) {
        this.applicableManualRuleList = applicableManualRuleList;
    }

    public List<YPMAdjustment> getApplicableManualRuleList() {
        YPMPricedItemLineImpl pil = (YPMPricedItemLineImpl) pricedItemLine;	

        // A list given through the setter wins. Otherwise, the rule state's list is returned
        // without being stored, so each call queries the rule state again; with no rule state the
        // result is null.
        if (applicableManualRuleList == null) {
            if (pil.getPricedEntity().getRuleState() != null) {	
                return pil.getPricedEntity().getRuleState().getApplicableManualRuleList(
                        new Integer(priceableEntityLine.getLineIndex()), true, getPriceTypeName());
            }
        }
        return applicableManualRuleList;
    }
    
    private List<YPMPricedManualRuleAdjustment> pricedManualRuleAdjustmentList = null;
    private List<YPMPricedManualRuleAdjustment> pricingManualRuleAdjustmentList = null;

    public void setPricedManualRuleAdjustmentList(List<YPMPricedManualRuleAdjustment> pricedManualRuleAdjustmentList) {
        this.pricedManualRuleAdjustmentList = pricedManualRuleAdjustmentList;
    }

    public List<YPMPricedManualRuleAdjustment> getPricedManualRuleAdjustmentList() {
        // Resolution order: the list set through the setter, then the rule state's execution
        // status list (not cached), then a list rebuilt once from the input additional line price
        // and cached in pricingManualRuleAdjustmentList.
        if (pricedManualRuleAdjustmentList == null) {
            YPMPricedItemLineImpl pil = (YPMPricedItemLineImpl) pricedItemLine;	
            if (pil.getPricedEntity().getRuleState() != null) {	
                return pil.getPricedEntity().getRuleState().getManualRuleExecutionStatusList(new Integer(priceableEntityLine.getLineIndex()), true, getPriceTypeName());
            }

            if (pricingManualRuleAdjustmentList == null) {
                // Starts as an empty list, so a caller gets an empty list rather than null when no
                // input price matches or the match has no manual rule adjustments.
                pricingManualRuleAdjustmentList = new ArrayList<>();
                List<YPMPricingAddnlLinePrice> inputALPs = priceableEntityLine.getAdditionalLinePriceList();
                // We'll find the match based on price type
                YPMPricingAddnlLinePrice inputALP = null;
                // The first input price whose price type name equals this one is used, and any
                // later matches are ignored.
                for (YPMPricingAddnlLinePrice palp : inputALPs) {
                    if (YFCCommon.equals(palp.getPriceTypeName(), getPriceTypeName())) {
                        inputALP = palp;
                        break;
                    }
                }
                if (inputALP != null) {
                    List<YPMManualRuleLineAdjustment> inputManualRuleAdjustmentList = inputALP
                            .getManualRuleAdjustmentList();
                    if (inputManualRuleAdjustmentList != null) {
                        for (YPMManualRuleLineAdjustment inputManualRuleAdjustment : inputManualRuleAdjustmentList) {
                            // Each input manual rule adjustment is wrapped in a new priced
                            // adjustment, keeping the input order.
                            YPMPricedManualRuleAdjustmentImpl aManualRuleAdjustment = new YPMPricedManualRuleAdjustmentImpl(
                                    inputManualRuleAdjustment);
                            pricingManualRuleAdjustmentList.add(aManualRuleAdjustment);
                        }
                    }
                }
            }
            return pricingManualRuleAdjustmentList;
        }
        return pricedManualRuleAdjustmentList;
    }

    /**
     * Set from the pricelist struct in construction, or by the superclass while reading XML.
     */
    YPM_Pricelist_Line selectedPricelistLine = null;

    public void setSelectedPricelistLine(YPM_Pricelist_Line selectedPricelistLine) {
        this.selectedPricelistLine = selectedPricelistLine;
    }

    public YPM_Pricelist_Line getSelectedPricelistLine() {
        return selectedPricelistLine;
    }

    /**
     * Header of the child pricelist; getXML writes its key and readXML restores it from that key.
     */
    YPM_Pricelist_Header childPricelistHeader = null;
    static {
        _attrMap.put("LinePriceID", "LinePriceID");
        _attrMap.put("PriceTypeName", "PriceTypeName");
        _attrMap.put("IsPriceLocked", "IsPriceLocked");
        _attrMap.put("RecurringType", "RecurringType");
        // The XML name IsPriceTypeForInformationOnly maps to the property IsPriceTypeForInfoOnly,
        // so here the two names differ.
        _attrMap.put("IsPriceTypeForInformationOnly", "IsPriceTypeForInfoOnly");
        _attrMap.put("Price", "Price");
        _attrMap.put("SelectedPricelistLine", "SelectedPricelistLine");
        _attrMap.put("LineAdjustments", "LineAdjustmentList");
        _attrMap.put("OrderAdjustments", "OrderAdjustmentList");

        // These entries expose derived values, such as the lazily resolved description, the capped
        // adjustment total and the cached line total.
        _attrMap.put("Description" , "Description");
        _attrMap.put("LineAdjustment" , "AdditionalLinePriceLineAdjustmentTotal");
        _attrMap.put("LineTotal" , "AdditionalLinePriceLineTotal");
        // ManualRuleAdjustments is read through getPricedManualRuleAdjustmentList, so its output
        // follows that method's resolution order.
        _attrMap.put("ManualRuleAdjustments", "PricedManualRuleAdjustmentList");
        _attrMap.put("ApplicableManualRules", "ApplicableManualRuleList");
    }

    public void setChildPricelistHeader(YPM_Pricelist_Header childPricelistHeader) {
        this.childPricelistHeader = childPricelistHeader;
    }

    public YPM_Pricelist_Header getChildPricelistHeader() {
        return childPricelistHeader;
    }

    @Override
    public YFCElement getXML(YFCDocument outDoc, YFCElement template) {
        // Uses the default element name AdditionalLinePrice.
        return getXML(outDoc, template, "AdditionalLinePrice");
    }

    @Override
    public YFCElement getXML(YFCDocument outDoc, YFCElement template, String elementName) {
        
        // The superclass writes the registered properties first; this method then adds the child
        // pricelist header details to the SelectedPricelistLine element it produced.
        YFCElement outElem = super.getXML(outDoc, template, elementName);
        /**
         * Set the ChildPricelistHeaderKey on the selected pricelist line
         * (empty when there is no child header) unless a template
         * leaves that attribute out.
         */
        YFCElement selectedPLL = outElem.getChildElement("SelectedPricelistLine");
        
        if (selectedPLL != null 
                && ( template== null || template.getChildElement("SelectedPricelistLine").hasAttribute("ChildPricelistHeaderKey"))) {
            // The attribute is first written empty so that it is always present, and it is
            // overwritten with the key only when a child header exists.
            selectedPLL.setAttribute("ChildPricelistHeaderKey", "");
            if (getChildPricelistHeader() != null)
                selectedPLL.setAttribute("ChildPricelistHeaderKey", getChildPricelistHeader().getPricelist_Header_Key());
        }
        
        /**
         * The child pricelist header element is only appended
         * when the template asks for it.
         */
        if(selectedPLL !=null && getChildPricelistHeader() != null && template != null) {
            // Requires the template to have a SelectedPricelistLine child; the header element is
            // written with the template's ChildPricelistHeader subelement as its own template.
            YFCElement tmplChildPricelistHeader = template.getChildElement("SelectedPricelistLine").getChildElement("ChildPricelistHeader");
            if (tmplChildPricelistHeader != null) {
                YFCElement elemChildPricelistHeader = getChildPricelistHeader().getXML(outDoc, tmplChildPricelistHeader, "ChildPricelistHeader");
                selectedPLL.appendChild(elemChildPricelistHeader);
            }
        }
        return outElem;
    }

    @Override
    public void readXML(YFCElement eAddnlLinePrice) {
        // The superclass reads the registered attributes and child elements first, creating child
        // objects through getNewObjectForElementName.
        super.readXML(eAddnlLinePrice);
        YFCElement selectedPricelistLineElem = eAddnlLinePrice.getChildElement("SelectedPricelistLine");
        if(null != selectedPricelistLineElem){
            String childPlHdrKey = selectedPricelistLineElem.getAttribute("ChildPricelistHeaderKey");          
            if(!isVoid( childPlHdrKey)){
                // Looks up the header in the cache by its key alone, leaving the other lookup
                // arguments null.
                YPM_Pricelist_Header plHeader = YPMFactory.getInstance().getCache(oCtx).getPricelistHeader(
                        oCtx, 
                        childPlHdrKey, 
                        null, null, null
                        );
                // Not in the cache: keep a header that only carries the key
                if(plHeader == null){
                    // A header holding only the key still lets getXML write the same
                    // ChildPricelistHeaderKey back out.
                    plHeader = YPM_Pricelist_Header.newInstance(oCtx);
                    plHeader.setPricelist_Header_Key(childPlHdrKey);
                }
                setChildPricelistHeader(plHeader);
            }
            // Expects getSelectedPricelistLine() to be non-null here, since it reads the quantity
            // tiers from the same element.
            getSelectedPricelistLine().readPricelistLineQtyTierListXML(selectedPricelistLineElem);
            /*
             * Drop the selected pricelist line element unless the priced entity
             * has a grouped lowest pricelist line.
             */
            if(isVoid(pricedItemLine) || isVoid(((YPMPricedItemLineImpl)pricedItemLine).getPricedEntity().getGroupedLowestPricelistLine()))
                eAddnlLinePrice.removeChild(selectedPricelistLineElem);
        }
    }

    @Override
    public Object getNewObjectForElementName(String sElementName) {
        // A null or empty element name gives null, the same result as an unrecognized name.
        if (YFCCommon.isVoid(sElementName))
            return null;
        switch (sElementName) {
            case "LineAdjustments" :
                return new ArrayList<YPMAdjustment>();
            case "Adjustment" :
            case "ApplicableManualRule" :
                // Both Adjustment and ApplicableManualRule elements become adjustments bound to
                // this line, its entity and its price type name.
                return new YPMAdjustmentImpl(oCtx, priceableEntityLine.getPriceableEntity(), priceableEntityLine, getPriceTypeName());
            case "SelectedPricelistLine" :
                // Gives a new pricelist line instance for the selected line, which readXML later
                // fills with quantity tiers.
                return YPM_Pricelist_Line.newInstance(oCtx);
            case "ApplicableManualRules" :
                return new ArrayList<YPMAdjustment>();
        }
        // Any other element name gives null, so no object is created for it.
        return null;
    }

}
