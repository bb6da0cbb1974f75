/*
 * One bean holds a manual adjustment at either level, carrying every attribute of both, and
 * nothing checks which attributes are set for a level. The copy constructor takes any line
 * adjustment. It copies the header amount only when the source also implements the header
 * interface, and this class does, so copying one of these copies every field.
 */
package com.pelmevel.ypm.business.price.order.pricing;

import com.pelmevel.shared.ypm.pricing.YPMManualHeaderAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMManualLineAdjustment;
import com.pelmevel.ypm.util.YPMXMLAwareSupport;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A manual adjustment passed by the caller, on a line (AdjustmentPerUnit or AdjustmentPerLine) or on
 * the order header (Adjustment). The same bean serves both levels, since they share their attributes.
 */
public class YPMManualLineAdjustmentImpl extends YPMXMLAwareSupport implements YPMManualLineAdjustment, YPMManualHeaderAdjustment {

	/**
	 * Keys are the XML names and values the property names; the header Adjustment and the line
	 * per-unit and per-line amounts share the map.
	 */
	private static Map<String, String> _attrMap = new LinkedHashMap<String, String>();
	static {
		_attrMap.put("AdjustmentID", "Adjustment_Id");
		_attrMap.put("Adjustment", "Adjustment");
		_attrMap.put("AdjustmentPerUnit", "Adjustment_Per_Unit");
		_attrMap.put("AdjustmentPerLine", "Adjustment_Per_Line");
		_attrMap.put("ChargeCategory", "Charge_Category");
		_attrMap.put("ChargeName", "Charge_Name");
		_attrMap.put("Reference", "Reference");
	}

	private String adjustmentId = null;
	/**
	 * Used at the header level, while the per-unit and per-line amounts serve lines.
	 */
	private Double adjustment = null;
	private Double adjustmentPerUnit = null;
	private Double adjustmentPerLine = null;
	private String chargeCategory = null;
	private String chargeName = null;
	private String reference = null;

	public YPMManualLineAdjustmentImpl() {
	}

	/**
	 * Copies a line adjustment; the header amount is copied too when the source is one of these.
	 */
	public YPMManualLineAdjustmentImpl(YPMManualLineAdjustment adj) {
		// A null source throws NullPointerException here.
		setAdjustment_Id(adj.getAdjustment_Id());
		setAdjustment_Per_Unit(adj.getAdjustment_Per_Unit());
		setAdjustment_Per_Line(adj.getAdjustment_Per_Line());
		setCharge_Category(adj.getCharge_Category());
		setCharge_Name(adj.getCharge_Name());
		setReference(adj.getReference());
		// A source that is only a line adjustment leaves the header amount null.
		if (adj instanceof YPMManualHeaderAdjustment)
			setAdjustment(((YPMManualHeaderAdjustment) adj).getAdjustment());
	}

	@Override
	protected Map<String, String> getRegisteredXMLAttributeMap() {
		return _attrMap;
	}

	public String getAdjustment_Id() { return adjustmentId; }
	public void setAdjustment_Id(String s) { adjustmentId = s; }
	public Double getAdjustment() { return adjustment; }
	public void setAdjustment(Double d) { adjustment = d; }
	public Double getAdjustment_Per_Unit() { return adjustmentPerUnit; }
	public void setAdjustment_Per_Unit(Double d) { adjustmentPerUnit = d; }
	public Double getAdjustment_Per_Line() { return adjustmentPerLine; }
	public void setAdjustment_Per_Line(Double d) { adjustmentPerLine = d; }
	public String getCharge_Category() { return chargeCategory; }
	public void setCharge_Category(String s) { chargeCategory = s; }
	public String getCharge_Name() { return chargeName; }
	public void setCharge_Name(String s) { chargeName = s; }
	public String getReference() { return reference; }
	public void setReference(String s) { reference = s; }
}
