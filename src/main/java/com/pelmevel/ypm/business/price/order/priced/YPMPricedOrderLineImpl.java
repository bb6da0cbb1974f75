/*
 * Holds the priced result for one order line and extends the parent item-line pricing with
 * order-level adjustments, shipping, taxes, manual rules, extensions and additional line prices.
 * Most getters return a value that was set on this object, and when none was set they read it from
 * the priceable line or the parent's numeric store, often caching what they read. While the priced
 * entity's rule state reports in-process, several price getters compute live figures from the
 * selected pricelist line, unit price and quantity instead of deferring to the parent. Adjustment
 * lists that were never set come from the rule state, keyed by this line's index. A static map and
 * element factory let the XML-aware parent read and write the line.
 */
package com.pelmevel.ypm.business.price.order.priced;

import com.pelmevel.shared.dbi.YPM_Pricelist_Header;
import com.pelmevel.shared.dbi.YPM_Pricelist_Line;
import com.pelmevel.shared.omp.pricing.common.OMPCommonPricedTax;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.priced.YPMAdjustment;
import com.pelmevel.shared.ypm.priced.YPMModificationType;
import com.pelmevel.shared.ypm.priced.YPMPricedAddnlLinePrice;
import com.pelmevel.shared.ypm.priced.YPMPricedItem;
import com.pelmevel.shared.ypm.priced.YPMPricedManualRuleAdjustment;
import com.pelmevel.shared.ypm.priced.YPMPricedOrderLine;
import com.pelmevel.shared.ypm.priced.YPMPricedShipInfo;
import com.pelmevel.shared.ypm.priced.YPMPricedTax;
import com.pelmevel.shared.ypm.pricing.YPMExternalCouponAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMManualLineAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMManualRuleLineAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMPricingAddnlLinePrice;
import com.pelmevel.shared.ypm.pricing.YPMPricingShipInfo;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntityLine;
import com.pelmevel.ypm.business.cartPricer.apps.PricelistLineHeaderStruct;
import com.pelmevel.ypm.business.price.YPMPricedEntity;
import com.pelmevel.ypm.business.price.item.priced.YPMAdjustmentImpl;
import com.pelmevel.ypm.business.price.item.priced.YPMPricedAddnlLinePriceImpl;
import com.pelmevel.ypm.business.price.item.priced.YPMPricedItemLineImpl;
import com.pelmevel.ypm.business.price.order.pricing.YPMManualLineAdjustmentImpl;
import com.pelmevel.ypm.util.YPMXMLAwareSupport;
import com.pelmevel.ysc.util.YSCDoubleUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class YPMPricedOrderLineImpl extends YPMPricedItemLineImpl implements YPMPricedOrderLine{
	public static final YFCLogCategory _cat = YFCLogCategory.instance(YPMPricedOrderLineImpl.class);
	/**
	 * Assigned only at the end of the constructor, after the parent constructor and the ship-info
	 * and additional-price setup have run; getNewObjectForElementName and getExtended_Price read
	 * this field.
	 */
	private YFSContext oCtx = null;
	private String deliveryMethod = null;
	/**
	 * Stays null until setDelivery_Method is called, so getActualDeliveryMethod reports only an
	 * explicitly set method, never the value copied from the priceable line.
	 */
	private String actualdeliveryMethod = null;
	/**
	 * Consulted by isPriceLocked only while overrideLockedUnitPrice is true; otherwise the
	 * priceable line's lock flag wins.
	 */
	private Boolean isPriceLocked = null;
	private Double lineTotal=null;
	/**
	 * Written on every setUnit_Price call, but read back by getUnit_Price only when
	 * overrideLockedUnitPrice is true.
	 */
	private Double unitPrice = null;
	private Double orderAdjustment = null;
	private Double addnlLinePriceOrderAdjustment = null;
	private List<YPMAdjustment> orderAdjustmentList = null;
	private Double shippingAdjustment = null;
	private List<YPMAdjustment> shippingAdjustmentList = null;
   private List<YPMManualLineAdjustment> manualAdjustmentList = null;	
	private Double shippingChargeAdjustment = null;
	private Double shippingSurcharge = null;
   /**
    * Kept as the string "Y" or "N" rather than a boolean, because that string is what
    * getIsRelatedLine returns for the IsRelatedLine attribute.
    */
   protected String isRelatedLine ="N";
	private static Map<String, String> _attrMap;
   private List<YPMAdjustment> applicableManualRuleList = null;
   private List<YPMPricedManualRuleAdjustment> pricedManualRuleAdjustmentList = null;
   /**
    * Built once from the priceable line's manual rule input when no priced list exists and there
    * is no rule state, then reused on later calls.
    */
   private List<YPMPricedManualRuleAdjustment> pricingManualRuleAdjustmentList = null;
   private YFCElement extnElement = null;
   /**
    * Shared by getPricingLineTaxesList and getPricedLineTaxesList, so whichever runs first decides
    * whether the list comes from the priceable line or starts empty.
    */
   private List<? extends OMPCommonPricedTax> pricedTaxList = null;
   private String shipNode = null;
   List<YPMModificationType> modTypeList = null;
   private YPMPricedShipInfo pricedShipInfo = null;
   /**
    * When true, the locally stored unit price and lock flag override the priceable line's values.
    */
   boolean overrideLockedUnitPrice = false;
   private boolean isNewOrderLine = false;
   private String splitFromLineId = null;
   private List<YPMExternalCouponAdjustment> pricedAwards = null;
   
	static {

		// Maps each XML attribute or child element name to a property name, for example LineTotal
		// to Line_Total, which matches getLine_Total. The insertion order is preserved by the
		// LinkedHashMap.
		_attrMap = new LinkedHashMap<String, String>();
		_attrMap.put("LineID", "Line_Id");
		_attrMap.put("ItemID", "Item_Id");
		_attrMap.put("UnitOfMeasure", "Uom");
		_attrMap.put("DeliveryMethod", "Delivery_Method");
		_attrMap.put("ListPrice", "List_Price");
		_attrMap.put("PercentAdjustment", "Percent_Adjustment");
		_attrMap.put("AbsoluteAdjustment", "Absolute_Adjustment");
		_attrMap.put("UnitPrice", "Unit_Price");
		_attrMap.put("Quantity", "Quantity");
		_attrMap.put("ExtendedPrice", "Extended_Price");
		_attrMap.put("LineAdjustment", "Line_Adjustment");
		_attrMap.put("OrderAdjustment", "Order_Adjustment");
		_attrMap.put("ShippingAdjustment", "Shipping_Adjustment");
		_attrMap.put("ShippingChargeAdjustment", "Shipping_Charge_Adjustment");
		_attrMap.put("LinePrice", "Line_Price");
		_attrMap.put("LineTotal", "Line_Total");
		_attrMap.put("ShippingSurcharge", "Shipping_Surcharge");
		_attrMap.put("IsPriceLocked", "IsPriceLocked");
		_attrMap.put("RepriceLine", "RepriceLine");
		_attrMap.put("IsLinePriceForInformationOnly", "IsLinePriceForInformationOnly");
		_attrMap.put("EligibleForShippingDiscount", "IsEligibleForShippingDiscount");
		_attrMap.put("ManualRuleAdjustments", "PricedManualRuleAdjustmentList");
		_attrMap.put("LineTaxes", "PricingLineTaxesList");
		_attrMap.put("ModificationTypes", "LineModificationTypeList");
		_attrMap.put("ApplicableManualRules", "ApplicableManualRuleList");
		_attrMap.put("ManualAdjustments", "ManualAdjustmentList");
		_attrMap.put("SelectedPricelistLine", "Selected_Pricelist_Line");
		_attrMap.put("LineAdjustments", "LineAdjustmentList");
		_attrMap.put("ShippingAdjustments", "ShippingAdjustmentList");
		_attrMap.put("OrderAdjustments", "OrderAdjustmentList");
		_attrMap.put("IsRelatedLine", "IsRelatedLine");
		_attrMap.put("Extn", "Extensions");
		_attrMap.put("ShipNode", "Ship_Node");
		_attrMap.put("Shipping", "Priced_Ship_Info");		
		_attrMap.put("OverrideLockedUnitPrice", "Override_Locked_Unit_Price");
		_attrMap.put("AdditionalLinePrices", "AdditionalLinePriceList");
		_attrMap.put("AdditionalLinePrice", "AdditionalLinePrice");	
		_attrMap.put("AdditionalLinePriceAdjustment", "AdditionalLinePriceAdjustment");	
		_attrMap.put("AdditionalLinePriceOrderAdjustment", "AdditionalLinePriceOrderAdjustment");	
		_attrMap.put("SplitFromLineID", "SplitFromLineID");
		_attrMap.put("IsLineSplit", "IsLineSplit");
	}
	
	/**
	 * Ship info is attached only when the priceable line carries pricing ship info and the entity
	 * has not suppressed shipping rule execution. Each additional line price is wrapped and
	 * registered by price type, and it is marked info-only whenever its info-only flag is present
	 * at all, whether that flag is true or false.
	 */
	public YPMPricedOrderLineImpl(YFSContext oCtx,int lineIndex, IYPMPriceableEntityLine lineItem, YPMPricedEntity pricedEntity)
	{
		super(oCtx, lineIndex, lineItem,pricedEntity);
		
		YPMPricingShipInfo pricingShipInfo = getPriceableLine().getPricing_Ship_Info();
		
		if(pricingShipInfo!=null && !getPriceableLine().getPriceableEntity().isShippingRuleExecutionSuppressed())
		{
			YPMPricedShipInfoImpl pricedShipInfo = new YPMPricedLineShipInfoImpl(oCtx,pricingShipInfo, this);
			setPriced_Ship_Info(pricedShipInfo);
		}
		
		for(YPMPricingAddnlLinePrice alp :getPriceableLine().getAdditionalLinePriceList())
	    {
			YPMPricedAddnlLinePriceImpl pricedALP = new YPMPricedAddnlLinePriceImpl(oCtx,alp,this, getPriceableLine());
			pricedALP.setPropogateInfoOnly(alp.getIsPriceTypeForInfoOnly()!=null);
	        setAddnlPriceForPriceType(pricedALP);
	    }		
		this.oCtx = oCtx;

	}

	/**
	 * Copies the priceable line's delivery method on first use and caches it, so later changes on
	 * the priceable line are not seen.
	 */
	public String getDelivery_Method() {
		if (this.deliveryMethod == null) {
			this.deliveryMethod = this.getPriceableLine().getDelivery_Method();
		}
		return this.deliveryMethod;
	}
	
	public void setDelivery_Method(String delMethod) {
		this.deliveryMethod = delMethod;
		this.actualdeliveryMethod = delMethod;
	}
	
	public String getActualDeliveryMethod() {
		return this.actualdeliveryMethod;
	}
	
	public boolean isEligibleForShippingDiscount() {
		return this.getPriceableLine().isEligibleForShippingDiscount();

	}
	
	public boolean getIsEligibleForShippingDiscount(){
	    return isEligibleForShippingDiscount();
	   }

	@Override
	public boolean isFreeGiftLine(){
		return getPriceableLine().isFreeGiftLine();
	}
	  
	  public boolean getIsFreeGiftLine(){
	    return isFreeGiftLine();
	  }

	@Override
	public boolean isPriceLocked() {
		// Both conditions are needed. For example, with override on but setIsPriceLocked never
		// called, the priceable line's flag is still used.
		if (overrideLockedUnitPrice && this.isPriceLocked != null) {	
			return isPriceLocked.booleanValue();
		}
		return this.getPriceableLine().isPriceLocked();		
	}
	
	public boolean getIsPriceLocked() {
		return isPriceLocked();
	}
	
	public void setIsPriceLocked(boolean value) {
		this.isPriceLocked = value;
	}

	public boolean repriceLine() {
		return this.getPriceableLine().repriceLine();
	}
	
	public boolean getRepriceLine() {
		return repriceLine();
	}
	
	/**
	 * If no total was set, the value is read from the parent's numeric store under "lineTotal" on
	 * each call and is not cached. The adjustment and surcharge getters below follow the same
	 * pattern.
	 */
	public Double getLine_Total(){
		if(lineTotal==null){
			return this.getNumericValue("lineTotal");
		}
		return lineTotal;
	}
	public void setLine_Total(Double lineTotal){
		this.lineTotal=lineTotal;
	}
	
	public boolean isLinePriceForInformationOnly() {
		return this.getPriceableLine().isLinePriceForInformationOnly();
	}
	
	public boolean getIsLinePriceForInformationOnly() {
		return isLinePriceForInformationOnly();
	}	
	
	@Override
	public Double getUnit_Price() {
        // The unit precision comes from the priceable entity. For example, with precision 2 an
        // overridden price of 10.456 is returned as 10.46.
        int nUnitPrecision = new Integer(getPriceableLine().getPriceableEntity().getPrecision_For_Unit()).intValue();  				
		if ((overrideLockedUnitPrice && this.unitPrice != null)) {
			return YFCDoubleUtils.roundOff(this.unitPrice, nUnitPrecision);
		}
		// An unlocked line that is being repriced returns the parent's computed unit price without
		// rounding here. Otherwise the input unit price is rounded to the unit precision.
		if (!this.isPriceLocked() && this.repriceLine())
		    return super.getUnit_Price();
		    
		return YFCDoubleUtils.roundOff(this.getPriceableLine().getUnit_Price(), nUnitPrecision);
	}
	
	@Override
	public Double getPriceLockedList_Price() {
	  // Returns null for a line that is being repriced. Only a locked or non-repriced line keeps
	  // the list price that came in on the input.
	  if (!this.isPriceLocked() && this.repriceLine())
       return null;
     
    return this.getPriceableLine().getList_Price();
	}
	
	@Override
	public void setUnit_Price(Double unitPrice) {
		this.unitPrice = unitPrice;
		// The parent sees the new price only for an unlocked, repriced line, which keeps a locked
		// line's input price from being overwritten in the parent.
		if (!this.isPriceLocked() && this.repriceLine())
			super.setUnit_Price(unitPrice);
	}
	
	public Double getOrder_Adjustment() {
		if(orderAdjustment==null){
			return this.getNumericValue("orderAdjustment");
		}
		return this.orderAdjustment;
	}

	public void setOrder_Adjustment(Double amount) {
		this.orderAdjustment = amount;
	}
	
	public Double getAdditionalLinePriceOrderAdjustment() {
		
		// Only when no value is cached and rules are not in process is the value loaded from the
		// numeric store, and only if a rule state exists. While rules are in process, the cached
		// value, possibly null, is returned as is.
		if(addnlLinePriceOrderAdjustment==null &&
		     (getPricedEntity().getRuleState() == null ||
		          !getPricedEntity().getRuleState().IsInProcess())) {
		  
		  if (getPricedEntity().getRuleState() != null){
		    addnlLinePriceOrderAdjustment =  this.getNumericValue("addnlLinePriceOrderAdjustment");
		  }
		  
      if (null == addnlLinePriceOrderAdjustment)
      {
         return addnlLinePriceOrderAdjustment;
      }
      return this.addnlLinePriceOrderAdjustment;			
		}
		return this.addnlLinePriceOrderAdjustment;
	}
	
	public void setAdditionalLinePriceOrderAdjustment(Double amount) {
		this.addnlLinePriceOrderAdjustment = amount;
	}
	
	@Override
	public List<YPMAdjustment> getOrderAdjustmentList() {
	    // The fallback list is fetched from the rule state by this line's index on each call and
	    // is not cached, so it reflects the current rule results.
	    if(orderAdjustmentList==null &&  getPricedEntity().getRuleState()!=null)
	    {
	       return getPricedEntity().getRuleState().getOrderAdjusmtentList(new Integer(getPriceableLine().getLineIndex()), true, YPMConstants.YPM_DEFAULT_PRICE);
	    }
		return this.orderAdjustmentList;
	}
	
	public void setOrderAdjustmentList(List<YPMAdjustment> orderAdjustmentList) {
		this.orderAdjustmentList =  orderAdjustmentList;
	}
	
	public Double getShipping_Adjustment() {
		if(shippingAdjustment==null){
			return this.getNumericValue("shippingAdjustment");
		}
		return this.shippingAdjustment;
	}

	public void setShipping_Adjustment(Double amount) {
		this.shippingAdjustment = amount;
	}
	
    public void setShippingAdjustmentList(List<YPMAdjustment> shippingAdjustmentList) {
        this.shippingAdjustmentList =  shippingAdjustmentList;
    }
    
	@Override
	public List<YPMAdjustment> getShippingAdjustmentList() {
	    if(shippingAdjustmentList==null && this.getPricedEntity().getRuleState()!=null)
	    {	
	        // Like the order list, the fallback is recomputed from the rule state on every call
	        // until a list is set.
	        return getPricedEntity().getRuleState().getShippingAdjusmtentList(new Integer(getPriceableLine().getLineIndex()), true, YPMConstants.YPM_DEFAULT_PRICE);
	    }
	    
	    return this.shippingAdjustmentList;
	}
	
	public List<YPMManualLineAdjustment> getManualAdjustmentList()
	{
		// Loaded from the priceable line once. If the first entry's class is not
		// YPMXMLAwareSupport or a supertype of it, every entry is wrapped in
		// YPMManualLineAdjustmentImpl. Only the first entry is checked, so the list is treated as
		// all one kind.
		if(this.manualAdjustmentList == null && this.getPriceableLine() != null)
		{
			this.manualAdjustmentList = getPriceableLine().getManualAdjustmentList();
			if( this.manualAdjustmentList != null && this.manualAdjustmentList.size() > 0)
			{
				if( ! this.manualAdjustmentList.get(0).getClass().isAssignableFrom(YPMXMLAwareSupport.class))
				{
					List<YPMManualLineAdjustment> tempManualAdjustmentList = new ArrayList<YPMManualLineAdjustment>();
					
					Iterator<YPMManualLineAdjustment> iter = this.manualAdjustmentList.iterator();
					
					while ( iter.hasNext())
					{
						YPMManualLineAdjustment adj = iter.next();
						tempManualAdjustmentList.add(new YPMManualLineAdjustmentImpl(adj));
					}
					
					this.manualAdjustmentList = tempManualAdjustmentList;
					
				}
			}
		}
				
		if(_cat.isVerboseEnabled())
			_cat.verbose("Manual Adjustments : " + this.manualAdjustmentList);
		
		return this.manualAdjustmentList;
	}
	
	public void setManualAdjustmentList(List<YPMManualLineAdjustment> manualAdjustmentList)
	{
		this.manualAdjustmentList=manualAdjustmentList;
	}
	
	public Double getShipping_Charge_Adjustment(){
		if(shippingChargeAdjustment==null){
			return this.getNumericValue("shippingChargeAdjustment");
		}
		return this.shippingChargeAdjustment;
	}
	
	public void setShipping_Charge_Adjustment(Double amount){
		this.shippingChargeAdjustment = amount;
	}

	public Double getShipping_Surcharge() {
		if(shippingSurcharge==null){
			return this.getNumericValue("shippingSurcharge");
		}
		return this.shippingSurcharge;
	}
	
    /**
     * Returns "Y" after setIsRelatedLine(true), and "N" by default or after
     * setIsRelatedLine(false).
     */
    public String  getIsRelatedLine(){
        return isRelatedLine;
    }
    public void setIsRelatedLine(boolean isrelated){
        if(isrelated)
            isRelatedLine="Y";
        else
            isRelatedLine ="N";
    }

	public void setShipping_Surcharge(Double amount) {
		this.shippingSurcharge = amount;
	}
	
	@Override
	public Map<String, String> getRegisteredXMLAttributeMap() {
		return _attrMap;
	}
	 @Override
	 protected Object getNewObjectForElementName(String sElementName)
	  {
		 // A blank element name yields null, just as an unrecognised name does at the end of this
		 // method.
		 if(YFCCommon.isVoid(sElementName))
		 {
			 return null;
		 }
	    // These list elements get an empty raw ArrayList container, and their Adjustment or
	    // ApplicableManualRule children are created below.
	    if (sElementName.equals("LineAdjustments") ||
	    		sElementName.equals("ShippingAdjustments") || sElementName.equals("OrderAdjustments") ||
	    		sElementName.equals("ApplicableManualRules"))
	    {
	    	return new ArrayList();
	    }
	    
	    if (sElementName.equals("Adjustment") || sElementName.equals("ApplicableManualRule"))
	    {
	    	// Adjustments and applicable manual rules are built against the priceable entity and
	    	// line with the default price type, using the context stored at the end of the
	    	// constructor.
	    	return new YPMAdjustmentImpl(oCtx, getPriceableLine().getPriceableEntity(),getPriceableLine(),YPMConstants.YPM_DEFAULT_PRICE);
	    }
	    
	    if(sElementName.equals("SelectedPricelistLine") )
	    {
	    	return YPM_Pricelist_Line.newInstance(oCtx);
	    }
	    if(sElementName.equals("Extn"))
	    {
	    	// Creates a fresh document with an OrderLine root to hold the Extn contents.
	    	return YFCDocument.createDocument("OrderLine");
	    }
	    if(sElementName.equals("LineTax"))
	    {
	    	return new YPMPricedTaxImpl();
	    }
	    if(sElementName.equals("ModificationType"))
	    {
	    	return new YPMModificationTypeImpl();
	    }
	    if(sElementName.equals("AdditionalLinePrices"))
    	{
    		return new ArrayList();
    	}
	    if(sElementName.equals("AdditionalLinePrice"))
    	{
			return new YPMPricedAddnlLinePriceImpl(oCtx,this,getPriceableLine());
    	}
	    
	    return null;
	  }

	 @Override
	 protected boolean readChildXMLForElement(String childElementName, YFCElement childElem){
         // The Extn child is imported under the root of a new OrderLine document, and that root
         // replaces any earlier extensions. Returning true tells the parent that the element has
         // been handled.
         if(equals(childElementName, "Extn")){
        	 YFCDocument doc = YFCDocument.createDocument("OrderLine");
        	 extnElement = doc.getDocumentElement();
        	 extnElement.importNode(childElem);
        	 return true;
         }
         return super.readChildXMLForElement(childElementName, childElem);
	 }
	  
    public void setApplicableManualRuleList(List<YPMAdjustment> applicableManualRuleList) {
        this.applicableManualRuleList =  applicableManualRuleList;
    }

    public List<YPMAdjustment> getApplicableManualRuleList() {
        // Until a list is set, the list comes from the rule state for this line's index and is not
        // cached.
        if(applicableManualRuleList==null &&  getPricedEntity().getRuleState()!=null)
        {
           return getPricedEntity().getRuleState().getApplicableManualRuleList(new Integer(getPriceableLine().getLineIndex()), true, YPMConstants.YPM_DEFAULT_PRICE);
        }
        
        return this.applicableManualRuleList;
    }
	    
    public void setPricedManualRuleAdjustmentList(List<YPMPricedManualRuleAdjustment> pricedManualRuleAdjustmentList) {
    	this.pricedManualRuleAdjustmentList =  pricedManualRuleAdjustmentList;
    }

    @Override
    public List<YPMPricedManualRuleAdjustment> getPricedManualRuleAdjustmentList() 
    {    
    	//Return priced list if it exists
    	if(this.pricedManualRuleAdjustmentList == null)
    	{
    		// A rule state takes precedence over the converted input list. Its status list is
    		// returned on every call without being cached.
    		if( getPricedEntity().getRuleState()!=null)
    		{
    			return getPricedEntity().getRuleState().getManualRuleExecutionStatusList(new Integer(getPriceableLine().getLineIndex()), true, YPMConstants.YPM_DEFAULT_PRICE);
    		}
            
    		
    		//Priced list does not exist:
    		//convert input list to priced list and return
    		if (pricingManualRuleAdjustmentList == null) {
				// The list is created even when the priceable line has no manual rule input, so it
				// is empty rather than null. Being non-null, it is not rebuilt on later calls.
				pricingManualRuleAdjustmentList = new ArrayList<YPMPricedManualRuleAdjustment>();
				List<YPMManualRuleLineAdjustment> inputManualRuleAdjustmentList = getPriceableLine()
						.getManualRuleAdjustmentList();
				if (inputManualRuleAdjustmentList != null) {
					for (Iterator<YPMManualRuleLineAdjustment> iter = inputManualRuleAdjustmentList
							.iterator(); iter.hasNext();) {
						YPMManualRuleLineAdjustment inputManualRuleAdjustment = iter
								.next();
						YPMPricedManualRuleAdjustmentImpl aManualRuleAdjustment = new YPMPricedManualRuleAdjustmentImpl(
								inputManualRuleAdjustment);
						pricingManualRuleAdjustmentList
								.add(aManualRuleAdjustment);
					}
				}
			}
    		return pricingManualRuleAdjustmentList;
    	}
    	
    	return this.pricedManualRuleAdjustmentList;
    }
	
	@Override
	public void readXML(YFCElement lineElem)
	{
		//Discard incoming line adjustments on a LineItem element
		
		if(YFCObject.equals(lineElem.getNodeName(),"LineItem"))
		{
			// This removes the child from the caller's element, so the element stays changed after
			// readXML returns. Only elements named LineItem are trimmed.
			YFCElement lineAdjElem = lineElem.getChildElement("LineAdjustments");
			if(lineAdjElem != null)
				lineElem.removeChild(lineAdjElem);
		}
		
		super.readXML(lineElem);
	}

  public void setExtensions(YFCElement element) {
    this.extnElement = element;
  }

  public YFCElement getExtensions() {
    return this.extnElement;
  }
  
  public List<? extends OMPCommonPricedTax> getPricingLineTaxesList() {
      if(pricedTaxList==null ){
        // Loaded from the priceable line once. If the first tax's class is not YPMXMLAwareSupport
        // or a supertype of it, each tax is wrapped in YPMPricedTaxImpl.
        pricedTaxList =  getPriceableLine().getLineTaxesList();
        
		if( this.pricedTaxList != null && this.pricedTaxList.size() > 0)
		{
			if( ! this.pricedTaxList.get(0).getClass().isAssignableFrom(YPMXMLAwareSupport.class))
			{
				List<YPMPricedTax> tempTaxList = new ArrayList<YPMPricedTax>();
				
				for(Iterator iter = this.pricedTaxList.iterator(); iter.hasNext();)
				{
					OMPCommonPricedTax ypmPricedTax = (OMPCommonPricedTax)iter.next();
					tempTaxList.add(new YPMPricedTaxImpl(ypmPricedTax));
				}
				this.pricedTaxList = tempTaxList;
				
			}
		}
      }
      return pricedTaxList;
  }
  
  public void setPricingLineTaxesList(List<YPMPricedTax> pricedTaxList){
    this.pricedTaxList = pricedTaxList;
  }
  
  @Override
  public List<? extends OMPCommonPricedTax> getPricedLineTaxesList(){
    // Creates an empty list if none exists. If this runs before getPricingLineTaxesList, that
    // method finds a non-null list and will not load taxes from the priceable line.
    if(pricedTaxList==null)
      pricedTaxList = new ArrayList();
    return this.pricedTaxList;
  }
  
  public void clearLineTaxList(){
    // Empties the current list in place and keeps the same list object; a null list is left null.
    if(this.pricedTaxList!=null)
      pricedTaxList.clear();
  }
  
  public void setShip_Node(String shipNode) {
      this.shipNode=shipNode;
  }

  public String getShip_Node() {
      // Copies the priceable line's ship node on first use, and setShip_Node replaces the cached
      // value.
      if(shipNode==null){
          shipNode = getPriceableLine().getShipNode();
      }
     return this.shipNode; 
  }
  public List<YPMModificationType> getLineModificationTypeList() {
      // Unlike the tax and manual lists, every modification type is wrapped in
      // YPMModificationTypeImpl without a class check. A null input list stays null and is fetched
      // again on the next call.
      if(modTypeList==null){
          modTypeList =  getPriceableLine().getLineModTypeList();
          if(modTypeList !=null){
              List<YPMModificationType> temp = new ArrayList();
              for(Iterator iter= modTypeList.iterator(); iter.hasNext();){
                  YPMModificationType ypmModType = (YPMModificationType)iter.next();
                  temp.add(new YPMModificationTypeImpl(ypmModType));
              }
              modTypeList = temp;
          }
      }
    return modTypeList;
  }
  public void setLineModificationTypeList(List<YPMModificationType> modTypeList) {
   this.modTypeList = modTypeList;
  }
  public YPMPricedShipInfo getPriced_Ship_Info() {
    return pricedShipInfo;
  }
  public void setPriced_Ship_Info(YPMPricedShipInfo shipInfo){
    pricedShipInfo = shipInfo;
  }
  
  @Override
  public void setAddnlPriceForPriceType(PricelistLineHeaderStruct pllHeadStruct) {
	  // A line that is not being repriced keeps its existing additional prices unchanged.
	  if (!this.repriceLine())
      {
        return;
      }
      
      //add the price only if the price is not locked, in case it's
      //locked the priced will get overridden
      YPMPricedAddnlLinePrice addnlLinePrice = getAddnlPriceForPriceType(pllHeadStruct.getPricelist_Line().getPrice_Type_Name());
      if ((null == addnlLinePrice) || (!addnlLinePrice.getIsPriceLocked())) {
          super.setAddnlPriceForPriceType(pllHeadStruct);
      }
        
  }
  
  @Override
  protected Double getNumericValue(String s)
  {
      // Delegates straight to the parent's lookup by key.
      return super.getNumericValue(s);
  }
  
  public boolean getOverride_Locked_Unit_Price(){
    return overrideLockedUnitPrice;
  }
  public void setOverride_Locked_Unit_Price(boolean overrideLockedUnitPrice){
    this.overrideLockedUnitPrice = overrideLockedUnitPrice;
  }
  
  public boolean getIsNewOrderLine() {
      return isNewOrderLine;
  }

  public void setIsNewOrderLine(boolean isNewOrderLine) {
      this.isNewOrderLine = isNewOrderLine;
  }
  
  @Override
  public double getNewQuantity() {
	  return super.getNewQuantity();
  }
  
  public String getSplitFromLineID(){
    return splitFromLineId;
  }
  
  public void setSplitFromLineID(String splitLineId){
    splitFromLineId = splitLineId;
  }
  
  @Override
  public boolean getIsLineSplit(){
    // Taken from the priceable line on every call and never stored.
    return getPriceableLine().getIsLineSplit();
  }
  
  @Override
  public List<YPMExternalCouponAdjustment> getAwardAdjustmentList(){
    // Cached from the priceable line on first use, and a null result is fetched again on the next
    // call.
    if(pricedAwards==null)
      pricedAwards = getPriceableLine().getAwardAdjustmentList();
    return pricedAwards;
  }
/**
 * While rules are in process, the line price is the extended price
 * plus the additional line price.
 */
  @Override
  public Double getLine_Price(){
	  
	  // Applies only while rules are in process and at least one part is present, with a missing
	  // part counted as zero. For example, an extended price of 20 and an additional price of 3
	  // give 23, and with both parts missing the parent value is used.
	  if(pricedEntity.getRuleState()!=null && pricedEntity.getRuleState().IsInProcess()){
	      if(!YFCCommon.isVoid(getExtended_Price())||!YFCCommon.isVoid(getAdditionalLinePrice())){
	          Double linePrice = (YFCCommon.isVoid(getExtended_Price())?0.0:getExtended_Price())+
                     (YFCCommon.isVoid(getAdditionalLinePrice())?0.0:getAdditionalLinePrice());
	          return linePrice;
	        }
	  }
	  
	  return super.getLine_Price();
	}


/**
 * Total of the non-informational additional line prices of the line item.
 */
@Override
public Double getAdditionalLinePrice(){
    // Multiplies each non-informational additional price by the line quantity and adds the
    // results. For example, prices 2 (non-info) and 5 (info-only) at quantity 3 give 6, and a null
    // list gives 0.
    if(pricedEntity.getRuleState()!=null && pricedEntity.getRuleState().IsInProcess()){
        Double addnlLinePrice = 0.0;
        if(null == getAdditionalLinePriceList()){
            return addnlLinePrice;
        }
        for(YPMPricedAddnlLinePrice alp : getAdditionalLinePriceList()){
        	 // If non info price
        	if(!alp.getIsPriceTypeForInfoOnly())
        		addnlLinePrice = addnlLinePrice+(alp.getPrice() * getQuantity());
        }
        return addnlLinePrice;
    }    
    return super.getAdditionalLinePrice();
}

/**
 * Additional line price adjustment for line-item.
 */
@Override
public Double getAdditionalLinePriceAdjustment(){
    // While rules are in process, the stored "addnlLinePriceAdjustment" value is returned, or 0.0
    // when nothing is stored.
    if(pricedEntity.getRuleState()!=null && pricedEntity.getRuleState().IsInProcess()){
        Double lineAdjustment = null;
        lineAdjustment =  this.getNumericValue("addnlLinePriceAdjustment");
        
        if (null == lineAdjustment)
        {
          lineAdjustment = new Double(0.0);
        }
        return lineAdjustment;
    }    
    return super.getAdditionalLinePriceAdjustment();
}

@Override
public Double getList_Price() {
  // While rules are in process, a line with no selected pricelist line falls back to the locked
  // list price, which is null for a repriced line. A selected line with no child header returns
  // its list price unchanged.
  if(pricedEntity.getRuleState()!=null && pricedEntity.getRuleState().IsInProcess()){
      Double listPrice = null;
      YPM_Pricelist_Header childPlHdr =  getChild_Pricelist_Header();
      YPM_Pricelist_Line pricelistLine = getSelected_Pricelist_Line();
      
      if(pricelistLine == null) {
        listPrice = this.getPriceLockedList_Price();
      }
      else if(childPlHdr == null){
        listPrice = pricelistLine.getList_Price();
      }
      else{
          // With a child header, the base list price is adjusted. For example, base 100 with
          // absolute 5 gives 105. If a percent of 10 is also present, it is applied to the base
          // again, giving 110 rather than 115.
          Double baseListPrice = pricelistLine.getList_Price();
          Double absAdj = pricelistLine.getAbsolute_Adjustment();
          Double percentAdj = pricelistLine.getPercent_Adjustment();
          listPrice = baseListPrice;
          if(absAdj!=null){
            listPrice = baseListPrice+absAdj;
          }
          if(percentAdj!=null){
              listPrice = baseListPrice+(baseListPrice *(percentAdj/100));
            }
      }
      return listPrice;
  }
  return super.getList_Price();
}

@Override
public Double getPercent_Adjustment() {
  // During rule processing, a unit price must exist before an adjustment is returned. The child
  // header's percent override takes precedence over the pricelist line's percent. A null unit
  // price falls through to the parent.
  if(pricedEntity.getRuleState()!=null && pricedEntity.getRuleState().IsInProcess()){
      Double percentAdjustment = null;
      
      if(getUnit_Price()!=null){
          YPM_Pricelist_Header childPlHdr =  getChild_Pricelist_Header();
          YPM_Pricelist_Line pricelistLine = getSelected_Pricelist_Line();
          if(childPlHdr != null){
            percentAdjustment = childPlHdr.getPercent_Adjustment_Override();
          }
          else if(pricelistLine != null){
            percentAdjustment = pricelistLine.getPercent_Adjustment();
          }
          return percentAdjustment;
      }
  }  
  return super.getPercent_Adjustment();
}


@Override
public Double getAbsolute_Adjustment() {
  // Follows the same precedence as the percent adjustment, using the child header's absolute
  // override before the pricelist line's absolute adjustment.
  if(pricedEntity.getRuleState()!=null && pricedEntity.getRuleState().IsInProcess()){
      if(getUnit_Price()!=null){
          Double absoluteAdjustment = null;
          YPM_Pricelist_Header childPlHdr =  getChild_Pricelist_Header();
          YPM_Pricelist_Line pricelistLine = getSelected_Pricelist_Line();
          if(childPlHdr != null){
            absoluteAdjustment = childPlHdr.getAbsolute_Adjustment_Override();
          }
          else if(pricelistLine != null){
            absoluteAdjustment = pricelistLine.getAbsolute_Adjustment();
          }
          return absoluteAdjustment;
      }
  }
  return super.getAbsolute_Adjustment();
}

@Override
public Double getExtended_Price() {
  if(pricedEntity.getRuleState()!=null && pricedEntity.getRuleState().IsInProcess()){
      if(getUnit_Price()!=null){

          Double extendedPrice =null;
          // Multiplies the unit price by the quantity and rounds the result with roundOffPrice for
          // the enterprise and seller organization. For example, 3.333 × 3 = 9.999 before
          // rounding. The priced entity must be a YPMPricedItem for the casts to succeed.
          Double unitPrice = getUnit_Price();
          extendedPrice = unitPrice * (getQuantity());
          String enterpriseCode = ((YPMPricedItem)pricedEntity).getEnterprise_Code();
          if(extendedPrice !=null){
              extendedPrice =
              YSCDoubleUtils.roundOffPrice(this.oCtx,enterpriseCode,((YPMPricedItem)pricedEntity).getSeller_Organization_Code(),extendedPrice.doubleValue());
          }
          return extendedPrice;
      }
  }
  return super.getExtended_Price();
}

@Override
public Double getLine_Adjustment() {
  // While rules are in process and a unit price exists, the stored "lineAdjustment" value is
  // returned, or 0.0 when nothing is stored.
  if(pricedEntity.getRuleState()!=null && pricedEntity.getRuleState().IsInProcess()){
      if(getUnit_Price()!=null){
     
          Double lineAdjustment = null;        
          lineAdjustment =  this.getNumericValue("lineAdjustment");
          
          if (null == lineAdjustment)
          {
            lineAdjustment = new Double(0.0);
          }
          return lineAdjustment;
      }
  }  
  return super.getLine_Adjustment();
}

@Override
 public Collection getLineAdjustmentList() {
   // Delegates to the parent's getLineAdjustmentList_2 rather than to the parent's
   // getLineAdjustmentList.
   return super.getLineAdjustmentList_2();
  }


}
