/*
 * Holds the priced result of one line of a priceable entity, and reads and writes it as XML. Price
 * getters such as line, list, extended and adjustment prices are lazy: while the owning entity's
 * rule state is absent or not in process, a null field is filled first from the rule state entry
 * under the line's path, else derived from other getters. List and adjustment values come from the
 * selected pricelist line and child pricelist header, extended price from unit price times
 * quantity, and line price from extended plus additional line prices. Setters overwrite cached
 * values, and additional prices are kept per price type in a map whose list view is rebuilt only
 * when marked dirty.
 */
package com.pelmevel.ypm.business.price.item.priced;

import com.comergent.api.appservices.rulesEngine.IStateEntry;
import com.pelmevel.shared.dbi.YPM_Pricelist_Header;
import com.pelmevel.shared.dbi.YPM_Pricelist_Line;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.YPMFactory;
import com.pelmevel.shared.ypm.priced.YPMAdjustment;
import com.pelmevel.shared.ypm.priced.YPMPricedAddnlLinePrice;
import com.pelmevel.shared.ypm.priced.YPMPricedItem;
import com.pelmevel.shared.ypm.priced.YPMPricedItemLine;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntityLine;
import com.pelmevel.ypm.business.cartPricer.apps.PricelistLineHeaderStruct;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.price.YPMPricedEntity;
import com.pelmevel.ypm.business.price.order.priced.YPMModificationTypeImpl;
import com.pelmevel.ypm.util.YPMXMLAwareSupport;
import com.pelmevel.ysc.util.YSCDoubleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YPMPricedItemLineImpl extends YPMXMLAwareSupport implements
		YPMPricedItemLine {

	/**
	 * Source of item, line id, quantity, unit of measure and flags; those getters copy its values
	 * on first use.
	 */
	private IYPMPriceableEntityLine priceableLine = null;
	/**
	 * Owning entity; its rule state decides whether lazy price getters compute, and supplies
	 * rule-engine values and adjustment lists.
	 */
	protected YPMPricedEntity pricedEntity = null;
	/**
	 * Position of the line within its entity; it forms the rule state path and is the key for line
	 * adjustment lookups.
	 */
	private int lineIndex = -1;
	private YFSContext oCtx = null;
	private String path = null;

	public YPMPricedItemLineImpl(YFSContext oCtx, int lineIndex,
			IYPMPriceableEntityLine lineItem, YPMPricedEntity pricedEntity) {
		super();
		this.pricedEntity = pricedEntity;
		this.priceableLine = lineItem;
		this.lineIndex = lineIndex;
		this.oCtx = oCtx;
	}

	/**
	 * Built once and cached, e.g. index 3 gives "line[3]"; this string is the path used to find
	 * this line's entries in the rule state.
	 */
	private String getPath() {
		if (null == path) {
			path = new StringBuffer("line[").append(lineIndex).append("]").toString();
		}
		return path;
	}

	protected IYPMPriceableEntityLine getPriceableLine() {
		return priceableLine;
	}

	protected YPMPricedEntity getPricedEntity() {
		return pricedEntity;
	}

	// ChildPricelistHeader
	private YPM_Pricelist_Header childPLH = null;

	public YPM_Pricelist_Header getChild_Pricelist_Header() {
		return childPLH;
	}

	public void setChild_Pricelist_Header(YPM_Pricelist_Header plh) {
		this.childPLH = plh;
	}

	// LinePrice
	private Double linePrice = null;

	/**
	 * While a rule run is in process this returns only what was already cached or set, which may
	 * be null. A value from the rule state wins over the derived sum.
	 */
	public Double getLine_Price() {
		// ruleState may be null
		if(linePrice==null && ((pricedEntity.getRuleState() == null || !pricedEntity.getRuleState().IsInProcess()))) {			
            if (pricedEntity.getRuleState() != null) {
            	linePrice = getNumericValue("linePrice");
            }
            
			// The line price is derived when an extended price exists, or when the additional line
			// price is not void. An extended price of 20 and an additional price of 5 give 25, and a
			// void part counts as 0.
			if (null == linePrice
					&& (!isVoid(getExtended_Price()) || !isVoid(getAdditionalLinePrice()))) {
				linePrice = (isVoid(getExtended_Price()) ? 0d
						: getExtended_Price())
						+ (isVoid(getAdditionalLinePrice()) ? 0d
								: getAdditionalLinePrice());
			}
    }
    return linePrice;    
  }        
			
   public void setLine_Price(Double amount) {
	    this.linePrice = amount;
  }

	// AdditionalLinePrice
	private Double addnlLinePrice = null;

	/**
	 * Derived as the sum of price times quantity over entries not flagged info-only; with quantity
	 * 4, entries priced 2 and 3 where the second is info-only give 8. With no entries the result
	 * is 0, and the cached value is kept until setAdditionalLinePrice replaces it.
	 */
	public Double getAdditionalLinePrice() {
		// ruleState may be null
		if (addnlLinePrice == null && ((pricedEntity.getRuleState() == null || !pricedEntity.getRuleState().IsInProcess()))) {				
            if (pricedEntity.getRuleState() != null) {
            	addnlLinePrice = getNumericValue("addnlLinePrice");
            }
			
			if (null == addnlLinePrice) {
				addnlLinePrice = 0d;
				if (null == getAdditionalLinePriceList()) {
					return addnlLinePrice;
				}
				for (YPMPricedAddnlLinePrice alp : getAdditionalLinePriceList()) {
					if (!alp.getIsPriceTypeForInfoOnly())
						addnlLinePrice = addnlLinePrice
								+ (alp.getPrice() * getQuantity());
				}
			}
    }
    
    return addnlLinePrice;
	}

	public void setAdditionalLinePrice(Double amount) {
		this.addnlLinePrice = amount;
	}

	// AdditionalLinePriceAdjustment
	private Double addnlLinePriceAdjustment = null;

	/**
	 * Unlike the other lazy getters nothing is derived here: without a rule state value the result
	 * stays null.
	 */
	public Double getAdditionalLinePriceAdjustment() {
		// ruleState may be null
		if (addnlLinePriceAdjustment == null && ((pricedEntity.getRuleState() == null || !pricedEntity.getRuleState().IsInProcess()))) {
			
            if (pricedEntity.getRuleState() != null) {
            	addnlLinePriceAdjustment = getNumericValue("addnlLinePriceAdjustment");
            }
			
            if (null == addnlLinePriceAdjustment) {
				return addnlLinePriceAdjustment;
            }
    }
    return addnlLinePriceAdjustment;
  }

	public void setAdditionalLinePriceAdjustment(Double amount) {
		this.addnlLinePriceAdjustment = amount;
	}

	// Selected_Pricelist_Line
	private YPM_Pricelist_Line pricelistLine = null;

	@Override
	public YPM_Pricelist_Line getSelected_Pricelist_Line() {
		return this.pricelistLine;
	}

	public void setSelected_Pricelist_Line(YPM_Pricelist_Line pricelistLine) {
		this.pricelistLine = pricelistLine;
	}

	// ListPrice
	private Double listPrice = null;

	/**
	 * Computed only when a unit price has been assigned; otherwise it stays null. Without a
	 * selected pricelist line the price-locked list price is used.
	 */
	public Double getList_Price() {
		// ruleState may be null
		if (listPrice == null && ((pricedEntity.getRuleState() == null || !pricedEntity.getRuleState().IsInProcess()))) {
			if (getUnit_Price() != null) {
				// there was a unit price assigned...need to get the list price
				// and adjustment info
				YPM_Pricelist_Header childPlHdr = getChild_Pricelist_Header();
				YPM_Pricelist_Line pricelistLine = getSelected_Pricelist_Line();
				if (pricelistLine == null) { // no pricelist line, use the price locked list price
					listPrice = getPriceLockedList_Price();
					
                } else if (childPlHdr == null) {
						// no child pricelist header, prices must be
						// from top level header directly
						listPrice = pricelistLine.getList_Price();
					} else {
					// has a child pricelist, apply the pricelist line
					// adjustments to its list price
					Double baseListPrice = pricelistLine.getList_Price();
					Double absAdj = pricelistLine.getAbsolute_Adjustment();
					Double percentAdj = pricelistLine.getPercent_Adjustment();
					
					listPrice = baseListPrice;
					
					if (absAdj != null)
						listPrice = baseListPrice + absAdj;
					if (percentAdj != null)
						listPrice = baseListPrice + (baseListPrice * (percentAdj/100d));
					
        }
    }
    return listPrice;
    }
    
    return listPrice;
	}

	// Price locked list price
  private Double priceLockedList_price = null;
  
  public Double getPriceLockedList_Price() {
  	return priceLockedList_price;
  }

  public void setList_Price(Double amount) {
		this.listPrice = amount;
	}

	// PercentAdjustment
	private Double percentAdjustment = null;

	/**
	 * A child pricelist header's percent override takes precedence over the selected line's
	 * percent adjustment; with neither, or with no unit price, the result stays null.
	 */
	public Double getPercent_Adjustment() {
		// ruleState may be null
		if (percentAdjustment == null && ((pricedEntity.getRuleState() == null || !pricedEntity.getRuleState().IsInProcess()))) {
			if (getUnit_Price() != null) {
				YPM_Pricelist_Header childPlHdr = getChild_Pricelist_Header();
				YPM_Pricelist_Line pricelistLine = getSelected_Pricelist_Line();
				if (childPlHdr != null) {
					percentAdjustment = childPlHdr
							.getPercent_Adjustment_Override();
				} else if (pricelistLine != null) {
					percentAdjustment = pricelistLine.getPercent_Adjustment();
        }
      }
      return percentAdjustment;
    }
    return percentAdjustment;
	}

	public void setPercent_Adjustment(Double amount) {
		this.percentAdjustment = amount;
	}

	// AbsoluteAdjustment
	private Double absoluteAdjustment = null;

	/**
	 * Same precedence as getPercent_Adjustment: the child header's absolute override first, then
	 * the selected pricelist line's absolute adjustment.
	 */
	public Double getAbsolute_Adjustment() {
		// ruleState may be null
		if (absoluteAdjustment == null && ((pricedEntity.getRuleState() == null || !pricedEntity.getRuleState().IsInProcess()))) {
			if (getUnit_Price() != null) {
				YPM_Pricelist_Header childPlHdr = getChild_Pricelist_Header();
				YPM_Pricelist_Line pricelistLine = getSelected_Pricelist_Line();
				if (childPlHdr != null) {
					absoluteAdjustment = childPlHdr
							.getAbsolute_Adjustment_Override();
				} else if (pricelistLine != null) {
					absoluteAdjustment = pricelistLine.getAbsolute_Adjustment();
        }
      }
      return absoluteAdjustment;
    }
    return absoluteAdjustment;
	}

	public void setAbsolute_Adjustment(Double amount) {
		this.absoluteAdjustment = amount;
	}

	// UnitPrice
	private Double unitPrice = null;

	/**
	 * Unit price is never derived here; it must be set before list price, adjustments, extended
	 * price or line adjustment can be computed.
	 */
	public Double getUnit_Price() {
	    return unitPrice;
  }
	
	public void setUnit_Price(Double unitPrice) {
    this.unitPrice = unitPrice;
	}

	// AdditionalLinePrice-ForPriceType
	protected Map<String, YPMPricedAddnlLinePrice> priceTypeToAddnlPrice = null;

	@Override
	public YPMPricedAddnlLinePrice getAddnlPriceForPriceType(
			String sPriceTypeName) {
		return priceTypeToAddnlPrice != null ? priceTypeToAddnlPrice
				.get(sPriceTypeName) : null;
	}

	// updateAddnlPriceForPriceType
	public void setAddnlPriceForPriceType(PricelistLineHeaderStruct pllHeadStruct){
		YPMPricedAddnlLinePriceImpl newAddnlLinePrice = new YPMPricedAddnlLinePriceImpl(oCtx, this, getPriceableLine(), pllHeadStruct);
		YPMPricedAddnlLinePrice prevAddnlLinePrice =  getAddnlPriceForPriceType(pllHeadStruct.getPricelist_Line().getPrice_Type_Name());
		if (prevAddnlLinePrice != null && prevAddnlLinePrice.propogateInfoOnly()){
			newAddnlLinePrice.setIsPriceTypeForInfoOnly(prevAddnlLinePrice.getIsPriceTypeForInfoOnly());
		}
		setAddnlPriceForPriceType(newAddnlLinePrice);
	}
	/**
	 * Creates the map on first use. Marking the list dirty makes the next
	 * getAdditionalLinePriceList rebuild from the map values.
	 */
	public void setAddnlPriceForPriceType(YPMPricedAddnlLinePrice addnlPrice) {
		if (null == priceTypeToAddnlPrice)
			priceTypeToAddnlPrice = new HashMap<String, YPMPricedAddnlLinePrice>();
		priceTypeToAddnlPrice.put(addnlPrice.getPriceTypeName(), addnlPrice);
		// Need to set the flag to dirty so that additionalLinePriceList can be populated again
		isAdditionalLinePriceListDirty = true;
	}

	// AdditionalLinePriceList
	// Don't re-generate list if there is no change.
	private boolean isAdditionalLinePriceListDirty = true;
	private List<YPMPricedAddnlLinePrice> additionalLinePriceList = null;
	/**
	 * Returns the cached list unless dirty; a rebuild copies the map values into a new list, empty
	 * when the map is null or empty. Its order follows HashMap iteration, not insertion.
	 */
	public List<YPMPricedAddnlLinePrice> getAdditionalLinePriceList() {
		if (!isAdditionalLinePriceListDirty)
			return additionalLinePriceList;
		
		List<YPMPricedAddnlLinePrice> ret = new ArrayList<YPMPricedAddnlLinePrice>();
		if (null != priceTypeToAddnlPrice && !priceTypeToAddnlPrice.isEmpty())
			ret.addAll(priceTypeToAddnlPrice.values());
		additionalLinePriceList = ret;
		isAdditionalLinePriceListDirty = false;
		return ret;
	}

	/**
	 * Refills the map from the given list and then caches that same list as clean, so the getter
	 * returns the caller's list, duplicates included, while the map holds one entry per price
	 * type. A null list leaves the map empty and makes the getter return null until another entry
	 * is added.
	 */
	public void setAdditionalLinePriceList(
			List<YPMPricedAddnlLinePrice> addnlLinePriceList) {
		if (null != priceTypeToAddnlPrice)
			priceTypeToAddnlPrice.clear();
		if (null != addnlLinePriceList) {
			for (YPMPricedAddnlLinePrice alp : addnlLinePriceList)
				setAddnlPriceForPriceType(alp);
		}
		additionalLinePriceList = addnlLinePriceList;
		isAdditionalLinePriceListDirty = false;
	}

	// Generic helper method for getting the value of a DOUBLE value from 
	// a property
	protected Double getNumericValue(String propertyName) {
		if (pricedEntity.getRuleState() == null)
			return null;
		YPMRuleEngineState state = pricedEntity.getRuleState();
		IStateEntry numericStateEntry = state.getStateEntry(getPath(), propertyName);
		if (numericStateEntry == null || numericStateEntry.getProperty() == null)
			return null;
		Double ret = null;
		if (_cat.isVerboseEnabled())
			_cat.verbose("property: " + propertyName  + " for line: " + lineIndex + " is " + numericStateEntry.getProperty().getValue());
		ret = (Double) numericStateEntry.getProperty().getValue();
		return ret;
	}

	// ItemID
	private String itemID = null;

    /**
     * Copied from the priceable line on first call; a null from there is fetched again on the next
     * call.
     */
    public String getItem_Id(){
    	if (itemID == null)
    		itemID = priceableLine.getItem_Id();
    	return itemID;
	}
	// LineID
	private String lineID = null;

	public String getLine_Id() {
		if (null == lineID)  
			lineID = priceableLine.getLine_Id();
		return lineID;
	}

	public void setLine_Id(String id) {
		this.lineID = id;
	}

	// Quantity
	private Double quantity = null;
	
	@Override
	public Double getQuantity() {
		if (null == quantity)
			quantity = priceableLine.getQuantity();
		return quantity;
	}

	/**
	 * Also records the value as the new quantity, which nothing else in this class changes.
	 */
	public void setQuantity(Double quantity) {
		this.quantity = quantity;
		this.newQuantity = quantity;
	}

	// UnitOfMeasure
	private String uom = null;

	public String getUom() {
		if (null == uom)
			uom = priceableLine.getUom();
		return uom;
	}

	// ExtendedPrice
	private Double extendedPrice = null;

	/**
	 * Computed only when a unit price exists. Without a rule state value it is unit price times
	 * quantity, rounded by YSCDoubleUtils using the entity's enterprise and seller organization
	 * codes, so the entity must be a YPMPricedItem here or the cast throws ClassCastException.
	 */
	public Double getExtended_Price() {
		// ruleState may be null
		if (extendedPrice == null && ((pricedEntity.getRuleState() == null || !pricedEntity.getRuleState().IsInProcess()))) {		
		if (getUnit_Price() != null) {

				if (pricedEntity.getRuleState() != null) {
        	extendedPrice = getNumericValue("extendedPrice");
        }
        
				if (null == extendedPrice) {
					Double unitPrice = getUnit_Price();
					extendedPrice = unitPrice * getQuantity();
					/* round off the extended price if it is not null */
					String enterpriseCode = ((YPMPricedItem) pricedEntity).getEnterprise_Code();
					if (extendedPrice != null)
    
						extendedPrice = YSCDoubleUtils.roundOffPrice(oCtx,
								enterpriseCode, ((YPMPricedItem) pricedEntity)
										.getSeller_Organization_Code(),
								extendedPrice);
				}
      }
			return extendedPrice;
		} 
		return extendedPrice;
	}

	public void setExtended_Price(Double amount) {
		this.extendedPrice = amount;
	}

	// LineAdjustment;
	private Double lineAdjustment = null;

	/**
	 * With a unit price and no rule state value this defaults to 0; without a unit price it stays
	 * null.
	 */
	public Double getLine_Adjustment() {
		// ruleState may be null
		if (lineAdjustment == null && ((pricedEntity.getRuleState() == null || !pricedEntity.getRuleState().IsInProcess()))) {
			if (getUnit_Price() != null) {
            if (pricedEntity.getRuleState() != null) {
            	lineAdjustment = getNumericValue("lineAdjustment");
            }
				if (null == lineAdjustment)
					lineAdjustment = new Double(0);
			}
			return lineAdjustment;
		}
		return lineAdjustment;
	}
	
	public void setLine_Adjustment(Double amount) {
		this.lineAdjustment = amount;
	}
	
    @Override
    public YFCElement getXML(YFCDocument outDoc, YFCElement template, String elementName) {
    	YFCElement outElem = super.getXML(outDoc, template, elementName);
    	YFCElement selectedPLL = outElem.getChildElement("SelectedPricelistLine");
    	if (selectedPLL != null) {
    		if (	// no template, so the ChildPricelistHeaderKey attribute is output
    				template == null
    				// or, the template's SelectedPricelistLine element has the attribute
    				|| template.getChildElement("SelectedPricelistLine").hasAttribute("ChildPricelistHeaderKey")) {
    			selectedPLL.setAttribute("ChildPricelistHeaderKey", ""); // get rid of whatever may be in this attribute
	    		if (getChild_Pricelist_Header() != null)
	    			// and if there is a child pricelist header, set it to the correct value
	        		selectedPLL.setAttribute("ChildPricelistHeaderKey", getChild_Pricelist_Header().getPricelist_Header_Key());
    		}
    	}
    	if (selectedPLL != null && getChild_Pricelist_Header() != null && template != null) {
	    	// there's a child pricelist header, lets drop in the child pricelist header element in if its in the incoming template
	    	YFCElement tmplChildPricelistHeader = template.getChildElement("SelectedPricelistLine").getChildElement("ChildPricelistHeader");
	    	if (tmplChildPricelistHeader != null) {
	    		YFCElement elemChildPricelistHeader = getChild_Pricelist_Header().getXML(outDoc, tmplChildPricelistHeader, "ChildPricelistHeader");
	    		selectedPLL.appendChild(elemChildPricelistHeader);
			}
		}
		return outElem;
    }

    /**
     * Shared by all instances: keys are XML names, values are property names that match the
     * getters and setters, e.g. ItemID to Item_Id for getItem_Id. It is handed to the XML support
     * base class through getRegisteredXMLAttributeMap.
     */
    private static Map<String, String> _attrMap = new HashMap<String, String>();
    static {
        _attrMap.put("LineID", "Line_Id");
        _attrMap.put("ItemID", "Item_Id");
        _attrMap.put("UnitOfMeasure", "Uom");
        _attrMap.put("ListPrice", "List_Price");
        _attrMap.put("PercentAdjustment", "Percent_Adjustment");
        _attrMap.put("AbsoluteAdjustment", "Absolute_Adjustment");
        _attrMap.put("UnitPrice", "Unit_Price");
        _attrMap.put("Quantity", "Quantity"); 
        _attrMap.put("ExtendedPrice", "Extended_Price");
        _attrMap.put("LineAdjustment", "Line_Adjustment");
        _attrMap.put("LinePrice", "Line_Price");
        _attrMap.put("LineAdjustments", "LineAdjustmentList");
        _attrMap.put("SelectedPricelistLine", "Selected_Pricelist_Line");
        _attrMap.put("AdditionalLinePrices", "AdditionalLinePriceList");
        _attrMap.put("AdditionalLinePrice", "AdditionalLinePrice");
        _attrMap.put("AdditionalLinePriceAdjustment", "AdditionalLinePriceAdjustment");
        
    }

    
    @Override
    public Map<String, String> getRegisteredXMLAttributeMap() {
        return _attrMap;
    }

    // Adjustments
		private List<YPMAdjustment> lineAdjustmentList = null;

    /**
     * Once a list has been set it is returned; otherwise the rule state's adjustments for this
     * line index under the default price type are returned, or null without a rule state.
     */
    public List<YPMAdjustment> getLineAdjustmentList_2() {
    	if (lineAdjustmentList == null  && pricedEntity.getRuleState() != null) {
    		return pricedEntity.getRuleState().getLineAdjustmentList(Integer.valueOf(lineIndex), true, YPMConstants.YPM_DEFAULT_PRICE);
    	}
	return lineAdjustmentList;
    }

    public java.util.Collection getLineAdjustmentList() {
        return getLineAdjustmentList_2();
    }
    
    @Override
    public List<YPMAdjustment> getLineAdjustmentList(boolean priceTypeSpecific, String sPriceTypeName) {
        return pricedEntity.getRuleState() != null ? pricedEntity.getRuleState().getLineAdjustmentList(Integer.valueOf(lineIndex), priceTypeSpecific, sPriceTypeName) : null;
    }
    
    
    
    public void setLineAdjustmentList(List<YPMAdjustment> lineAdjustmentList) {
        this.lineAdjustmentList = lineAdjustmentList;
    }
    
    @Override
	public void readXML(YFCElement lineElem){
		// adjustments read are kept by the line (the getter otherwise gives a new list from the rule state each call)
		if (lineElem.getChildElement("LineAdjustments") != null)
			setLineAdjustmentList(new ArrayList<YPMAdjustment>());
		// The base read must run first: it creates the selected pricelist line through
		// getNewObjectForElementName, and the quantity tier read below depends on it.
		super.readXML(lineElem);
        // do any extra initialization of a new child element
        YFCElement selectedPricelistLineElem = lineElem.getChildElement("SelectedPricelistLine");
        if (selectedPricelistLineElem != null) {
        	// initialize child pricelist header
        	String childPlHdrKey = selectedPricelistLineElem.getAttribute("ChildPricelistHeaderKey");
        	if (!isVoid(childPlHdrKey)) {
            // A key missing from the cache still yields a header object that carries only the key,
            // so getXML can write it back.
            YPM_Pricelist_Header plHeader = YPMFactory.getInstance().getCache(oCtx).getPricelistHeader(oCtx, childPlHdrKey, null, null, null);
        		if (plHeader == null) {
        			plHeader = YPM_Pricelist_Header.newInstance(oCtx);
        			plHeader.setPricelist_Header_Key(childPlHdrKey);
        		}
	        	setChild_Pricelist_Header(plHeader);
        	}

        	// read pricelist line qty tiers
        	this.getSelected_Pricelist_Line().readPricelistLineQtyTierListXML(selectedPricelistLineElem);
        	// Removes the SelectedPricelistLine element from the input element itself when the
        	// entity or its grouped lowest pricelist line is void.
        	if (isVoid(getPricedEntity()) == true || isVoid(getPricedEntity().getGroupedLowestPricelistLine()) == true ) {
        		lineElem.removeChild(selectedPricelistLineElem);
        	}
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Object getNewObjectForElementName(String sElementName){ // overriding the method in YPMXMLAwareSupport for derived class
		if (YFCCommon.isVoid(sElementName))
    		return null;
        // do any extra initialization of a new child element
    	if (sElementName.equals("LineAdjustments"))
    		return new ArrayList<YPMAdjustmentImpl>();
    	else if (sElementName.equals("Adjustment") || sElementName.equals("LineAdjustment")) // LineAdjustment as getXML writes it
			// the adjustment type is passed explicitly
			return new YPMAdjustmentImpl(oCtx, getPriceableLine().getPriceableEntity(), getPriceableLine(), YPMConstants.YPM_DEFAULT_PRICE);
    	else if (sElementName.equals("SelectedPricelistLine"))
    		return YPM_Pricelist_Line.newInstance(oCtx);
        else if (sElementName.equals("ModificationType"))
            return new YPMModificationTypeImpl();    
    	else if (sElementName.equals("AdditionalLinePrices"))
			return new ArrayList<YPMPricedAddnlLinePriceImpl>();
    	else if (sElementName.equals("AdditionalLinePrice"))
			return new YPMPricedAddnlLinePriceImpl(oCtx, this, getPriceableLine());
 
        return null;
		}

	public boolean isFreeGiftLine() {
		return priceableLine.isFreeGiftLine();
	}

	public boolean isPriceLocked() {
		return priceableLine.isPriceLocked();
	}
	
	// Quantity last set through setQuantity
    private double newQuantity = 0.0;
	
	public double getNewQuantity() {
        return newQuantity;
    }
}
