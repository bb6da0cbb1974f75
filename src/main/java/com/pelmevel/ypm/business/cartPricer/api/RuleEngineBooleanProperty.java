package com.pelmevel.ypm.business.cartPricer.api;

import com.comergent.api.appservices.rulesEngine.RuleEngineProperty;

/**
 * An engine property whose string value is "Y" or "N",
 * also keeping its value as a Java boolean.
 * 
 */
public class RuleEngineBooleanProperty extends RuleEngineProperty
{
     
    private boolean bool;

    public RuleEngineBooleanProperty(String name, boolean booleanValue) {
		// The engine sees only "Y" or "N"; the boolean is kept alongside so callers need not parse
		// it back.
		super(name, (booleanValue ? "Y" : "N"), 0);
        this.bool = booleanValue;
    }

    public boolean getBooleanValue()
    {
        return this.bool;
    }

}
