package com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.ItemSingleUnitFlatDiscountAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.MultiLineBasePricingAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.pricetype.ItemUOMPriceTypePriceStruct;

import java.util.Iterator;

/**
 * Splits one flat adjustment over its lines in proportion to each line's extended weight, creating
 * one single-unit flat discount per line.
 */
public class DistributeAdjustmentAction extends MultiLineBasePricingAction
{
	private double m_adjustment = 0.0;

	public DistributeAdjustmentAction(YPM_Pricing_Rule_Action action){
        super(action);
    }

	public void setAdjustment(double adjustment){
		m_adjustment = adjustment;
	}
	
	public void execute(YPMRuleEngineState state)
	{
		setAdjustmentToApply(m_adjustment);
		// The adjusted quantity becomes the full total, replacing the value the caller set per
		// line.
		setAdjustedQuantity(getTotalQuantity());
		double totalAdj = m_adjustment;
	    double dRemaining = totalAdj;

	    double dTotalWeight = getTotalWeight(state, YPMConstants.YPM_DEFAULT_PRICE);
			for(Iterator<ItemUOMPriceTypePriceStruct> lineIter=getLineIndices(YPMConstants.YPM_DEFAULT_PRICE).iterator();lineIter.hasNext();)
			{
			ItemUOMPriceTypePriceStruct pstruct = lineIter.next();
		    String productIndex = pstruct.getLineIndex();
		    double lineWeight = pstruct.getExtendedWeight().doubleValue();
			    
			BasePricingAction discount = null;
			if(lineIter.hasNext()){
				    // The adjustment assigned to this line is based on its
				    // percentage of weight vs the rest of the lines. 
				    // by using multiply and add we make it so that the rounding is more effective 
				RuleEngineDoubleProperty lineAdj = getDoubleProperty(state);
				// Share equals total times line weight over total weight; when total weight is
				// zero every line gets an even share and the last line takes the remainder.
				lineAdj.add(totalAdj).multiply(dTotalWeight == 0.0 ? 1.0 / getLineIndices(YPMConstants.YPM_DEFAULT_PRICE).size() : lineWeight/dTotalWeight);
				dRemaining -= lineAdj.doubleValue();
				// The line index must be a decimal integer string; otherwise parsing throws
				// NumberFormatException.
				discount = new ItemSingleUnitFlatDiscountAction(Integer.valueOf(productIndex).intValue(), lineAdj.doubleValue(), ruleAction, null, null, YPMConstants.YPM_DEFAULT_PRICE);
			    } else {
				// Adjust last item by remaining adjustment amount 
				// since the value finds itself via subtraction from
				// any rounding issues that occured in the process.
				discount = new ItemSingleUnitFlatDiscountAction(Integer.valueOf(productIndex).intValue(), dRemaining, ruleAction, null, null, YPMConstants.YPM_DEFAULT_PRICE);
				}
			    addChildAction(discount);
			
				discount.setQualiferLinesInfo(getQualiferLinesInfo());
				discount.setAddToExistingAdjustmentEntry(addToExistingAdjustmentEntry());
				discount.setIsPartOfMultiLineAction(true);
			
			    // Each child is executed right away, so later lines see the state changes made by
			    // earlier ones.
			    discount.execute(state);
			}
    	}
}
