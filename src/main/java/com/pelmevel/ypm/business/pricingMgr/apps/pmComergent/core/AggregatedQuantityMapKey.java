/*
 * Builds one string key from an item/UOM pair, an optional index and optional line item
 * attributes, and bases equality and hashing on that string so instances can be used as map keys.
 * Both constructors compute the key at once through setKey. getKey rebuilds it only when the
 * stored key is void. Without attributes the key is the SKU/UOM key followed by the index text.
 * With attributes it is a '#'-joined list of the SKU/UOM key, the index and fifteen attribute
 * values.
 */
package com.pelmevel.ypm.business.pricingMgr.apps.pmComergent.core;

import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntityLineItemAttribute;

public class AggregatedQuantityMapKey
{
  private ItemUOMStruct sku_uom                                     = null;
  private Integer index                                             = null;
  private IYPMPriceableEntityLineItemAttribute entityLineItemAttribute = null;
  private static final YFCLogCategory _cat = YFCLogCategory.instance(AggregatedQuantityMapKey.class);
  /**
   * Cached result of setKey; hashCode and equals read it through getKey, so two instances with the
   * same key text are equal whatever their fields hold.
   */
  private String ourKey                                             = null;
  
  
  /**
   * sku_uom must be non-null, because setKey calls its getKey and would throw a
   * NullPointerException.
   */
  public AggregatedQuantityMapKey(ItemUOMStruct sku_uom, Integer index){
    this.sku_uom = sku_uom;
    this.index = index;
    setKey();
  }
  
  public AggregatedQuantityMapKey(ItemUOMStruct sku_uom, Integer index,IYPMPriceableEntityLineItemAttribute entityLineItemAttribute)
  {
    this.sku_uom = sku_uom;
    this.index = index;
    this.entityLineItemAttribute=entityLineItemAttribute;
    setKey();
  }
  public Integer getIndex() {
    return index;
  }
  
  public ItemUOMStruct getSku_Uom() {
    
    // Rebuilds ourKey from the current fields on every call before returning the pair.
    setKey();
    return sku_uom;
  }
  
  public IYPMPriceableEntityLineItemAttribute getEntityLineItemAttribute() {
    return entityLineItemAttribute;
  }
  
  private void setKey(){
    String sku_uom_key = sku_uom.getKey();
    // A null index adds empty text, so SKU key "A" with index 3 gives "A3", and with a null index
    // gives "A".
    String indexKey = index == null ? "" : index.toString();
    String oAttrIndex=null;
    String sDecimalAttr1=null;
    String sDecimalAttr2=null;
    String sDecimalAttr3=null;
    String sDecimalAttr4=null;
    String sDecimalAttr5=null;
    String stringAttr1=null;
    String stringAttr2=null;
    String stringAttr3=null;
    String stringAttr4=null;
    String stringAttr5=null;
    String pllAttr1=null;
    String pllAttr2=null;
    String pllAttr3=null;
    String pllAttr4=null;
    String pllAttr5=null;
    
    ourKey = sku_uom_key + indexKey ;
    
    // Only a non-void attribute object replaces the plain key with the '#'-joined form.
    if(!YFCCommon.isVoid(getEntityLineItemAttribute())){
      
      // Here a null index leaves oAttrIndex null, which string concatenation writes as "null",
      // unlike the empty text used in the plain key.
      if (index != null) {
			oAttrIndex =index.toString().trim();
		}

		// Each attribute becomes trimmed text or stays null. A null value appears as "null" in its
		// own slot, so every value keeps a fixed position: SKU key "A", index 2 and only
		// decimalAttr1 = 5 give "A#2#5" followed by fourteen "#null" segments.
		if (entityLineItemAttribute.getDecimalAttr1() != null) {
			sDecimalAttr1 = entityLineItemAttribute.getDecimalAttr1()
					.toString().trim();
		}

		if (entityLineItemAttribute.getDecimalAttr2() != null) {
			sDecimalAttr2 = entityLineItemAttribute.getDecimalAttr2()
					.toString().trim();
		}

		if (entityLineItemAttribute.getDecimalAttr3() != null) {
			sDecimalAttr3 = entityLineItemAttribute.getDecimalAttr3()
					.toString().trim();
		}

		if (entityLineItemAttribute.getDecimalAttr4() != null) {
			sDecimalAttr4 = entityLineItemAttribute.getDecimalAttr4()
					.toString().trim();
		}

		if (entityLineItemAttribute.getDecimalAttr5() != null) {
			sDecimalAttr5 = entityLineItemAttribute.getDecimalAttr5()
					.toString().trim();
		}

		if (entityLineItemAttribute.getStringAttr1() != null) {
			stringAttr1 = entityLineItemAttribute.getStringAttr1().toString()
					.trim();
		}

		if (entityLineItemAttribute.getStringAttr2() != null) {
			stringAttr2 = entityLineItemAttribute.getStringAttr2().toString()
					.trim();
		}

		if (entityLineItemAttribute.getStringAttr3() != null) {
			stringAttr3 = entityLineItemAttribute.getStringAttr3().toString()
					.trim();
		}

		if (entityLineItemAttribute.getStringAttr4() != null) {
			stringAttr4 = entityLineItemAttribute.getStringAttr4().toString()
					.trim();
		}

		if (entityLineItemAttribute.getStringAttr5() != null) {
			stringAttr5 = entityLineItemAttribute.getStringAttr5().toString()
					.trim();
		}

		if (entityLineItemAttribute.getRangeAttr1() != null) {
			pllAttr1 = entityLineItemAttribute.getRangeAttr1().toString()
					.trim();
		}

		if (entityLineItemAttribute.getRangeAttr2() != null) {
			pllAttr2 = entityLineItemAttribute.getRangeAttr2().toString()
					.trim();
		}

		if (entityLineItemAttribute.getRangeAttr3() != null) {
			pllAttr3 = entityLineItemAttribute.getRangeAttr3().toString()
					.trim();
		}

		if (entityLineItemAttribute.getRangeAttr4() != null) {
			pllAttr4 = entityLineItemAttribute.getRangeAttr4().toString()
					.trim();
		}

		if (entityLineItemAttribute.getRangeAttr5() != null) {
			pllAttr5 = entityLineItemAttribute.getRangeAttr5().toString()
					.trim();
		}
		
		// key combines the SKU/UOM, the index and every line item attribute
		ourKey = (sku_uom_key.toString()+"#"+
				oAttrIndex+"#"+
				sDecimalAttr1+"#"+
				sDecimalAttr2+"#"+
				sDecimalAttr3+"#"+
				sDecimalAttr4+"#"+
				sDecimalAttr5+"#"+
				stringAttr1+"#"+
				stringAttr2+"#"+
				stringAttr3+"#"+
				stringAttr4+"#"+
				stringAttr5+"#"+
				pllAttr1+"#"+
				pllAttr2+"#"+
				pllAttr3+"#"+
				pllAttr4+"#"+
				pllAttr5).intern();
		
		
      
      // The message string is built only when debug logging is on.
      if(_cat.isDebugEnabled()){
        _cat.debug("ourKey with lineItemAttrs "+ this.ourKey);
      }
    } 

  }
  
  public String getKey()
  {
    // Both constructors already fill ourKey, so this rebuild runs only when YFCCommon.isVoid
    // judges the stored key void.
    if(YFCCommon.isVoid(ourKey)){
      setKey();
    }
    return ourKey;
    
    
  }
  
  @Override
  public int hashCode()
  {
    // Hashing the same string that equals compares keeps the two consistent for hash-based maps.
    return getKey().hashCode();
  }
  
  
  @Override
  public boolean equals(Object o)
  {
    // Equality ignores object identity and the individual fields, and compares only the two key
    // strings.
    if ((o != null) && (o instanceof AggregatedQuantityMapKey)) {
      AggregatedQuantityMapKey other = (AggregatedQuantityMapKey)o;
      return YFCCommon.equals(getKey(), other.getKey());
    }
    
    return false;
  }
}
