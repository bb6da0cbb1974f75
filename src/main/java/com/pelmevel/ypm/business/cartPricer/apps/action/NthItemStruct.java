/*
 * Spreads a total quantity to consume over a rule's lines while keeping groups of criteriaQuantity
 * items, for example every third item. initialize fixes the total to consume and an upfront
 * amount; getApplicableQty is then called line by line and draws both down. The state reference
 * caches the initialization: a new state triggers initialize, and reset forces it on the next
 * call.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action;

import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.MultiLineBasePricingAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

public class NthItemStruct {
    /**
     * Used as a marker of which engine state the counters were computed for; compared by
     * reference.
     */
    YPMRuleEngineState state = null;
    MultiLineBasePricingAction mlbpa = null;
    double totalQuantityToConsume;
    double totalQuantity;
    double criteriaQuantity;
    double upfrontQuantityToConsume;
    double remainingQuantityToConsume;
    /**
     * Items carried over from earlier lines that did not yet fill a full group.
     */
    double currentCriteriaCount;
    public double getCriteriaQuantity() {
        return criteriaQuantity;
    }
    public void setCriteriaQuantity(double criteriaQuantity) {
        this.criteriaQuantity = criteriaQuantity;
    }

    public NthItemStruct(MultiLineBasePricingAction mlbpa, double criteriaQty) {
        this.mlbpa = mlbpa;
        criteriaQuantity = criteriaQty;
    }

    public void initialize(YPMRuleEngineState state, double partialQuantity, boolean exactQuantityToBeUsed) {
        this.state = state;
        // Use the exact quantity when requested, otherwise limit it by the times to apply
        double limitingQuantity = exactQuantityToBeUsed ? partialQuantity : YFCDoubleUtils.min(partialQuantity, mlbpa.getTimesToApply(YPMConstants.YPM_DEFAULT_PRICE));
        totalQuantity = mlbpa.getTotalRemainingQuantity(state, YPMConstants.YPM_DEFAULT_PRICE);
        // With exactQuantityToBeUsed the requested quantity is taken as is; otherwise it is capped
        // by remaining quantity and times to apply, then passed through the quantity filter when
        // one exists.
        totalQuantityToConsume = exactQuantityToBeUsed ? partialQuantity : 
            mlbpa.getQuantityAdjustmentFilter() != null? mlbpa.getQuantityAdjustmentFilter().getApplicableQuantity(
                    YFCDoubleUtils.min(mlbpa.getTotalRemainingQuantity(state, YPMConstants.YPM_DEFAULT_PRICE), limitingQuantity), YPMConstants.YPM_DEFAULT_PRICE, false):
                YFCDoubleUtils.min(mlbpa.getTotalRemainingQuantity(state, YPMConstants.YPM_DEFAULT_PRICE), limitingQuantity);
        // When remaining items cannot form full groups for every unit to consume, the shortfall is
        // consumed upfront. Example: criteria 3, total 10, to consume 4 gives 12 > 10, so upfront
        // = ceil((12 - 10) / 2) = 1.
        upfrontQuantityToConsume = criteriaQuantity > 1 && totalQuantity < totalQuantityToConsume * criteriaQuantity ? 
                Math.ceil(((totalQuantityToConsume * criteriaQuantity -  totalQuantity)/(criteriaQuantity-1))) : 0;
        remainingQuantityToConsume = totalQuantityToConsume;
        currentCriteriaCount = 0;
    }
    public void reset() {
        state = null;
    }
    public double getApplicableQty(YPMRuleEngineState state, String lineIndex) {
        if(this.state != state) 
            initialize(state, mlbpa.getTimesToApply(YPMConstants.YPM_DEFAULT_PRICE), false);
        // Once the total is used up, every further line gets 0.
        if(remainingQuantityToConsume <= 0) 
            return 0;
        else {
            double lineQuantity = mlbpa.getRemaingQuantity(state, lineIndex, YPMConstants.YPM_DEFAULT_PRICE);
            double upfrontLineQuantityToConsume=0, additionalLineQuantityToConsume=0, lineQuantityToConsume=0;
            if(upfrontQuantityToConsume > 0) {
                upfrontLineQuantityToConsume = YFCDoubleUtils.min(upfrontQuantityToConsume, lineQuantity);
                upfrontQuantityToConsume-=upfrontLineQuantityToConsume;
            }
            if(upfrontLineQuantityToConsume < lineQuantity) {
                double criteriaPoolQty = lineQuantity - upfrontLineQuantityToConsume + currentCriteriaCount;
                // Example continued on one line of 10: upfront takes 1, the pool is 9, floor(9 /
                // 3) = 3 capped by 4 - 1 = 3, so the line consumes 4 and the carried count becomes
                // 0.
                additionalLineQuantityToConsume = YFCDoubleUtils.min(Math.floor(criteriaPoolQty/criteriaQuantity), remainingQuantityToConsume-upfrontLineQuantityToConsume);
                currentCriteriaCount = criteriaPoolQty - (additionalLineQuantityToConsume * criteriaQuantity);
            }
            lineQuantityToConsume = upfrontLineQuantityToConsume + additionalLineQuantityToConsume;
            remainingQuantityToConsume-=lineQuantityToConsume;
            return lineQuantityToConsume;
        }
    }
    public void setMultiLineAction(MultiLineBasePricingAction mlbpa) {
        this.mlbpa = mlbpa;
    }
};
