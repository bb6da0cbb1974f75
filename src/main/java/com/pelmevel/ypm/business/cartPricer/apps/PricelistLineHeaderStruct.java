/*
 * Pairs a pricelist line with its header, and optionally an attribute-line wrapper, to work out
 * and cache an effective unit price. getUnitPrice applies the line's adjustments first, then the
 * header's overrides, then rounds with the entity's precision and rounding mode. compareTo orders
 * pairs by that price, so sorting computes and caches each price. Callers also attach a category
 * and seller and customer assignment flags.
 */
package com.pelmevel.ypm.business.cartPricer.apps;

import com.pelmevel.shared.dbi.YPM_Pricelist_Header;
import com.pelmevel.shared.dbi.YPM_Pricelist_Line;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.customdb.YPMPricelistAttributeLineWrapper;
import com.pelmevel.ysc.util.YSCDoubleUtils;

public class PricelistLineHeaderStruct implements Comparable<PricelistLineHeaderStruct>{
	
	
	private static final YFCLogCategory _cat = YFCLogCategory.instance(PricelistLineHeaderStruct.class);
	public PricelistLineHeaderStruct(YFSContext oCtx,YPM_Pricelist_Line plLine,YPM_Pricelist_Header plHdr,
		IYPMPriceableEntity priceEntity){
		this.plHdr = plHdr;
		this.plLine = plLine;
		this.oCtx = oCtx;
		this.oPriceableEntity = priceEntity;
	}
	/**
	 * The line is read from the wrapper, so the wrapper must not be null here.
	 */
	public PricelistLineHeaderStruct(YFSContext oCtx,YPMPricelistAttributeLineWrapper wrapper, YPM_Pricelist_Header plHdr,
		IYPMPriceableEntity priceEntity){
		this.plHdr = plHdr;
		this.wrapper = wrapper;
		this.oCtx = oCtx;
		this.oPriceableEntity = priceEntity;
		this.plLine = wrapper.getPLLObj();
	}
	public boolean hasSellerAssignment() {
		return hasSellerAssignment;
	}

	public void setSellerAssignmentFlag(boolean hasSellerAssignment) {
		this.hasSellerAssignment = hasSellerAssignment;
	}

	public boolean hasCustomerAssignment() {
		return hasCustomerAssignment;
	}

	public void setCustomerAssignmentFlag(boolean hasCustomerAssignment) {
		this.hasCustomerAssignment = hasCustomerAssignment;
	}
	
	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}
	
	private YPM_Pricelist_Line plLine = null;
	private YPM_Pricelist_Header plHdr = null;
	/**
	 * Once set, this cache is returned as is, so later changes to the line or header are not
	 * reflected.
	 */
	private Double computedUnitPrice = null;
	private final int BIGGER = 1;
	private final int EQUAL = 0;
	private final int SMALLER = -1 ;
	private YFSContext oCtx = null;
	private IYPMPriceableEntity oPriceableEntity = null;
	private YPMPricelistAttributeLineWrapper wrapper = null;
	/**
	 * Stays -1 until a caller sets a category.
	 */
	private int category = -1;
	private boolean hasSellerAssignment = false;
	private boolean hasCustomerAssignment = false;
	
	public YPM_Pricelist_Line getPricelist_Line(){
		return plLine;
	}
	public YPM_Pricelist_Header getPricelist_Header(){
		return plHdr;
	}	
	public YFSContext getContext(){
		return oCtx;
	}
	public YPMPricelistAttributeLineWrapper getWrapper(){
		return wrapper;
	}
	
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("Pricelist line = ").append((plLine !=null? plLine.getPricelist_Line_Key():"null")).append(" ");
		sb.append("Pricelist is = ").append((plHdr!=null?plHdr.getPricelist_Header_Key():"null"));
		return sb.toString();
	}
	/**
	 * With list 100, percent 10 and absolute -5, the base is 100*1.1-5 = 105. Header overrides of
	 * percent -20 and absolute 2 then give 105*0.8+2 = 86 before rounding. A missing line returns
	 * null, and that result is not cached.
	 */
	public Double getUnitPrice(){
		if(computedUnitPrice !=null)
			return computedUnitPrice;
		if (plLine == null) return null;
		Double listPrice = null;
		
		// A flag of "N" (any case) takes the line's own price; otherwise the wrapper's price is
		// used if there is one.
		if ((plLine.getHas_Item_Attributes()).equalsIgnoreCase("N"))
		{
			listPrice = plLine.getList_Price();
		}else if(!YFCCommon.isVoid(wrapper)){
			listPrice = wrapper.getList_Price();
			if(_cat.isDebugEnabled())
				_cat.debug(" Listprice from Wrapper object in hdr struct " + listPrice);
		}
		
		// Missing prices and adjustments count as 0, so a line with no list price still yields a
		// price from its adjustments alone.
		listPrice = listPrice == null?0: listPrice;
		Double absoluteAdjustment = plLine.getAbsolute_Adjustment();
		absoluteAdjustment = absoluteAdjustment == null?0:absoluteAdjustment;
		Double percentAdjustment = plLine.getPercent_Adjustment();
		percentAdjustment = percentAdjustment == null?0:percentAdjustment;

		int nUnitPricision = oPriceableEntity.getPrecision_For_Unit();
		String sUnitRounding = oPriceableEntity.getRounding_For_Unit();    									

		Double baseUnitPrice = listPrice*(1+(percentAdjustment/100))+absoluteAdjustment;
		// Without a header only the line adjustments apply before rounding.
		if(plHdr==null)
			computedUnitPrice = YSCDoubleUtils.roundOffPrice(baseUnitPrice, nUnitPricision, sUnitRounding);			
		else	
		{
			Double absOverride = plHdr.getAbsolute_Adjustment_Override();
			absOverride = YFCObject.isVoid(absOverride)?0: absOverride;
			Double percentOverride = plHdr.getPercent_Adjustment_Override();
			percentOverride = YFCObject.isVoid(percentOverride)?0:percentOverride;
			Double unitPrice = baseUnitPrice*(1+(percentOverride/100))+absOverride;
			computedUnitPrice = YSCDoubleUtils.roundOffPrice(unitPrice, nUnitPricision, sUnitRounding);			
		}
		
		if(_cat.isVerboseEnabled()){			
			if(_cat.isVerboseEnabled()){
				_cat.verbose("Unit price of "+toString()+" = "+computedUnitPrice);
			}		
		}
		
		return computedUnitPrice;		
	}

	@Override
	public int compareTo(PricelistLineHeaderStruct obj){
		PricelistLineHeaderStruct comparing = obj;
		Double myUnitPrice = getUnitPrice();
		Double otherUnitPrice = comparing.getUnitPrice();
		if(myUnitPrice == null && otherUnitPrice == null)
			return EQUAL;			
		if(myUnitPrice != null && otherUnitPrice == null)
			return BIGGER;			
		if(myUnitPrice == null && otherUnitPrice != null)
			return SMALLER;			
		// Equality is exact double comparison, so prices that differ only by tiny fractions still
		// order as bigger or smaller.
		if(myUnitPrice.doubleValue()==otherUnitPrice.doubleValue())
			return EQUAL;
		else{
			if(myUnitPrice-otherUnitPrice > 0)
				return BIGGER;
			else
				return SMALLER;
		}
	}
}
