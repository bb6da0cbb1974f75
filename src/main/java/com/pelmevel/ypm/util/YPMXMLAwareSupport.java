/*
 * Converts a subclass's registered properties to and from XML elements by reflection. On first use
 * per concrete class, an XMLConvertor is built from the subclass's XML-name-to-property-name map
 * and cached in convertorMap, and readXML and getXML share that instance. Reading sets simple
 * attributes through setters chosen by type, then walks child elements into nested entities,
 * nested supports or collections. Writing calls getters and emits attributes and child elements,
 * optionally filtered by a template. Subclasses can take over chosen children through the
 * protected hooks, which by default decline.
 */
package com.pelmevel.ypm.util;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.pricing.YPMViolationStruct;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.yfc.util.YFCException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reflection-based reading and writing of XML for the attributes a subclass registers.
 */
public abstract class YPMXMLAwareSupport extends YFCObject {
	public static final YFCLogCategory _cat =
		YFCLogCategory.instance(YPMXMLAwareSupport.class);

	
	/**
	 * One registered property: its XML name, its property name, its getter, an optional setter and
	 * the type taken from the getter's return type, or List when a List setter is substituted.
	 */
	static class AttributeData {
		String attrName = null;
		String attrXMLName = null;
		Method writeMethod = null;
		Method readMethod = null;
		Class<?> attributeType = null;
	}

	//One XML convertor is cached per class.
	static Map<Class<?>, XMLConvertor> convertorMap = Collections.synchronizedMap(new HashMap<Class<?>, XMLConvertor>());
	static Map<Class<?>, Map<String, String>> attrNameMap = Collections.synchronizedMap(new HashMap<Class<?>, Map<String, String>>());

	/**
	 * Keys are XML names and values are property names without the get/set prefix, so an entry
	 * "PriceListName" -> "Name" binds getName and setName. It is read once, when the class's
	 * convertor is first built, and its iteration order sets the order in which child elements are
	 * written.
	 */
	protected abstract Map<String, String> getRegisteredXMLAttributeMap();
	
	/**
	 * Factory used when a registered child's getter returns null or a list element matches no
	 * existing item; returning null makes the reader skip that element.
	 */
	protected Object getNewObjectForElementName(String sElementName) {
		return null;
	}
	
	/**
	 * XML names whose output getXML hands to appendChildXMLForElement or
	 * appendChildListXMLForListElement instead of calling the getter.
	 */
	protected Set<String> getCustomChildAndChildListXMLPropNames() {
		return Collections.emptySet();
	}
	
	/**
	 * getXML ignores the boolean returned here; the hook must append its own output to retVal.
	 */
	protected boolean appendChildListXMLForListElement(String sListElementName, YFCElement retVal, YFCElement template) {
		return false;
	}
	
	protected boolean appendChildXMLForElement(String sChildElementName, YFCElement retVal, YFCElement template) {
		return false;
	}
	
	/**
	 * Return true to claim the list element, so the default merge into the existing collection is
	 * skipped.
	 */
	protected boolean readChildListXMLForListElement(String sListElementName, YFCElement listElem) {
		return false;
	}
	
	/**
	 * Called only after an existing or newly created object has been found for the child; return
	 * true to skip the default entity or nested read.
	 */
	protected boolean readChildXMLForElement(String sChildElementName, YFCElement childElem) {
		return false;
	}
	
	/**
	 * Holds the AttributeData of one class, keyed by XML name in registration order.
	 */
	static class XMLConvertor {
		Map attributeMap = new LinkedHashMap();
		

		/**
		 * A missing getter throws NoSuchMethodException, which is wrapped in YFCException, so the
		 * whole class fails to register. A missing setter is only logged.
		 */
		public XMLConvertor(Class c, Map oAttrMap) {
			try {
				Iterator iter = oAttrMap.entrySet().iterator();
				while(iter.hasNext()) {
					Map.Entry<String,String> anEntry = (Map.Entry<String,String>) iter.next();
					
					AttributeData attrData = new AttributeData();
					attrData.attrXMLName = anEntry.getKey();
					attrData.attrName = anEntry.getValue();
					String getMethod = "get" + attrData.attrName;
					String setMethod = "set" + attrData.attrName;
					if(_cat.isVerboseEnabled()) {
						_cat.verbose("Class: " + c + " is registering attribute for XML methods: " + attrData.attrName);
					}
					
					// The getter must take no parameters, and its return type becomes the
					// attribute type.
					attrData.readMethod = c.getMethod(getMethod, (Class[])null);
					attrData.attributeType = attrData.readMethod.getReturnType();

					try {
						// The setter must take exactly the getter's return type, so getTotal
						// returning double needs setTotal(double), not setTotal(Double).
						attrData.writeMethod = c.getMethod(setMethod, attrData.attributeType);
					} catch(NoSuchMethodException ex) {
						//If no method exists for the Collection type, follow up with a List
						if(attrData.attributeType == Collection.class ) {
							try {
								//Modify in attribute data only if write method found for List as well
								if(_cat.isVerboseEnabled()) {
									_cat.verbose("Didn't find setter method for attribute " + attrData.attrName);
								}
								_cat.verbose("Trying to substitute List for Collection.");
								// Only reached when the getter returns Collection itself. A setter
								// taking List is accepted instead, and the attribute type switches
								// to List.
								attrData.writeMethod = c.getMethod(setMethod, List.class);
								attrData.attributeType = attrData.writeMethod.getParameterTypes()[0];
							}catch(NoSuchMethodException ex2) {
								//The attribute stays registered without a writer method.
								if(_cat.isVerboseEnabled()) {
									_cat.verbose("Didn't find setter method for attribute " + attrData.attrName);
								}
							}
						} else {
							if(_cat.isVerboseEnabled()) {
								_cat.verbose("Didn't find setter method for attribute " + attrData.attrName);
							}
						}
					}
					// Stored even without a setter, so the property can still be written out and
					// its existing child objects still filled from XML.
					attributeMap.put(attrData.attrXMLName, attrData);
				}
			} catch(Exception ex) {
				throw new YFCException(ex);
			}
		}

		/**
		 * Simple attributes are set before child elements are read.
		 */
		public void readXML(YPMXMLAwareSupport o, YFCElement el) {
			try {
				setAttributes(o, el);
				readRelatedObjectsFromXML(o, el);
			} catch(Exception ex) {
				throw new YFCException(ex);
			}
		}

		/**
		 * Only attributes with a registered XML name and a setter are applied, and types outside
		 * the listed ones are silently ignored. Wrapper and date types receive null for an empty
		 * attribute: Amount="" sets a Double property to null, but a double property gets whatever
		 * getDoubleAttribute yields for the empty string.
		 */
		private void setAttributes(Object o, YFCElement el) throws Exception {
			//Set the simple XML attributes
			java.util.Map<String, String> attrMap = el.getAttributes();
			Iterator<String> i = attrMap.keySet().iterator();
			while(i.hasNext()) {
				String sAttrXMLName = i.next();
				AttributeData pd = (AttributeData) attributeMap.get(sAttrXMLName);
				if(pd == null || pd.writeMethod == null) {
					continue;
				}
				//have to get the data type too
				//Only supports standard java datatypes right now
				String propStringValue = el.getAttribute(sAttrXMLName);
				if(pd.attributeType == String.class) {
					pd.writeMethod.invoke(o, new Object[] {propStringValue});
				} else if(pd.attributeType == YTimestamp.class) {
					pd.writeMethod.invoke(o, new Object[] {el.getYTimestampAttribute(sAttrXMLName)});
				} else if(pd.attributeType == int.class) {
					pd.writeMethod.invoke(o, new Object[] {new Integer(el.getIntAttribute(sAttrXMLName))});
				} else if(pd.attributeType == long.class) {
					pd.writeMethod.invoke(o, new Object[] {new Long(el.getLongAttribute(sAttrXMLName))});
				} else if(pd.attributeType == boolean.class) {
					pd.writeMethod.invoke(o, new Object[] {new Boolean(el.getBooleanAttribute(sAttrXMLName))});
				} else if(pd.attributeType == double.class) {
					pd.writeMethod.invoke(o, new Object[] {new Double(el.getDoubleAttribute(sAttrXMLName))});
				} else if(pd.attributeType == Integer.class) {
					pd.writeMethod.invoke(o, new Object[] {el.getAttribute(sAttrXMLName).equals("") ? null : new Integer(el.getIntAttribute(sAttrXMLName))});
				} else if(pd.attributeType == Long.class) {
					pd.writeMethod.invoke(o, new Object[] {el.getAttribute(sAttrXMLName).equals("") ? null : new Long(el.getLongAttribute(sAttrXMLName))});
				} else if(pd.attributeType == Boolean.class) {
					pd.writeMethod.invoke(o, new Object[] {el.getAttribute(sAttrXMLName).equals("") ? null : new Boolean(el.getBooleanAttribute(sAttrXMLName))});
				} else if(pd.attributeType == Double.class) {
					pd.writeMethod.invoke(o, new Object[] {el.getAttribute(sAttrXMLName).equals("") ? null : new Double(el.getDoubleAttribute(sAttrXMLName))});
				} else if(pd.attributeType == YDate.class) {
					pd.writeMethod.invoke(o, new Object[] {el.getAttribute(sAttrXMLName).equals("") ? null : el.getYDateAttribute(sAttrXMLName)});
				} else if(pd.attributeType == YFCDate.class) {
					// The YFCDate is built from the raw attribute string, not through a typed
					// accessor.
					pd.writeMethod.invoke(o, new Object[] {el.getAttribute(sAttrXMLName).equals("") ? null : new YFCDate(propStringValue)});
				}
			}
		}

		/**
		 * Only child elements whose node name is a registered XML name with a getter are
		 * processed; other children are ignored.
		 */
		private void readRelatedObjectsFromXML(YPMXMLAwareSupport o, YFCElement el) throws Exception {
			//Set the related objects
			Iterator<YFCElement> iter = el.getChildren().iterator();
			while(iter.hasNext()) {
				YFCElement childElem = iter.next();
				String sChildNodeName = childElem.getNodeName();
				AttributeData pd = (AttributeData) attributeMap.get(sChildNodeName);
				if(pd == null || pd.readMethod == null) {
					continue;
				}
				// The current value is fetched first, so reading merges XML into existing objects
				// instead of replacing them.
				Object anObj = pd.readMethod.invoke(o, (Object[])null);
				boolean bIsNewInstance = false;
				// A new object is requested only when a setter exists to store it back afterwards.
				if(anObj == null && pd.writeMethod != null) {
					anObj = o.getNewObjectForElementName(sChildNodeName);
					bIsNewInstance = true;
				}
				if(anObj == null) {
					if(_cat.isVerboseEnabled()) {
						_cat.verbose(" Attribute " + pd.attrName + " is null hence skipping read XML on it");
					}
					continue;
				}
				if(anObj instanceof Collection) {
					if(o.readChildListXMLForListElement(sChildNodeName, childElem)) {
						//Somebody else read the List
						continue;
					}
					readListOfObjectsFromXML(o, (Collection)anObj, childElem, pd);
				} else {
					//These aren't array types
					if(o.readChildXMLForElement(sChildNodeName, childElem)) {
						//somebody else read the child
						continue;
					}
					if(anObj instanceof YFCEntity) {
						invokeEntityReadXML(anObj, childElem);
					} else if(anObj instanceof YPMXMLAwareSupport) {
						((YPMXMLAwareSupport)anObj).readXML(childElem);
					}
				}
				//When a new object is created or list is substituted, set it in o
				if(bIsNewInstance && pd.writeMethod != null) {
					// Existing objects were changed in place. Only a freshly created object, once
					// populated, needs to be set on the parent.
					pd.writeMethod.invoke(o, new Object[] {anObj});
				}
			}
		}

		/**
		 * Each child element is matched to existing items through childObj.equals(childElem), so
		 * the item classes decide what counts as a match. Every matching item is re-read, and an
		 * unmatched element gets a new object from the parent's factory, which is appended to the
		 * same collection.
		 */
		private void readListOfObjectsFromXML(YPMXMLAwareSupport obj, Collection oldList, YFCElement listElem, AttributeData pd) throws Exception {
			Iterator<YFCElement> iter = listElem.getChildren().iterator();
			while(iter.hasNext()) {
				YFCElement childElem = iter.next();
				boolean bObjForElementFound = false;
				for (Iterator iterator = oldList.iterator(); iterator.hasNext();) {
					Object childObj = iterator.next();
					if(childObj.equals(childElem)) {
						bObjForElementFound = true;
						if(childObj instanceof YFCEntity) {
							invokeEntityReadXML(childObj, childElem);
						} else if(childObj instanceof YPMXMLAwareSupport) {
							((YPMXMLAwareSupport)childObj).readXML(childElem);
						}
					}
				}
				if(!bObjForElementFound) {
					//Create a new object
					Object childObj = obj.getNewObjectForElementName(childElem.getNodeName());
					if(childObj != null) {
						//Populate it from XML
						if(childObj instanceof YFCEntity) {
							invokeEntityReadXML(childObj, childElem);
						} else if(childObj instanceof YPMXMLAwareSupport) {
							((YPMXMLAwareSupport)childObj).readXML(childElem);
						}
						//Validation elements are turned into violation structs
						else if("Validation".equals(childElem.getNodeName())){
							// Reached only when the new object is neither an entity nor a nested
							// support. The factory's object is used as the context and is replaced
							// by the struct built from the element.
							childObj = YPMViolationStruct.createStructFromXML((YFSContext)childObj,childElem);
						}
						//Put it into the list
						oldList.add(childObj);
					}
				}
			}
		}
		

		/**
		 * basicReadXML is resolved on the runtime class each call; if it is absent the
		 * NoSuchMethodException is wrapped by readXML.
		 */
		private void invokeEntityReadXML(Object aEntity, YFCElement root) throws Exception {
			//basicReadXML is looked up and invoked through reflection
			Method readXML = aEntity.getClass().getMethod("basicReadXML", new Class[]{YFCElement.class});
			readXML.invoke(aEntity, new Object[] {root});
		}

		public YFCElement getXML(YPMXMLAwareSupport o, YFCDocument doc, YFCElement template, String elementName) {
			AttributeData pd = null;
			try {
				YFCElement el = doc.createElement(elementName);
				// All simple attributes are written when there is no template, or when the
				// template has no attributes; for example, a template with only child elements
				// still outputs every simple attribute.
				boolean includeAll = (null == template ? true : !template.hasAttributes());
				Map<String, Object> oDataMap = new HashMap<String, Object>();
				for(Iterator i=attributeMap.keySet().iterator(); i.hasNext();) {
					String propName = (String) i.next();
					pd = (AttributeData) attributeMap.get(propName);
					if(pd == null || pd.readMethod == null) {
						continue;
					}
					boolean isCollection = isCollection(pd.attributeType);
					
					//Allow this for customization
					if(o.getCustomChildAndChildListXMLPropNames().contains(propName)) {
						YFCElement childTemplate = (template == null) ? null : template.getChildElement(propName);
						if(isCollection) {
							if((null == template) || (childTemplate != null)) {
								if(o.appendChildListXMLForListElement(propName, el, childTemplate)) {
									//someone else was interested in this element.
								}
							}
						} else {
							if((null == template) || (childTemplate != null)) {
								if(!o.appendChildXMLForElement(propName, el, childTemplate)) {
									//I was interested in this child element...
								}
							}
						}
						continue;
					}
					
					
					Object thing = pd.readMethod.invoke(o, (Object[])null);
					
					// A collection is written only if its getter returns non-null and, when a
					// template is given, the template has a matching child element. If that
					// template child has no first child element, the list element created below is
					// left empty.
					if(isCollection) {
						YFCElement childTemplate = (template == null) ? null : template.getChildElement(propName);
						if(template != null) {
							if(childTemplate == null) {
								//List is not needed -- template is given without this child.
								continue;
							}
						}

						Collection childList = (Collection) thing;
						if(childList == null) {
							continue;
						}
						YFCElement childListElem = el.createChild(propName);
						String sChildElemName = "";
						
						YFCElement childListTemplateElem = (template == null ? null : template.getChildElement(propName));
						YFCElement childTemplateElem = (childListTemplateElem == null ? null : childListTemplateElem.getFirstChildElement());
						
						if(template != null && childTemplateElem == null) {
							continue;
						}
						
						// Item element names are derived from the property name: "LineList" gives
						// "Line" and "Lines" gives "Line". The "s" check runs second and wins, and
						// any other name falls back to the template's first child element name.
						if(propName.endsWith("List")) {
							sChildElemName = propName.substring(0, propName.length()-4);
						}
						if(propName.endsWith("s")) {
							sChildElemName = propName.substring(0, propName.length()-1);
						}

						//elementname is required for supporting nested child objects. If we do not find anything 
						//we will get the childelement name from the template.
						if(YFCObject.isVoid(sChildElemName) && !YFCObject.isVoid(childTemplateElem) )
							sChildElemName = childTemplateElem.getNodeName();
						
						
						for(Iterator iter = childList.iterator(); iter.hasNext();) {
							Object aChild = iter.next();
							YFCElement childElem = null;
							// Items of a "Validation" list are cast to YPMViolationStruct and
							// written by it.
							if(sChildElemName.equals("Validation")) {
								childElem = ((YPMViolationStruct)aChild).getXML(childTemplateElem,doc);
							} else if (aChild instanceof YFCEntity) {
								if(YFCObject.isVoid(sChildElemName))
									childElem = ((YFCEntity)aChild).getXML(doc, childTemplateElem);
								else
									childElem = ((YFCEntity)aChild).getXML(doc, childTemplateElem, sChildElemName);
							} else {
								// Non-entity items are cast to YPMXMLAwareSupport. With no derived
								// name, the item's own getXML names the element from the template
								// or its class name.
								if(YFCObject.isVoid(sChildElemName))
									childElem = ((YPMXMLAwareSupport)aChild).getXML(doc, childTemplateElem);
								else
									childElem = ((YPMXMLAwareSupport)aChild).getXML(doc, childTemplateElem, sChildElemName);
							}
							
							childListElem.appendChild(childElem);
						}
					} else if(thing instanceof YFCEntity) {
						YFCElement childTemplate = (template == null) ? null : template.getChildElement(propName);
						if(thing != null && (template == null || (childTemplate != null))) {
							YFCElement childElem = ((YFCEntity)thing).getXML(doc, childTemplate, propName);
							el.appendChild(childElem);
						}
					} else if(thing instanceof YPMXMLAwareSupport) {
						YFCElement childTemplate = (template == null) ? null : template.getChildElement(propName);
						if(thing != null && (template == null || (childTemplate != null))) {
							YFCElement childElem = ((YPMXMLAwareSupport)thing).getXML(doc, childTemplate, propName);
							el.appendChild(childElem);
						}
					} else {
						// Simple values that are null are skipped and produce no attribute.
						if(null == thing) {
							if(_cat.isVerboseEnabled()) {
								_cat.verbose(" Attribute " + propName + " is NULL");
							}
						} else {
							if(_cat.isVerboseEnabled()) {
								_cat.verbose(" Attribute " + propName + " type is " + thing.getClass());
							}
							// With a template that has attributes, only the attributes it names
							// are output.
							if(!includeAll) {
								//Only attributes named in the template are output
								if(!template.hasAttribute(propName)) {
									continue;
								}
							}
							//Booleans are set directly on the element
							if(thing instanceof Boolean) {
								el.setAttribute(propName, ((Boolean)thing).booleanValue());
							} else {
								oDataMap.put(propName, thing);
							}
						}
					}
				}
				el.setAttributes(oDataMap);
				return el;
			} catch(InvocationTargetException ex) {
				YFCException yex = new YFCException(ex);
				if( pd != null) {
					yex.setAttribute("ColumnName", pd.attrName);
					yex.setAttribute("Name",pd.attrXMLName);
					yex.setAttribute("DataType", pd.attributeType.toString());
				}
				throw yex;
			} catch(Exception ex) {
				throw new YFCException(ex);
			}
		}

		private boolean isCollection(Class c) {
			return c != null && Collection.class.isAssignableFrom(c);
		}
	}

	/**
	 * The check and the put are separate steps, so two first calls at the same time may each build
	 * a convertor, and the later put replaces the earlier one.
	 */
	public void readXML(YFCElement el) {
		XMLConvertor c = convertorMap.get(this.getClass());
		if(c == null) {
			c = new XMLConvertor(this.getClass(), getRegisteredXMLAttributeMap());
			convertorMap.put(this.getClass(), c);
		}

		c.readXML(this, el);
	}


	public void readXML(YFCElement el, boolean overrideUE) {

	}
	
	/**
	 * Without a template, the element is named after the fully qualified class name; otherwise it
	 * takes the template's node name.
	 */
	public YFCElement getXML(YFCDocument doc, YFCElement template) {
		return getXML(doc, template, (template == null ? this.getClass().getName() : template.getNodeName()));
	}

	/**
	 * A void element name falls back to the class name. The convertor comes from the same cache
	 * readXML uses.
	 */
	public YFCElement getXML(YFCDocument doc, YFCElement template, String elementName) {
	    if(isVoid(elementName)){
	    	elementName=this.getClass().getName();
	    }
		XMLConvertor c = convertorMap.get(this.getClass());
		if(c == null) {
			c = new YPMXMLAwareSupport.XMLConvertor(this.getClass(), getRegisteredXMLAttributeMap());
			convertorMap.put(this.getClass(), c);
		}

		return c.getXML(this, doc, template, elementName);
	}

}
