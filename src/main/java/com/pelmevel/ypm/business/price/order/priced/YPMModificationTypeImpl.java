/*
 * A plain bean of two strings read from and written to a ModificationType element through its
 * attribute map, with a copy constructor to duplicate one.
 */
package com.pelmevel.ypm.business.price.order.priced;

import com.pelmevel.shared.ypm.priced.YPMModificationType;
import com.pelmevel.ypm.util.YPMXMLAwareSupport;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A ModificationType element: a kind of change made to the order or line (ModificationType) at a
 * level (ModificationLevel), passed through pricing unchanged.
 */
public class YPMModificationTypeImpl extends YPMXMLAwareSupport implements YPMModificationType {

	private static Map<String, String> _attrMap = new LinkedHashMap<String, String>();
	static {
		_attrMap.put("ModificationType", "ModificationType");
		_attrMap.put("ModificationLevel", "ModificationLevel");
	}

	private String modificationType = null;
	private String modificationLevel = null;

	public YPMModificationTypeImpl() {
	}

	public YPMModificationTypeImpl(YPMModificationType modType) {
		// Copies only from this class; a null source or any other implementation leaves both
		// fields null.
		if (modType instanceof YPMModificationTypeImpl) {
			setModificationType(((YPMModificationTypeImpl) modType).getModificationType());
			setModificationLevel(((YPMModificationTypeImpl) modType).getModificationLevel());
		}
	}

	@Override
	protected Map<String, String> getRegisteredXMLAttributeMap() {
		return _attrMap;
	}

	public String getModificationType() { return modificationType; }
	public void setModificationType(String s) { modificationType = s; }
	public String getModificationLevel() { return modificationLevel; }
	public void setModificationLevel(String s) { modificationLevel = s; }
}
