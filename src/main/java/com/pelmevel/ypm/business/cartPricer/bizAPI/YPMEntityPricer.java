/*
 * Runs a fixed pricing sequence whose steps subclasses supply. Both price overloads first register
 * the context, then call the externalization UE; a non-null result wins and every later step is
 * skipped. Otherwise the primary price is checked, rules run if instantiateAndRunRules allows, and
 * the override UE may still supply a result. runRules builds a rule-engine state from the state
 * factory and attaches it to the priced entity. It then seeds exclusivity and preferred award
 * data, runs the engine at the priceable's pricing date, and releases the state.
 */
package com.pelmevel.ypm.business.cartPricer.bizAPI;

import com.comergent.api.appservices.rulesEngine.IRule;
import com.comergent.appservices.rulesEngine.RuleEngine;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.priced.YPMPricedOrderLine;
import com.pelmevel.yfc.dblayer.YFCTransactionContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.ypm.business.cartPricer.api.IPricingRuleFactory;
import com.pelmevel.ypm.business.cartPricer.api.IPricingState;
import com.pelmevel.ypm.business.cartPricer.api.IYPMPricer;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.cartPricer.apps.YPMPricingStateFactory;

import java.util.ArrayList;

public abstract class YPMEntityPricer implements IYPMPricer
{
    private static YFCLogCategory _cat = YFCLogCategory.instance(YPMEntityPricer.class);

	public YPMEntityPricer() {
	}

	/**
	 * Entity form: results are written into the priced entity, not returned. The externalization
	 * document is read with readXML and ends the call; the override document is read with
	 * readXML(..., true).
	 */
	public void price(YFSContext oCtx, IYPMPriceableEntity priceable) {
		this.registerContext(oCtx);
		// default always calls externalization UE.  This allows the behaviour to be overridden by subclasses.
        YFCDocument outDoc = invokeExternalizationUE(oCtx, priceable,null); 
        if (outDoc != null) {
            priceable.getPricedEntity().readXML(outDoc.getDocumentElement());
            return;
        }
        checkPrimaryPrice(oCtx, priceable);
        if (instantiateAndRunRules(priceable)) {
            runRules(oCtx, priceable);
        }
        outDoc = invokeOverrideUE(oCtx, priceable);
        if (outDoc != null) {
        	priceable.getPricedEntity().readXML(outDoc.getDocumentElement(), true);
        }		
	}

	/**
	 * Subclasses return false to switch off the custom pricing rule UE; only the document form of
	 * price consults this.
	 */
	public boolean shouldRunCustomRules() {
		return true;
	}

	/**
	 * Returns the externalization output if present, else the override output, else getAPIOutput.
	 * The finally block ends the timer on every return and on exceptions.
	 */
	public YFCDocument price(YFSContext oCtx, YFCDocument inDoc) { 	
        YFCDocument outDoc;
        try {
            _cat.beginTimer("getItemPrice");
            this.registerContext(oCtx);
            IYPMPriceableEntity priceable = getPriceableFor(oCtx, inDoc);
            // Sets order atributes for order filtering
            if( priceable.useOrderAttributeFilters() ){
            	priceable.setOrderAttributes(inDoc);
            }
            // Rule rejection is processed only when the template asks for rejected pricing rules.
            if( getTemplateDoc(oCtx,inDoc).getDocumentElement().getChildElement("RejectedPricingRules")!=null){
            	priceable.setRejectedRuleProcessing(true);
            }
            // The custom pricing rule UE is disabled when shouldRunCustomRules returns false.
            if(!shouldRunCustomRules()){
            	priceable.invokeRunCustomPricingRuleUE(false);
            }            
            outDoc = invokeExternalizationUE(oCtx, priceable, inDoc); 
            if (outDoc != null) {
                return outDoc;
            }
            // The primary price check runs whether or not rules are run afterwards.
            checkPrimaryPrice(oCtx, priceable);
            if (instantiateAndRunRules(priceable)) {
                runRules(oCtx, priceable);
            }
            outDoc = invokeOverrideUE(oCtx, priceable);
            if (outDoc != null) {
                return outDoc;
            }
            return getAPIOutput(oCtx, inDoc, priceable);
        } finally{
            _cat.endTimer("getItemPrice");
        }
	}

	protected abstract YFCDocument invokeOverrideUE(YFSContext oCtx, IYPMPriceableEntity priceable);

	protected abstract YFCDocument invokeExternalizationUE(YFSContext oCtx, IYPMPriceableEntity priceable, YFCDocument inDoc);

	protected abstract YFCDocument getAPIOutput(YFSContext oCtx,
		YFCDocument inDoc, IYPMPriceableEntity priceable);

	protected abstract IYPMPriceableEntity getPriceableFor(YFSContext oCtx, YFCDocument inDoc);
	
	protected abstract boolean instantiateAndRunRules(IYPMPriceableEntity priceable);

	protected abstract void checkPrimaryPrice(YFSContext oCtx, IYPMPriceableEntity priceable);

    /**
     * The state is attached to the priced entity before the engine runs, so the entity holds the
     * state the rules act on.
     */
    private void runRules(YFSContext oCtx, IYPMPriceableEntity priceable) {
        _cat.beginTimer("runRules");
        try {
            ArrayList<IRule> rules = new ArrayList<IRule>();
            YPMPricingStateFactory stateFactory = getPricingStateFactory();
            YPMRuleEngineState state = stateFactory.getState(oCtx, priceable, this);
            priceable.getPricedEntity().setRuleState(state);
            IPricingRuleFactory ruleFactory = getPricingRuleFactory();
            RuleEngine ruleEngine = new RuleEngine();
            // The exclusivity processor and the engine both receive this same rule list.
            rules.addAll(ruleFactory.getRules(oCtx, priceable));
            state.getExclusivityProcessor().initialize(rules);
            addPreferredAdjustmentsToState(state,priceable);
            if (_cat.isVerboseEnabled()) {
                _cat.verbose("Starting state: ");
                _cat.verbose(state.toString());
                _cat.verbose("Running rules....");
            }
            try {
                _cat.beginTimer("ruleEngine.runRules");
                ruleEngine.runRules(state, rules, priceable.getPricing_Date() ,true); 
            } catch (YFCException yex) {
                throw yex;
            } catch (Exception ex) {
                throw new YFCException(ex);
            } finally {
                _cat.endTimer("ruleEngine.runRules");
            }
            if (_cat.isVerboseEnabled()) {
                _cat.verbose("Ending state: ");
                _cat.verbose(state.toString());
                _cat.verbose("Done.");
            }
            // Reached only when the engine returns normally; an exception from the engine skips
            // this release.
            stateFactory.releaseState(state,this,priceable);
        } finally {
            _cat.endTimer("runRules");
        }
    }
    /**
     * Each call creates a new factory; subclasses can override this to supply a different one.
     */
    protected YPMPricingStateFactory getPricingStateFactory() {
        return new YPMPricingStateFactory();
    }

    protected abstract IPricingRuleFactory getPricingRuleFactory();

	protected abstract YFCDocument getTemplateDoc(YFSContext oCtx, YFCDocument inDoc);

	/**
	 * Stores the context in the YFCTransactionContext instance, where code reached later in the
	 * same pricing call can read it.
	 */
	public void registerContext(YFSContext oCtx) {
		YFCTransactionContext.getInstance().set(oCtx);
	}
	
	/**
	 * The caller must pass a YPMRuleEngineState, because the state is cast to that type after the
	 * loop to finalize the preferred awards.
	 */
	private void addPreferredAdjustmentsToState(
			IPricingState state,IYPMPriceableEntity priceable) {
		int i = 0;
		for(Object line:priceable.getPricedEntity().getPricedLineList()){
			if(line instanceof YPMPricedOrderLine){
				YPMPricedOrderLine pricedLine = (YPMPricedOrderLine)line;
				if(pricedLine.getAwardAdjustmentList()!=null){
					state.populatePreferredPromotionAwards(pricedLine.getAwardAdjustmentList(),i,pricedLine.getQuantity(),pricedLine.getIsLineSplit());
				}
			}
			// i advances for every entry, including ones that are not YPMPricedOrderLine, so each
			// index matches the line's list position: for [orderLine, other, orderLine] the
			// indices passed are 0 and 2.
			i++;
		}		
		((YPMRuleEngineState)state).finalizePreferredPromotionAwards();
	}

}
