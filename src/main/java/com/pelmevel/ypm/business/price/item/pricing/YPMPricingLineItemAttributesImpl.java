package com.pelmevel.ypm.business.price.item.pricing;

import com.pelmevel.shared.ypm.pricing.YPMPricingLineItemAttributes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**  Stores a set of free-form attributes on a line item. Key-append of all key/values.
 * 
 *
 */
public class YPMPricingLineItemAttributesImpl implements YPMPricingLineItemAttributes
{

	private HashMap<String, String> attributes;
	
	private String ourKey = null;
	
	public YPMPricingLineItemAttributesImpl(HashMap<String, String> textAttributes, HashMap<String, Double> numberAttributes)
	{
		// The caller's map is kept as given, so it is shared rather than copied.
		this.attributes = textAttributes;
		// The key is computed once here; later changes to the map through getAttrMap are not
		// reflected in it. Number attributes are appended after the text attributes, sorted by name.
		StringBuilder newKey = new StringBuilder(getKey());
		if (numberAttributes != null)
		{
			List<String> numberKeys = new ArrayList<String>(numberAttributes.keySet());
			Collections.sort(numberKeys);
			for (String numberAttr : numberKeys)
			{
				if (newKey.length() > 0)
					newKey.append("::");
				newKey.append(numberAttr + "=" + numberAttributes.get(numberAttr));
			}
		}
		ourKey = newKey.toString();
	}
	
	public YPMPricingLineItemAttributesImpl( Map<String, String> map )
	{
		attributes = new HashMap<String, String>();
		attributes.putAll(map);
		ourKey = getKey();
	}
	
	@Override
	public HashMap<String, String> getAttrMap() { return attributes; }
	
	/**
	 * Attributes stay null, so getKey returns an empty string.
	 */
	public YPMPricingLineItemAttributesImpl()
	{
		
	}
	
	/**
	 * Create a key from the text attributes with all the key/value pairs appended and
	 * separated with a ::, ie, key1=value1::key2=value2::keyX=valueX; the number attributes
	 * given to the two-map constructor follow in the same form, also sorted by name.
	 */
	public String getKey()
	{
		// Cached after first call, even when the result is empty.
		if (ourKey != null)
			return ourKey;
		
    	StringBuilder newKey = new StringBuilder();
		
    	if (attributes != null)
    	{
    		
	    	// Sort all keys in this map
	    	List<String> textKeys = new ArrayList<String>();
	    	textKeys.addAll(attributes.keySet());
	    	// Sorting makes the key independent of HashMap order: {b=2, a=1} gives "a=1::b=2".
	    	Collections.sort(textKeys);
	
	    	
	    	// Construct the key such that:
	    	// 1. All text attributes are sorted by key name, appended as key=value and separated by ::
			Iterator<String> textIter = textKeys.iterator();
			while (textIter.hasNext())
			{
				String textAttr = textIter.next();
				// A null value appends as the text "null".
				newKey.append(textAttr + "=" + attributes.get(textAttr));
				
				if (textIter.hasNext())
					newKey.append("::");
			}
    	}
    	
		ourKey = newKey.toString();
		return ourKey;
	}
	
	/**
	 * Returns the same as getKey()
	 */
	@Override
	public String toString() {
		return getKey();
	}
	
}
