package com.pelmevel.shared.ypm.pricing;

import com.pelmevel.shared.dbclasses.YFS_Transaction_ViolationDBHome;
import com.pelmevel.shared.dbclasses.YFS_ValidationDBHome;
import com.pelmevel.shared.dbi.YFS_Transaction_Violation;
import com.pelmevel.shared.dbi.YFS_Validation;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.struct.YSCViolationStruct;
import com.pelmevel.yfc.core.YFCIterable;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The violations of one validation recorded on an order, written to and read from the pricing
 * XML as a "Validation" element (the validation's attributes) with a "TransactionViolations" list.
 * A struct copied from a plain violation struct has no validation of its own; its element then
 * carries only the ValidationID of its violations.
 */
public class YPMViolationStruct extends YSCViolationStruct {

	/**
	 * Null for a struct copied from a plain violation struct; getXML then writes only the
	 * ValidationID of the first violation.
	 */
	private YFS_Validation validation;

	/**
	 * Used only by createStructFromXML, which sets the validation itself.
	 */
	private YPMViolationStruct() {
	}

	public YPMViolationStruct(YSCViolationStruct struct) {
		setTransactionViolations(struct.getTransactionViolations());
		// The validation is kept only when the source is a YPMViolationStruct too; otherwise it
		// stays null.
		if (struct instanceof YPMViolationStruct) {
			validation = ((YPMViolationStruct) struct).validation;
		}
	}

	public YFS_Validation getValidation() {
		return validation;
	}

	public static YPMViolationStruct createStructFromXML(YFSContext ctx, YFCElement elem) {
		YPMViolationStruct struct = new YPMViolationStruct();
		// A validation entity is always created, so a struct read from XML always has one, even
		// when the element has no attributes.
		struct.validation = YFS_ValidationDBHome.getInstance().newEntity(ctx);
		struct.validation.basicReadXML(elem);
		List<YFS_Transaction_Violation> violations = new ArrayList<YFS_Transaction_Violation>();
		YFCElement listElem = elem.getChildElement("TransactionViolations");
		// A missing TransactionViolations element gives an empty violation list, not null.
		if (listElem != null) {
			YFCIterable<YFCElement> iter = listElem.getChildren("TransactionViolation");
			while (iter.hasNext()) {
				YFS_Transaction_Violation violation = YFS_Transaction_ViolationDBHome.getInstance().newEntity(ctx);
				violation.basicReadXML(iter.next());
				violations.add(violation);
			}
		}
		struct.setTransactionViolations(violations);
		return struct;
	}

	public YFCElement getXML(YFCElement template, YFCDocument doc) {
		YFCElement elem;
		if (validation != null) {
			elem = validation.getXML(doc, template, "Validation");
		} else {
			elem = doc.createElement("Validation");
			// With an empty list, the element is written with no ValidationID at all.
			if (!getTransactionViolations().isEmpty()) {
				elem.setAttribute("ValidationID", getTransactionViolations().get(0).getValidation_ID());
			}
		}
		YFCElement listElem = elem.createChild("TransactionViolations");
		for (YFS_Transaction_Violation violation : getTransactionViolations()) {
			listElem.appendChild(violation.getXML(doc, null, "TransactionViolation"));
		}
		return elem;
	}
}
