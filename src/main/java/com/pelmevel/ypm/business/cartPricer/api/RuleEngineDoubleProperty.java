/*
 * Wraps a Double rule-engine property and can round its value to a fixed number of decimal places.
 * The two-argument constructor leaves rounding off. The other constructors round the starting
 * value, and the four-argument one also takes a rounding method. Later add and multiply calls
 * round with roundOff only, and they return this, so calls can be chained.
 */
package com.pelmevel.ypm.business.cartPricer.api;

import com.comergent.api.appservices.rulesEngine.RuleEngineProperty;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.ysc.util.YSCDoubleUtils;

//* A double rule engine property that optionally rounds to a precision
public class RuleEngineDoubleProperty extends RuleEngineProperty {
    /**
     * -1 turns rounding off; any value above -1 is the number of decimals used by add and
     * multiply.
     */
    private  int   nPrecision   =   -1;

    public RuleEngineDoubleProperty(String name, Double value) {
        super(name, value, 1);
    }
    public RuleEngineDoubleProperty(String name, Double value, int iPrecision) {
        super(name, YFCDoubleUtils.roundOff(value, iPrecision), 1);
        nPrecision  =   iPrecision;
    }
    public RuleEngineDoubleProperty(String name, Double value, int iPrecision, String roundingMethod) {
        super(name, YSCDoubleUtils.roundOffPrice(value.doubleValue(), iPrecision, roundingMethod), 1);
        nPrecision  =   iPrecision;
    }

    /**
     * A null current value counts as 0.0. With precision 2, a value of 1.25 plus 0.333 gives
     * 1.583, which is stored as 1.58.
     */
    public RuleEngineDoubleProperty add(Double dValue) {
        Object   oOldVal =   super.getValue();
        double  dOldVal =   oOldVal==null ? 0.0 : ((Double)oOldVal).doubleValue();

        super.setValue(new Double(  nPrecision>-1 ? 
                                        YFCDoubleUtils.roundOff(dOldVal+dValue.doubleValue(), nPrecision) :
                                        dOldVal+dValue.doubleValue()));
        return this;
    }

    /**
     * Only the argument's value is used; its own precision is ignored, and this property's
     * precision decides the rounding.
     */
    public RuleEngineDoubleProperty add(RuleEngineDoubleProperty dValue) {
        add((Double)dValue.getValue());
        return this;
    }

    /**
     * The current value must not be null, since it is cast and unboxed directly, unlike in add.
     */
    public RuleEngineDoubleProperty multiply(Double dValue) {
        Object   oOldVal =   super.getValue();
        super.setValue(new Double(  nPrecision>-1 ? 
                                    YFCDoubleUtils.roundOff(((Double)oOldVal).doubleValue()*dValue.doubleValue(), nPrecision) :
                                    ((Double)oOldVal).doubleValue()*dValue.doubleValue()));
        return this;
    }

    public RuleEngineDoubleProperty multiply(RuleEngineDoubleProperty dValue) {
        return multiply((Double)dValue.getValue());
    }

    public RuleEngineDoubleProperty zero() {
        super.setValue(new Double(0.0));
        return this;
    }

    /**
     * The copy keeps the name and precision but starts at 0.0, and any rounding method passed at
     * construction is not carried over.
     */
    public RuleEngineDoubleProperty getBaseCopy() {
        RuleEngineDoubleProperty obj;
        obj =   new RuleEngineDoubleProperty(this.getName(), new Double(0.0), nPrecision);

        return obj;
    }

    /**
     * Returns -1 when the property does not round.
     */
    public int getPricision() {
        return nPrecision;
    }
}
