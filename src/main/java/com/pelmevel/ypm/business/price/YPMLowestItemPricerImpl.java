/*
 * Computes the lowest price of an item, which may cover several item/UOM combinations, over time,
 * from either an XML input document or a pricing-item object. Both entry points share one order:
 * build a priceable, cache the API template, then call the getLowestItemPrice user exit, whose
 * non-null result replaces all further pricing. Otherwise slot prices are populated and, per
 * item/UOM, the rules are run for each price-list time slot and each overlapping rule slot. The
 * lowest line price per item/UOM and a LineItems snapshot taken at that price are kept, merged
 * into the output, and may finally be replaced by the override user exit. The cached template and
 * the two lazily built factories live on the instance and are reused by later calls on it.
 */
package com.pelmevel.ypm.business.price;

import com.comergent.api.appservices.rulesEngine.IProperty;
import com.comergent.api.appservices.rulesEngine.IRule;
import com.comergent.api.appservices.rulesEngine.RuleEngineStateEntry;
import com.comergent.appservices.rulesEngine.RuleEngine;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.YPMLowestItemPricer;
import com.pelmevel.shared.ypm.priced.YPMLowestPricedItem;
import com.pelmevel.shared.ypm.pricing.YPMLowestPricingItem;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.japi.YFSUserExitException;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntityLine;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingRule;
import com.pelmevel.ypm.business.cartPricer.apps.LowestItemPricingRuleFactory;
import com.pelmevel.ypm.business.cartPricer.apps.PricelistLineHeaderStruct;
import com.pelmevel.ypm.business.cartPricer.apps.TimeSlotStruct;
import com.pelmevel.ypm.business.cartPricer.apps.YPMPricingStateFactory;
import com.pelmevel.ypm.business.cartPricer.apps.action.CompleteItemExclusionsAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.LinePriceSummationAction;
import com.pelmevel.ypm.business.cartPricer.apps.rule.AlwaysFiresRule;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.price.item.priceable.YPMLowestPriceableItem;
import com.pelmevel.ypm.business.price.item.priced.YPMPricedItemLineImpl;
import com.pelmevel.ypm.business.price.item.pricing.YPMLowestPricingItemImpl;
import com.pelmevel.ypm.business.pricingMgr.apps.pmComergent.core.LowestItemPricingEngine;
import com.pelmevel.ypm.japi.ue.YPMGetLowestItemPriceUE;
import com.pelmevel.ypm.japi.ue.YPMOverrideGetLowestItemPriceUE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * The default implementation of the interface com.pelmevel.shared.ypm.YPMLowestItemPricer.
 */
public class YPMLowestItemPricerImpl extends YPMItemPricerImpl implements YPMLowestItemPricer {

	/**
	 * Class-wide logger; its named timers bracket the pricing phases, and most verbose and debug
	 * output is guarded by the level checks.
	 */
	private static YFCLogCategory _cat = YFCLogCategory.instance(YPMLowestItemPricerImpl.class);

	//
	//	The Factory objects to generate rules and state
	//
	private LowestItemPricingRuleFactory lowestItemPricingRuleFactory = null;
	/**
	 * Created on first use by getPricingRuleFactory and getPricingStateFactory, so code here
	 * reaches them through those getters and not through these fields.
	 */
	private YPMPricingStateFactory pricingStateFactory = null;
	/**
	 * Template cached by setTemplateDoc, which loads it only while this field is void, so later
	 * calls on the same instance reuse the first one loaded; runRules, updateSkuLeastPrice and
	 * getSkuPricedLinesDoc read it, and a null value there falls back to the built-in LineItem
	 * template.
	 */
	YFCDocument templateDoc = null;

	// implemented protected IYPMPriceableEntity getPriceableFor(YFSContext oCtx, YFCDocument inDoc) in super
	@Override
	protected IYPMPriceableEntity getPriceableFor(YFSContext oCtx, YFCDocument inDoc) {
		// The input root element is parsed into a pricing item, and the priceable wrapping it is
		// what all later pricing steps read and update.
		YPMLowestPricingItemImpl pricingItem = new YPMLowestPricingItemImpl(oCtx);
		pricingItem.readXML(inDoc.getDocumentElement());
		return new YPMLowestPriceableItem(oCtx, pricingItem);
	}

	// implemented protected YFCDocument getAPIOutput(YFSContext oCtx, YFCDocument inDoc, IYPMPriceableEntity priceable) in super
	@Override
	protected YFCDocument getAPIOutput(YFSContext oCtx, YFCDocument inDoc, IYPMPriceableEntity priceable) {
		// Reads the cached field, so setTemplateDoc must have run first; the XML price method does
		// that before it can reach this point.
		YFCDocument templateDoc = getTemplateDoc();

		// The output uses the input document's locale when it has one, and the context locale
		// otherwise.
		YFCDocument outDoc = YFCDocument.createDocument((!YFCObject.isVoid(inDoc.getLocale())) ? inDoc.getLocale() : oCtx.getYFCLocale());
		// The priceable writes itself out through the template's root element as an ItemPrice
		// element, which becomes the output root.
		YFCElement outDocElem = priceable.getXML(outDoc, templateDoc.getDocumentElement(), "ItemPrice");
		outDoc.appendChild(outDocElem);

		return outDoc;
	}

	/**
	 * Object entry point with the same flow as the XML price method, but every result is read back
	 * into the priced entity, which is returned instead of a document.
	 */
	public YPMLowestPricedItem price(YFSContext oCtx, YPMLowestPricingItem pricingItem) {

		_cat.beginTimer("getLowestItemPrice");
		registerContext(oCtx);

		// The pricing item is wrapped directly, with no XML parsing step.
		IYPMPriceableEntity priceable = new YPMLowestPriceableItem(oCtx, pricingItem);

		//if getLowestItemPrice.class User Exit present then 
		//invoke UE and process else resume normal flow
		setTemplateDoc(oCtx, null);
		// With a null input document, the externalization user exit builds its own input from its
		// user-exit template and this priceable.
		YFCDocument outDoc = invokeExternalizationUE(oCtx, priceable, null);

		// A user-exit result bypasses slot pricing and rules entirely; it is parsed into the
		// priced entity so the caller still receives objects.
		if (outDoc != null) {
			priceable.getPricedEntity().readXML(outDoc.getDocumentElement());
			return (YPMLowestPricedItem) priceable.getPricedEntity();
		}

		// populateSlotPrices() runs before instantiateAndRunRules(), always and once,
		// not only when runRules gets called.
		this.populateSlotPrices(oCtx, priceable);

		//if user exit not present resume normal flow
		if (instantiateAndRunRules(priceable))
			outDoc = runRules(oCtx, priceable, null);

		//if getOverrideGetLowestItemPrice.class User Exit present then 
		//invoke UE and process else resume normal flow
		YFCDocument OverrideoutDoc = invokeOverrideUE(oCtx, priceable);

		// The override user exit receives the priceable after rule pricing, and its result
		// overwrites what the rules produced.
		if (OverrideoutDoc != null) {
			priceable.getPricedEntity().readXML(OverrideoutDoc.getDocumentElement());
			return (YPMLowestPricedItem) priceable.getPricedEntity();
		}

		// Without an override, the priced entity already holds the result, because mergeOutputDoc
		// reads its merged document back into it; the document runRules returns is not used
		// further here.
		return (YPMLowestPricedItem) priceable.getPricedEntity();
	}

	// implemented protected YFCDocument invokeExternalizationUE(YFSContext oCtx, IYPMPriceableEntity priceable, YFCDocument inDoc) in super
	@Override
	protected YFCDocument invokeExternalizationUE(YFSContext oCtx, IYPMPriceableEntity priceable, YFCDocument inDoc) {

		// Returns null when no user exit is configured, so the caller continues with normal
		// pricing, and the user exit's output document otherwise.
		try {
			_cat.beginTimer("getLowestItemPriceUE");
			// The enterprise code is set on the context before the user exit is looked up and
			// called.
			oCtx.setUEParam("EnterpriseCode", priceable.getEnterprise_Code());

			YPMGetLowestItemPriceUE oUserExit = 
				(YPMGetLowestItemPriceUE) oCtx.getUserExit("ypm.ue.getLowestItemPrice.class");

			// A void user exit gives null to the caller, which then populates slot prices and runs
			// rules.
			if (YFCObject.isVoid(oUserExit)) {
				return null; //if no UE,return null.
			} else {
				//Now constructing the input document, which calls into the template 
				//to construct the input document.
				if (inDoc == null) {
					// Only when no input document is given is one built from the user-exit
					// template; the XML entry point passes the API input unchanged.
					YFCDocument templateDoc =
						YCPTemplateManager.getInstance().getUserExitTemplate(oCtx, "ypm.ue.getLowestItemPrice.class");
					// A missing template fails with YCP0048, tagged with the user-exit key, before
					// the user exit is called.
					if (templateDoc == null) {
						YFCException oEx = new YFCException("YCP0048");
						oEx.setAttribute("Template", "ypm.ue.getLowestItemPrice.class");
						throw oEx;
					}
					inDoc = YFCDocument.createDocument();
					YFCElement userExitElem = priceable.getXML(inDoc, templateDoc.getDocumentElement(), "ItemPrice");
					inDoc.appendChild(userExitElem);
				}

				if (_cat.isDebugEnabled()) {
					_cat.debug("------ getLowestItemPriceUE input : " + inDoc.getDocumentElement());
				}

				// The user exit receives and returns plain DOM documents; its result is wrapped
				// without any template applied.
				Document ueOutDoc = oUserExit.getLowestItemPrice(oCtx, inDoc.getDocument());
				return YFCDocument.getDocumentFor(ueOutDoc);
			}

		} catch (YFSUserExitException ex) {
			// User-exit exceptions are rethrown as YFCException tagged with the user-exit key; the
			// finally block closes the timer on every path, including the early null return.
			YFCException yex = new YFCException(ex, ex.getMessage());
			yex.setAttribute("UserExit", "ypm.ue.getLowestItemPrice.class");
			throw yex;
		} finally {
			_cat.endTimer("getLowestItemPriceUE");
		}

	}

	// implemented protected YFCDocument invokeOverrideUE(YFSContext oCtx, IYPMPriceableEntity priceable) in super
	@Override
	protected YFCDocument invokeOverrideUE(YFSContext oCtx, IYPMPriceableEntity priceable) {
		// Unlike the externalization user exit, the input here is always built from the priceable,
		// so the override user exit sees the prices computed by slot pricing and rules.
		try {
			_cat.beginTimer("getXMLForOverrideUE");
			oCtx.setUEParam("EnterpriseCode", priceable.getEnterprise_Code());

			YPMOverrideGetLowestItemPriceUE oUserExit = (YPMOverrideGetLowestItemPriceUE) oCtx.getUserExit("ypm.ue.overrideGetLowestItemPrice.class");

			// No override user exit means null, and the caller keeps its own output.
			if (YFCObject.isVoid(oUserExit))
				return null;

			// Same rule as the externalization user exit: a configured user exit without a
			// template fails with YCP0048 naming that template.
			YFCDocument templateDoc =
				YCPTemplateManager.getInstance().getUserExitTemplate(oCtx, "ypm.ue.overrideGetLowestItemPrice.class");
			if (templateDoc == null) {
				YFCException oEx = new YFCException("YCP0048");
				oEx.setAttribute("Template", "ypm.ue.overrideGetLowestItemPrice.class");
				throw oEx;
			}
			YFCDocument userExitDoc = YFCDocument.createDocument();
			YFCElement userExitElem = priceable.getXML(userExitDoc, templateDoc.getDocumentElement(), "ItemPrice");
			userExitDoc.appendChild(userExitElem);

			if (_cat.isDebugEnabled()) {
				_cat.debug("------ overrideGetLowestItemPriceUE input : " + userExitDoc.getDocumentElement());
			}

			Document ueOutDoc = oUserExit.overrideGetLowestItemPrice(oCtx, userExitDoc.getDocument());

			return YFCDocument.getDocumentFor(ueOutDoc);
		} catch (YFSUserExitException ex) {
			YFCException yex = new YFCException(ex, ex.getMessage());
			yex.setAttribute("UserExit", "ypm.ue.overrideGetLowestItemPrice.class");
			throw yex;
		} finally {
			_cat.endTimer("getXMLForOverrideUE");
		}
	}

	/**
	 * Calculates the lowest price of an item from the input document.
	 * The user exits are invoked if configured; otherwise slot prices are
	 * populated and the pricing rules are run.
	 */
	@Override
	public YFCDocument price(YFSContext oCtx, YFCDocument inDoc) {
		// The finally block ends the timer on every return and exception.
		try {
			_cat.beginTimer("getLowestItemPrice");
			registerContext(oCtx);

			//
			// Create the priceable item, based on the input.
			// 
			IYPMPriceableEntity priceable = getPriceableFor(oCtx, inDoc);

			//if getLowestItemPrice.class User Exit present then 
			//invoke UE and process else resume normal flow
			setTemplateDoc(oCtx, inDoc);
			// The API input is passed to the user exit unchanged, and a non-null result is
			// returned to the caller as is.
			YFCDocument outDoc = invokeExternalizationUE(oCtx, priceable, inDoc);

			if (outDoc != null) {
				return outDoc;
			} else {
				// Slot prices are populated before the rule check, so they are present even when
				// no rules run.
				this.populateSlotPrices(oCtx, priceable);

				//if user exit not present resume normal flow
				if (instantiateAndRunRules(priceable))
					outDoc = runRules(oCtx, priceable, inDoc);

				//if getOverrideGetLowestItemPrice.class User Exit present then 
				//invoke UE and process else resume normal flow
				YFCDocument OverrideoutDoc = invokeOverrideUE(oCtx, priceable);

				// The override output is returned in place of the template-based output.
				if (OverrideoutDoc != null) {
					return OverrideoutDoc;
				} else {
					// The result is written from the priceable through the API template, not taken
					// from the document runRules returned; mergeOutputDoc has already read that
					// document into the priced entity.
					return this.getAPIOutput(oCtx, inDoc, priceable);
				}
			}
		} finally {
			_cat.endTimer("getLowestItemPrice");
		}
	}

	/**
	 * Classifies a PriceableEntity into temporal slots and finds out the lowest price from applicable price lists.
	 */
	protected void populateSlotPrices(YFSContext oCtx, IYPMPriceableEntity priceable) {

		// A new engine per call; it works on the priceable in place and returns nothing.
		LowestItemPricingEngine engine = new LowestItemPricingEngine();
		engine.calculatePrice(oCtx, priceable);
	}

	/* 
	 * Core Pricing Navigation logic resides here.
	 */
	private YFCDocument runRules(YFSContext oCtx, IYPMPriceableEntity priceable, YFCDocument inDoc) {

		// One rule engine serves every item/UOM and slot in this call, passed along inside
		// LowestPriceableSkuStruct.
		RuleEngine ruleEngine = new RuleEngine();

		// For each item/UOM, an insertion-ordered map from price-list time slot to the price-list
		// line and header chosen for that slot.
		Map<ItemUOMStruct, LinkedHashMap<TimeSlotStruct, PricelistLineHeaderStruct>> sku_uomPLLMap =
			priceable.getPricedEntity().getGroupedLowestPricelistLine();
		// With no grouped price-list lines, no rules run and the output is written straight from
		// the priceable; the template may still be null here, and getXML then gets a null template
		// element.
		if (YFCObject.isVoid(sku_uomPLLMap)) {
			_cat.debug("runRules:-::There are no pricing lists defined for this range for this item. ");
			YFCDocument outDoc = YFCDocument.createDocument(oCtx.getYFCLocale());

			YFCElement outDocElem = priceable.getXML(outDoc, (templateDoc == null) ? null : templateDoc.getDocumentElement(), "ItemPrice");
			outDoc.appendChild(outDocElem);
			return outDoc;
		}

		// Lowest line price seen per item/UOM, and the LineItems snapshot captured at that price;
		// both are filled per item/UOM and read by mergeOutputDoc.
		Map<ItemUOMStruct, Double> sku_uomLeastLinePrc = new HashMap<ItemUOMStruct, Double>();
		Map<ItemUOMStruct, YFCDocument> sku_uomPricedItemDocMap = new HashMap<ItemUOMStruct, YFCDocument>();

		Iterator<Map.Entry<ItemUOMStruct, LinkedHashMap<TimeSlotStruct, PricelistLineHeaderStruct>>> iter = sku_uomPLLMap.entrySet().iterator();
		while (iter.hasNext()) {

			Map.Entry<ItemUOMStruct, LinkedHashMap<TimeSlotStruct, PricelistLineHeaderStruct>> anEntry = iter.next();

			ItemUOMStruct aSkuStruct = anEntry.getKey();
			if (_cat.isDebugEnabled()) {
				_cat.debug("runRules:-::SKU:: " + aSkuStruct.toString());
			}

			LinkedHashMap<TimeSlotStruct, PricelistLineHeaderStruct> slot_PLL_Map = anEntry.getValue();
			// Set before the rules are fetched, so the rule factory and every later helper work on
			// this item/UOM.
			priceable.setCurrentItemToProcess(aSkuStruct);

			//Applying Rules
			ArrayList<IRule> rules = new ArrayList<IRule>();
			// Rules are fetched anew for each item/UOM.
			rules.addAll(getPricingRuleFactory().getRules(oCtx, priceable));

			// Item rules take the time-sliced path; with none, only the summary actions run once
			// for this item/UOM.
			if (!YFCObject.isVoid(rules) && rules.size() > 0) {
				LowestPriceableSkuStruct lowestPriceableStruct =
					new LowestPriceableSkuStruct(priceable, sku_uomLeastLinePrc, ruleEngine, sku_uomPricedItemDocMap, rules);
				this.runSlottedRules(oCtx, slot_PLL_Map, lowestPriceableStruct);

			} else {
				// No item rules: run only the summary rules so that the line price
				// gets populated in the LineItems document.
				if (_cat.isDebugEnabled()) {
					_cat.debug("runRules:-::SKU:: " + aSkuStruct.toString() + ":: there are no item rules, apply LineSummaryAction rule for populating linePrice");
				}
				try{	
					// YFCException passes through unchanged; any other exception is wrapped in
					// one.
					this.updateStateAndRunDefaultRules(oCtx, priceable, templateDoc, ruleEngine, sku_uomPricedItemDocMap, sku_uomLeastLinePrc);
				}catch(YFCException yex){
					throw yex;
				}catch(Exception ex){
					throw new YFCException(ex);
				}
			}
		}

		// Each priced line is taken from the snapshot of its own item/UOM, in the order of the
		// priced line list.
		YFCDocument outputDoc = this.mergeOutputDoc(inDoc, sku_uomPricedItemDocMap, priceable);

		if (_cat.isVerboseEnabled()) {
			_cat.verbose("After Merging State Output Document is ::");
			_cat.verbose(outputDoc.getDocumentElement().toString());
			if (_cat.isVerboseEnabled()) {
				_cat.verbose("priceable.getPricing_Date(): " + priceable.getPricing_Date());
			}

		}
		return outputDoc;
	}

	/**
	 * Records the current extended price as a baseline, then, for each price-list slot in order,
	 * splits the overlapping rules into rule slots and runs each rule slot separately, keeping the
	 * lowest result.
	 */
	private void runSlottedRules(YFSContext oCtx, LinkedHashMap<TimeSlotStruct, PricelistLineHeaderStruct> slot_PLL_Map,
		LowestPriceableSkuStruct lowestPriceableStruct) {

		_cat.beginTimer("runSlottedRules");
		// The baseline means a rule run can only lower the stored price: with an extended price of
		// 100, a slot run ending at 110 leaves 100 and its snapshot in place.
		this.updateSkuLeastPrice(lowestPriceableStruct.getPriceable(), lowestPriceableStruct.getSku_uomLeastLinePrc(), lowestPriceableStruct.getSku_uomPricedItemDocMap());
		if (_cat.isDebugEnabled()) {
			_cat.debug("runRules:-::runSlottedRules number of PriceListSlots:: " + slot_PLL_Map.size());
		}

		// Slots are visited in the insertion order of the LinkedHashMap.
		for (TimeSlotStruct currTimeSlot : slot_PLL_Map.keySet()) {
			//Retrieving all the additional rules, which are applicable within the PlSlot
			Map<TimeSlotStruct, HashSet<IRule>> slottedRules = this.getApplicableRules(currTimeSlot, lowestPriceableStruct.getRules());
			if (_cat.isDebugEnabled()) {
				_cat.debug("runRules:-::runSlottedRules PriceListSlot:: " + currTimeSlot.toString() + " Number of RULE SLOTS::" + slottedRules.size());
			}
			// Verbose-only listing of the rule slots; it changes no state.
			if (_cat.isVerboseEnabled()) {
				//the below code section is used to display Applicable Rules and Rule Timeslots.
				if (_cat.isVerboseEnabled()) {
					_cat.verbose("runSlottedRules:: For SKU:: " + lowestPriceableStruct.getPriceable().getCurrentItemToProcess() + " PriceList TimeSlot::" + currTimeSlot);
				}
				_cat.verbose("ApplicableTimeSlotsAre::");
				for (TimeSlotStruct timeslot : slottedRules.keySet()) {

					if (_cat.isVerboseEnabled()) {
						_cat.verbose("RULE timeslot:: " + timeslot);
					}
					HashSet<IRule> slotrules = slottedRules.get(timeslot);
					for (IRule rl : slotrules) {
						BasePricingRule bRule = (BasePricingRule) rl;
						TimeSlotStruct rule_timeSlot =
							new TimeSlotStruct(bRule.getPricingCartRule().getStart_Date_Active(), bRule.getPricingCartRule().getEnd_Date_Active());
						String ruleKey = bRule.getPricingCartRule().getPricing_Rule_Key();
						if (_cat.isVerboseEnabled()) {
							_cat.verbose("Selected RUlE IS  :: " + ruleKey + " ruleSlot::" + rule_timeSlot);
						}

					}
				}
				if (_cat.isVerboseEnabled()) {
					_cat.verbose("runSlottedRules:: ENDS For SKU:: " + lowestPriceableStruct.getPriceable().getCurrentItemToProcess() + " PriceList TimeSlot::" + currTimeSlot);
					//end of Applicable ruleslot display
				}

			}

			// Each rule slot is a separate pricing run over the same price-list slot, so the
			// lowest result over all rule slots wins.
			for (TimeSlotStruct ruleSlot : slottedRules.keySet()) {
				try{
					if (_cat.isDebugEnabled()) {
						_cat.debug("runRules:-::runSlottedRules PriceListSlot:: " + currTimeSlot.toString() + " Current RULE SLOT::" + ruleSlot.toString());
					}

					HashSet<IRule> slotRules = slottedRules.get(ruleSlot);
					this.updateStateAndRunRules(slotRules, lowestPriceableStruct, slot_PLL_Map, currTimeSlot, ruleSlot, oCtx);
				}catch(YFCException yex){
					throw yex;
				}catch(Exception ex){
					throw new YFCException(ex);
				}
				if (_cat.isVerboseEnabled()) {
					_cat.verbose("Ending state: ");
				}
			}

		}
		_cat.endTimer("runSlottedRules");
	}

	/**
	 * One pricing run: loads the slot's price-list data into the item/UOM's lines, builds fresh
	 * state, runs the slot rules followed by the summary actions, and hands the result to
	 * handleAfterRunRules.
	 */
	private void updateStateAndRunRules(HashSet<IRule> slotRules, LowestPriceableSkuStruct lowestPriceableStruct, LinkedHashMap<TimeSlotStruct, PricelistLineHeaderStruct> slot_PLL_Map,
		TimeSlotStruct currTimeSlot, TimeSlotStruct ruleSlot, YFSContext oCtx) {

		_cat.beginTimer("updateStateAndRunRules");
		IYPMPriceableEntity priceable = lowestPriceableStruct.getPriceable();
		RuleEngine ruleEngine = lowestPriceableStruct.getRuleEngine();

		ItemUOMStruct aSkuStruct = lowestPriceableStruct.getPriceable().getCurrentItemToProcess();
		ArrayList<IRule> aRules = new ArrayList<IRule>();
		aRules.addAll(slotRules);
		// The two always-firing actions come after the slot rules in the list, so that line price
		// summation and exclusion completion are part of every run.
		aRules.add(new AlwaysFiresRule(new LinePriceSummationAction(), oCtx));
		aRules.add(new AlwaysFiresRule(new CompleteItemExclusionsAction(), oCtx));

		if (_cat.isVerboseEnabled()) {
			if (_cat.isVerboseEnabled()) {
				_cat.verbose("Starting Runrules: PriceListSlot::" + currTimeSlot.toString() + "  ruleSlot::" + ruleSlot.toString());
			}
			if (_cat.isVerboseEnabled()) {
				_cat.verbose("Starting Runrules: ruleSlot.size()::" + slotRules.size());
			}
		}

		//get the new Slot State For SKU
		YPMRuleEngineState pricingState = getSKUPricingState(slot_PLL_Map, lowestPriceableStruct, currTimeSlot, oCtx);
		// The exclusivity processor is given the full rule list, summary actions included, before
		// the run.
		pricingState.getExclusivityProcessor().initialize(aRules);

		if (_cat.isVerboseEnabled()) {
			if (_cat.isVerboseEnabled()) {
				_cat.verbose("Current State for SKU :: " + aSkuStruct + " Time slot::" + currTimeSlot.toString() + " STARTS------------");
			}
			if (_cat.isVerboseEnabled()) {
				_cat.verbose("Current State for SKU : " + pricingState.toString());
			}
		}

		try{
			// Rules are evaluated as of the priceable's start pricing date.
			ruleEngine.runRules(pricingState, aRules, pricingState.getPriceable().getStart_Pricing_Date(), true);
		}catch(YFCException yex){
			throw yex;
		}catch(Exception ex){
			throw new YFCException(ex);
		}

		if (_cat.isVerboseEnabled()) {
			if (_cat.isVerboseEnabled()) {
				_cat.verbose("Current State for AFTER Running RULES  SKU : " + pricingState.toString());
			}
			if (_cat.isVerboseEnabled()) {
				_cat.verbose("Current State for AFTER Running RULES  SKU : " + aSkuStruct + " Time slot::" + currTimeSlot.toString() + " ENDS------------");
			}
		}

		// The price is read from this state object afterwards, in handleAfterRunRules.
		getPricingStateFactory().releaseState(pricingState, this, priceable);

		this.handleAfterRunRules(lowestPriceableStruct, currTimeSlot, pricingState);
		_cat.endTimer("updateStateAndRunRules");
	}

	/**
	 * Compares this run's line price with the stored lowest for the item/UOM and, when the new
	 * price is lower, stores both the price and a fresh LineItems snapshot.
	 */
	private void handleAfterRunRules(LowestPriceableSkuStruct lowestPriceableStruct, TimeSlotStruct currTimeSlot, YPMRuleEngineState pricingState) {

		_cat.beginTimer("handleAfterRunRules");
		if (_cat.isVerboseEnabled()) {
			if (_cat.isVerboseEnabled()) {
				_cat.verbose("handleAfterRunRules:: STARTS::currTimeSlot" + currTimeSlot.toString());
			}
		}
		// These are the maps created in runRules, so updates here are visible to mergeOutputDoc.
		Map<ItemUOMStruct, Double> sku_uomLeastLinePrc = lowestPriceableStruct.getSku_uomLeastLinePrc();
		Map<ItemUOMStruct, YFCDocument> sku_uomPricedItemDocMap = lowestPriceableStruct.getSku_uomPricedItemDocMap();
		ItemUOMStruct aSkuStruct = lowestPriceableStruct.getPriceable().getCurrentItemToProcess();
		YFCDocument templateDoc = this.getTemplateDoc();

		//Fetching the new price from State
		Double linePrice = getCurrentSkuStatePrice(pricingState);

		if (_cat.isDebugEnabled()) {
			_cat.debug("runRules:-::handleAfterRunRules current RULE SLOT:: " + currTimeSlot.toString() + " LinePrice::" + linePrice);
		}
		//Updating the least price for the ITEm
		if (YFCObject.isVoid(sku_uomLeastLinePrc.get(aSkuStruct)) || sku_uomLeastLinePrc.get(aSkuStruct).compareTo(linePrice) > 0) {
			if (_cat.isVerboseEnabled()) {
				if (_cat.isVerboseEnabled()) {
					_cat.verbose("Updating with lowest price : " + aSkuStruct + " Time slot::" + currTimeSlot.toString() + "  LinePrice::" + linePrice);
				}
			}

			_cat.debug("runRules:-::handleAfterRunRules LowestpriceUpdated");

			// Replaced when nothing is stored or when the stored price is greater: stored 100 and
			// new 90 stores 90; an equal 100 keeps the earlier snapshot, so ties go to the earlier
			// slot.
			sku_uomLeastLinePrc.put(aSkuStruct, linePrice);
			sku_uomPricedItemDocMap.put(aSkuStruct, this.getSkuPricedLinesDoc(templateDoc, pricingState.getPriceable()));
		} //end of linePrice comparison
		if (_cat.isVerboseEnabled()) {
			if (_cat.isVerboseEnabled()) {
				_cat.verbose("handleAfterRunRules:: ENDS::currTimeSlot" + currTimeSlot.toString());
			}
		}
		_cat.endTimer("handleAfterRunRules");
	}

	/**
	 * Returns the linePrice entry of the state key line[n], where n is the index of the first line
	 * listed for the current item/UOM.
	 */
	private Double getCurrentSkuStatePrice(YPMRuleEngineState pricingState) {
		ItemUOMStruct aSkuStruct = pricingState.getPriceable().getCurrentItemToProcess();
		// With lines at indices 3 and 5, get(0) yields 3 and the key becomes line[3].
		Integer skuLastIndex = pricingState.getPriceable().getItemLineMap().get(aSkuStruct).get(0).getLineIndex();
		RuleEngineStateEntry lineSkuEntry = pricingState.getStateEntry("line[" + skuLastIndex + "]", "linePrice");
		IProperty lineskuProperty = (null == lineSkuEntry) ? null : lineSkuEntry.getProperty();
		// A missing entry or a void property yields 0.0, which then compares lower than any
		// positive stored price.
		Double linePrice = 0.0;
		if (!YFCObject.isVoid(lineskuProperty)) {
			linePrice = new Double(lineskuProperty.getValue().toString());
		}
		return linePrice;
	}

	/**
	 * Loads the slot's price-list line into the current item/UOM's lines, then builds new rule
	 * state from the updated priceable and attaches it to the priced entity.
	 */
	private YPMRuleEngineState getSKUPricingState(LinkedHashMap<TimeSlotStruct, PricelistLineHeaderStruct> slot_PLL_Map, LowestPriceableSkuStruct lowestPriceableStruct,
		TimeSlotStruct currTimeSlot, YFSContext oCtx) {
		_cat.beginTimer("getSKUPricingState");

		if (_cat.isVerboseEnabled()) {
			if (_cat.isVerboseEnabled()) {
				_cat.verbose("getSKUPricingState:: STARTS::currTimeSlot" + currTimeSlot.toString());
			}
		}
		IYPMPriceableEntity priceable = lowestPriceableStruct.getPriceable();
		ItemUOMStruct skuStruct = priceable.getCurrentItemToProcess();

		// currTimeSlot comes from this map's key set, so the lookup finds an entry.
		PricelistLineHeaderStruct slotPLLStruct = slot_PLL_Map.get(currTimeSlot);
		this.updateLinesPriceableEntity(priceable, slotPLLStruct, skuStruct);
		priceable.setCurrentItemToProcess(skuStruct);

		// The state is built after the lines are updated, so it holds this slot's price-list
		// values.
		YPMRuleEngineState pricingState = this.getPricingStateFactory().getState(oCtx, priceable, this);

		priceable.getPricedEntity().setRuleState(pricingState);
		if (_cat.isVerboseEnabled()) {
			if (_cat.isVerboseEnabled()) {
				_cat.verbose("getSKUPricingState:: ENDS::currTimeSlot" + currTimeSlot.toString());
			}
		}
		_cat.endTimer("getSKUPricingState");
		return pricingState;
	}

	/**
	 * Takes the extended price already on the first line of the item/UOM as the starting lowest
	 * price, then clears it; returns that line's index.
	 */
	private Integer updateSkuLeastPrice(IYPMPriceableEntity priceable, Map<ItemUOMStruct, Double> sku_uomLeastLinePrc, Map<ItemUOMStruct, YFCDocument> sku_uomPricedItemDocMap) {

		if (_cat.isVerboseEnabled()) {
			if (_cat.isVerboseEnabled()) {
				_cat.verbose("updateSkuLeastPrice:: STARTS::aSkuStruct" + priceable.getCurrentItemToProcess().toString());
			}
		}
		// Only the first line in the item/UOM's line list is consulted.
		Integer skuLastIndex = priceable.getItemLineMap().get(priceable.getCurrentItemToProcess()).get(0).getLineIndex();
		YPMPricedItemLineImpl lineImpl = (YPMPricedItemLineImpl) priceable.getPricedEntity().getPricedLineList().get(skuLastIndex);

		Double extendedPrice = lineImpl.getExtended_Price();
		// Same comparison rule as in handleAfterRunRules: stored when absent or when the stored
		// value is greater.
		if (YFCObject.isVoid(sku_uomLeastLinePrc.get(priceable.getCurrentItemToProcess())) || sku_uomLeastLinePrc.get(priceable.getCurrentItemToProcess()).compareTo(extendedPrice) > 0) {

			sku_uomLeastLinePrc.put(priceable.getCurrentItemToProcess(), lineImpl.getExtended_Price());
			sku_uomPricedItemDocMap.put(priceable.getCurrentItemToProcess(), this.getSkuPricedLinesDoc(templateDoc, priceable));
		}

		// Cleared whether or not it was stored.
		lineImpl.setExtended_Price(null);

		if (_cat.isVerboseEnabled()) {
			if (_cat.isVerboseEnabled()) {
				_cat.verbose("updateSkuLeastPrice:: ENDS::aSkuStruct" + priceable.getCurrentItemToProcess().toString());
			}
		}
		return skuLastIndex;
	}

	/**
	 * Runs only the two summary actions once for the item/UOM, on the priceable as
	 * populateSlotPrices left it, and stores its price and snapshot.
	 */
	private void updateStateAndRunDefaultRules(YFSContext oCtx, IYPMPriceableEntity priceable, YFCDocument templateDoc, RuleEngine ruleEngine,
		Map<ItemUOMStruct, YFCDocument> sku_uomPricedItemDocMap, Map<ItemUOMStruct, Double> sku_uomLeastLinePrc) throws Exception {

		YPMRuleEngineState pricingState = null;

		pricingState = getPricingStateFactory().getState(oCtx, priceable, this);
		priceable.getPricedEntity().setRuleState(pricingState);

		if (_cat.isVerboseEnabled()) {
			_cat.verbose("Current iteration runRules::");
			if (_cat.isVerboseEnabled()) {
				_cat.verbose("Starting AlwaysFiresRule: SKU::" + pricingState.toString());
			}
		}

		ArrayList<IRule> summaryRule = new ArrayList<IRule>(1);
		summaryRule.add(new AlwaysFiresRule(new LinePriceSummationAction(), oCtx));
		summaryRule.add(new AlwaysFiresRule(new CompleteItemExclusionsAction(), oCtx));
		// The exclusivity processor is initialized with the summary list before the run, as in
		// updateStateAndRunRules.
		pricingState.getExclusivityProcessor().initialize(summaryRule);
		ruleEngine.runRules(pricingState, summaryRule, priceable.getStart_Pricing_Date(), true);
		getPricingStateFactory().releaseState(pricingState, this, priceable);

		if (_cat.isVerboseEnabled()) {
			if (_cat.isVerboseEnabled()) {
				_cat.verbose("Current State for AFTER Running AlwaysFiresRule  SKU : " + pricingState.toString());
			}
		}

		ItemUOMStruct aSkuStruct = priceable.getCurrentItemToProcess();
		Double linePrice = this.getCurrentSkuStatePrice(pricingState);

		// Stored without comparison, because this path runs once per item/UOM and runRules visits
		// each item/UOM key once.
		sku_uomLeastLinePrc.put(aSkuStruct, linePrice);
		sku_uomPricedItemDocMap.put(aSkuStruct, this.getSkuPricedLinesDoc(templateDoc, pricingState.getPriceable()));

	}

	/** 
	 * The factory method to get the rule factory for a pricing rule instance.
	 * Can be overriden in the application specific implementation of this interface.
	 * 
	 */
	// implemented protected LowestItemPricingRuleFactory getPricingRuleFactory() in super
	@Override
	protected LowestItemPricingRuleFactory getPricingRuleFactory() {
		// Built once per instance and reused; subclasses can override this getter to supply
		// another factory.
		if (YFCObject.isVoid(lowestItemPricingRuleFactory)) {
			lowestItemPricingRuleFactory = new LowestItemPricingRuleFactory();
		}
		return lowestItemPricingRuleFactory;
	}

	@Override
	protected YPMPricingStateFactory getPricingStateFactory() {
		// Built once per instance; the state it returns is released through the same factory after
		// each run.
		if (YFCObject.isVoid(pricingStateFactory)) {
			pricingStateFactory = new YPMPricingStateFactory();
		}
		return pricingStateFactory;
	}

	/**
	 * For each line of the item/UOM, clears the computed price fields and loads the slot's
	 * price-list line, header and unit price; returns the index of the last line handled, or -1
	 * for an empty list.
	 */
	private Integer updateLinesPriceableEntity(IYPMPriceableEntity priceable, PricelistLineHeaderStruct pLLStruct, ItemUOMStruct aSkuStruct) {
		Integer sLineIndex = -1;
		List<IYPMPriceableEntityLine> lineList = priceable.getItemLineMap().get(aSkuStruct);
		Iterator<IYPMPriceableEntityLine> iiter = lineList.iterator();
		while (iiter.hasNext()) {
			IYPMPriceableEntityLine lineItem = iiter.next();
			sLineIndex = lineItem.getLineIndex();
			YPMPricedItemLineImpl priceItemLine = (YPMPricedItemLineImpl) priceable.getPricedEntity().getPricedLineList().get(sLineIndex);

			// Clearing first keeps prices from a previous slot's run out of this run.
			priceItemLine.setLine_Price(null);
			priceItemLine.setList_Price(null);
			priceItemLine.setAbsolute_Adjustment(null);
			priceItemLine.setPercent_Adjustment(null);
			priceItemLine.setLine_Adjustment(null);
			priceItemLine.setExtended_Price(null);
			priceItemLine.setUnit_Price(null);

			priceItemLine.setSelected_Pricelist_Line(pLLStruct.getPricelist_Line());
			priceable.getPricedEntity().setInheritedPricelistHeader(sLineIndex, pLLStruct.getPricelist_Header());
			priceable.getPricedEntity().setPricelistLine(sLineIndex, pLLStruct.getPricelist_Line());
			priceable.getPricedEntity().setUnitPrice(sLineIndex, pLLStruct.getUnitPrice());

		}
		return sLineIndex;
	}

	/**
	 * Serializes each line of the current item/UOM into a new LineItems document, in line-list
	 * order, then clears those lines' price fields so the next run starts blank.
	 */
	private YFCDocument getSkuPricedLinesDoc(YFCDocument templateDoc, IYPMPriceableEntity priceable) {

		YFCElement template = null;
		// The template is the LineItems/LineItem element of the cached template when present, and
		// the built-in LineItem template otherwise.
		if (!YFCObject.isVoid(templateDoc)) {
			template = templateDoc.getDocumentElement().getChildElement("LineItems");
			if (!YFCObject.isVoid(template)) {
				template = template.getChildElement("LineItem");
			} else {
				template = getNewItemLineTemplate();
			}
		} else {
			template = getNewItemLineTemplate();
		}

		YFCDocument docLineItems = YFCDocument.createDocument("LineItems");
		ItemUOMStruct skuStruct = priceable.getCurrentItemToProcess();
		List<IYPMPriceableEntityLine> pricedLineList = priceable.getItemLineMap().get(skuStruct);

		Iterator<IYPMPriceableEntityLine> iIter = pricedLineList.iterator();
		while (iIter.hasNext()) {
			IYPMPriceableEntityLine priceableLine = iIter.next();
			int index = priceableLine.getLineIndex();

			YPMPricedItemLineImpl priceItemLine = (YPMPricedItemLineImpl) priceable.getPricedEntity().getPricedLineList().get(index);
			priceItemLine.getList_Price();

			// One LineItem element per line; mergeOutputDoc relies on this one-to-one order with
			// the line list.
			YFCElement eleLineItem = priceItemLine.getXML(docLineItems, template);
			docLineItems.getDocumentElement().importNode(eleLineItem);

			// Cleared only after the snapshot holds the values.
			priceItemLine.setLine_Price(null);
			priceItemLine.setList_Price(null);
			priceItemLine.setAbsolute_Adjustment(null);
			priceItemLine.setPercent_Adjustment(null);
			priceItemLine.setLine_Adjustment(null);
			priceItemLine.setUnit_Price(null);
			priceItemLine.setExtended_Price(null);

		}
		if (_cat.isVerboseEnabled()) {
			if (_cat.isVerboseEnabled()) {
				_cat.verbose("getSkuPricedLinesDoc SKU:: " + skuStruct + " Time slot::" + docLineItems.toString());
			}
		}
		return docLineItems;
	}

	/**
	 * Minimal line template holding only an empty SelectedPricelistLine child.
	 */
	private YFCElement getNewItemLineTemplate() {

		YFCElement template = YFCDocument.createDocument("LineItem").getDocumentElement();
		template.createChild("SelectedPricelistLine");
		return template;
	}

	/**
	 * Builds the ItemPrice output from the stored snapshots, then reads it back into the priced
	 * entity so both entry points see the merged result.
	 */
	private YFCDocument mergeOutputDoc(YFCDocument inDoc, Map<ItemUOMStruct, YFCDocument> sku_uomPricedItemDocMap, IYPMPriceableEntity priceable) {

		//Constructing the template for the output document

		YFCDocument outDoc = YFCDocument.createDocument("ItemPrice");

		// In the object entry point the input document is null, so the output root gets no
		// attributes.
		if (!YFCObject.isVoid(inDoc)) {
			Map<String, String> itemPriceAttrs = inDoc.getDocumentElement().getAttributes();
			if (!YFCObject.isVoid(itemPriceAttrs) && itemPriceAttrs.size() > 0) {
				outDoc.getDocumentElement().setAttributes(itemPriceAttrs);
			}
		}
		YFCDocument lineItemsDoc = YFCDocument.createDocument("LineItems");
		YFCElement lineItemsEle = lineItemsDoc.getDocumentElement();

		for (int i = 0; i < priceable.getPricedEntity().getPricedLineList().size(); i++) {
			YPMPricedItemLineImpl itemLine = (YPMPricedItemLineImpl) priceable.getPricedEntity().getPricedLineList().get(i);

			// Looked up with a new ItemUOMStruct built from the line's item id and UOM, so a match
			// depends on that type's equality matching the grouping keys.
			ItemUOMStruct inputItemStruct = new ItemUOMStruct(itemLine.getItem_Id(), itemLine.getUom());
			YFCDocument pricedItemLinesList = sku_uomPricedItemDocMap.get(inputItemStruct);
			if (!YFCObject.isVoid(pricedItemLinesList)) {
				// The SKU's document has one element per line of the SKU, in the order of its line
				// list: only this line's element is added, so the output keeps the input's lines.
				List<IYPMPriceableEntityLine> list = priceable.getItemLineMap().get(inputItemStruct);
				int k = 0;
				for (YFCElement itemLineEle : pricedItemLinesList.getDocumentElement().getChildren()) {
					if (list.get(k++).getLineIndex() == i) {
						lineItemsEle.importNode(itemLineEle);
						break;
					}
				}
			} else {
				//no priced lines recorded for the input item; output the line as it is
				lineItemsEle.importNode(itemLine.getXML(lineItemsDoc, getNewItemLineTemplate()));
			}
		}
		// The LineItems element goes under the ItemPrice root.
		outDoc.getDocumentElement().importNode(lineItemsEle);
		if (_cat.isVerboseEnabled()) {
			if (_cat.isVerboseEnabled()) {
				_cat.verbose("mergeOutputDoc SKU::  OutputDocument before readXml::" + outDoc.getDocumentElement().toString());
			}
		}
		YFCElement outEle = outDoc.getDocumentElement();
		// Reading the merged output back is what leaves the final prices on the priced entity.
		priceable.getPricedEntity().readXML(outEle);

		return outDoc;
	}

	/**
	 * Groups the rules overlapping the price-list slot into rule slots: an identical period joins
	 * its slot, an overlap splits existing slots into a common part and the parts on either side,
	 * and a rule overlapping nothing gets its own slot.
	 */
	private Map<TimeSlotStruct, HashSet<IRule>> getApplicableRules(TimeSlotStruct plTimeSlot, List<IRule> rulesList) {

		Map<TimeSlotStruct, HashSet<IRule>> applicableRules = new HashMap<TimeSlotStruct, HashSet<IRule>>();

		for (IRule rule : rulesList) {
			BasePricingRule bRule = (BasePricingRule) rule;
			TimeSlotStruct rule_timeSlot = new TimeSlotStruct(bRule.getPricingCartRule().getStart_Date_Active(), bRule.getPricingCartRule().getEnd_Date_Active());

			// A rule whose active period does not overlap the price-list slot is skipped.
			if (!plTimeSlot.checkOverlapping(rule_timeSlot)) // Rule timeslot not applicable to the pricelist Line and removed from consideration
				continue;

			Set<TimeSlotStruct> existingSlotsSet = applicableRules.keySet();
			// Matching depends on TimeSlotStruct equality; an identical period only adds the rule
			// to that slot's set.
			if (existingSlotsSet.contains(rule_timeSlot)) { // No additional slot adjustment required
				HashSet<IRule> existingRules = applicableRules.get(rule_timeSlot);
				existingRules.add(rule);
			} else {
				boolean ruleAdded = false; // is the rule considered during processing.at least once
				Map<TimeSlotStruct, HashSet<IRule>> splitSlots = new HashMap<TimeSlotStruct, HashSet<IRule>>();

				if (!YFCObject.isVoid(existingSlotsSet) && existingSlotsSet.size() > 0) {
					ArrayList<TimeSlotStruct> existingSlots = new ArrayList<TimeSlotStruct>(existingSlotsSet.size());
					existingSlots.addAll(existingSlotsSet);

					for (TimeSlotStruct existingSlot : existingSlots) { // check for rule timeslot inclusion in the existing Slot.

						// Each existing slot that overlaps the rule's period is removed and
						// replaced by its split pieces.
						if (existingSlot.checkOverlapping(rule_timeSlot)) {

							ruleAdded = true; // rule set has split marker set
							HashSet<IRule> existingRules = applicableRules.get(existingSlot);
							applicableRules.remove(existingSlot);

							// First overlap: the existing slot is split against the rule's own
							// period, giving a common piece with both rule sets and side pieces
							// with one set each.
							if (splitSlots.size() <= 0) { // first time split.
								HashSet<IRule> rules = new HashSet<IRule>();
								rules.add(rule);
								this.splitSlotsByOverlappingPeriod(splitSlots, existingSlot, existingRules, rule_timeSlot, rules);
							} else { // multiple splits: starts where the slot splits happened in current ruleSlot. then further split with new ruleSlot range 
								ArrayList<TimeSlotStruct> slots = new ArrayList<TimeSlotStruct>(splitSlots.size());
								slots.addAll(splitSlots.keySet());
								// Later overlaps re-split only the pieces already produced that
								// overlap this existing slot, against that slot and its rules.
								for (TimeSlotStruct newSlot : slots) {
									if (existingSlot.checkOverlapping(newSlot)) {
										HashSet<IRule> splitSlotRules = splitSlots.get(newSlot);
										splitSlots.remove(newSlot); //remove existing slots as they will be split
										this.splitSlotsByOverlappingPeriod(splitSlots, newSlot, splitSlotRules, existingSlot, existingRules);
									}
								}
							}
						}
					} //end of slot wise check..on all applicable slot ranges
				}
				// A rule that overlapped no existing slot is mapped to a slot of its own period.
				if (!ruleAdded) { // rule does not incident with any of the defined ruleslots. map to a self timeslot
					HashSet<IRule> rules = new HashSet<IRule>();
					rules.add(rule);
					applicableRules.put(rule_timeSlot, rules);
				} else { //Note: no need to add the normal timeslot: it has already by split into multiple parts.[refer above code]
					// The split pieces stand in for the removed slots.
					applicableRules.putAll(splitSlots);
				}
			} //end  of applied if/else
		} //end of Rulelist iteration

		// Example: slot [1,10] with r1, then r2 on [5,15], gives [5,10] with r1 and r2, a leading
		// piece with r1 and a trailing piece with r2; the filter then drops both side pieces as
		// subsets.
		this.filteredRuleSlots(applicableRules);
		return applicableRules;
	}

	/**
	 * Puts the common period with the union of both rule sets, plus at most one leading and one
	 * trailing piece, each holding only the rules of the slot that reaches beyond the common
	 * period.
	 */
	private void splitSlotsByOverlappingPeriod(Map<TimeSlotStruct, HashSet<IRule>> splitSlotsMap, TimeSlotStruct existingSlot, HashSet<IRule> existingRules, TimeSlotStruct ruleSlot,
		HashSet<IRule> rule) {
		// The common period is the intersection of the two slots; callers have already checked
		// that they overlap.
		TimeSlotStruct commonSlot = existingSlot.getOverlappingTimeSlot(ruleSlot);
		HashSet<IRule> commonSlotRules = new HashSet<IRule>();
		commonSlotRules.addAll(existingRules);
		commonSlotRules.addAll(rule);
		splitSlotsMap.put(commonSlot, commonSlotRules);

		// Leading piece from the existing slot's start to just before the common start, computed
		// with getNewDate(-1); with equal starts there is no leading piece.
		if (existingSlot.getStartDate().lt(commonSlot.getStartDate())) { //slot start first
			YTimestamp ts = commonSlot.getStartDate().getNewDate(-1).getYTimestamp();
			TimeSlotStruct slot1 = new TimeSlotStruct(existingSlot.getStartDate(), ts);
			HashSet<IRule> slot1Rules = new HashSet<IRule>();
			slot1Rules.addAll(existingRules);
			splitSlotsMap.put(slot1, slot1Rules);
		} else if (ruleSlot.getStartDate().lt(commonSlot.getStartDate())) { //rule starts first
			YTimestamp ts = commonSlot.getStartDate().getNewDate(-1).getYTimestamp();
			TimeSlotStruct slot1 = new TimeSlotStruct(ruleSlot.getStartDate(), ts);
			HashSet<IRule> slot1Rules = new HashSet<IRule>();
			slot1Rules.addAll(rule);
			splitSlotsMap.put(slot1, slot1Rules);
		}

		// Trailing piece from just after the common end, computed with getNewDate(1), to the end
		// of the existing slot.
		if (existingSlot.getEndDate().gt(commonSlot.getEndDate())) { // slot ends last
			YTimestamp ts = commonSlot.getEndDate().getNewDate(1).getYTimestamp();
			TimeSlotStruct slot2 = new TimeSlotStruct(ts, existingSlot.getEndDate());
			HashSet<IRule> slot2Rules = new HashSet<IRule>();
			slot2Rules.addAll(existingRules);
			splitSlotsMap.put(slot2, slot2Rules);

		} else if (ruleSlot.getEndDate().gt(commonSlot.getEndDate())) { // rule ends last
			YTimestamp ts = commonSlot.getEndDate().getNewDate(1).getYTimestamp();
			TimeSlotStruct slot2 = new TimeSlotStruct(ts, ruleSlot.getEndDate());
			HashSet<IRule> slot2Rules = new HashSet<IRule>();
			slot2Rules.addAll(rule);
			splitSlotsMap.put(slot2, slot2Rules);
		}
	}

	/**
	 * Removes each slot whose rule set is contained in another slot's set, so only the maximal
	 * rule combinations are run; for equal sets the earlier key in HashMap order survives.
	 */
	private void filteredRuleSlots(Map<TimeSlotStruct, HashSet<IRule>> applicableRules) {
		Set<TimeSlotStruct> mapkeys = applicableRules.keySet();
		ArrayList<TimeSlotStruct> mapkeyList = new ArrayList<TimeSlotStruct>(mapkeys.size());
		mapkeyList.addAll(mapkeys);
		for (int i = 0; i < mapkeyList.size() - 1; i++) {
			for (int j = i + 1; j < mapkeyList.size(); j++) {
				HashSet<IRule> ivalues = applicableRules.get(mapkeyList.get(i));
				HashSet<IRule> jvalues = applicableRules.get(mapkeyList.get(j));
				// Example: A with r1 and r2, B with r1, and C with r2 and r3: B is dropped under
				// A, while C is kept because neither set contains the other.
				if (ivalues.containsAll(jvalues)) { // j has to be removed
					applicableRules.remove(mapkeyList.get(j));
					mapkeyList.remove(j);
					// Stepping back revisits the key that moved into position j after the removal.
					j--;
				} else if (jvalues.containsAll(ivalues)) { //i has to be removed
					applicableRules.remove(mapkeyList.get(i));
					mapkeyList.remove(i);
					// The decrement and break make the outer loop's increment land on the same
					// index, which now holds the next key.
					i--;
					break;
				}
			}
		}
	}

	/**
	 * Loads the getLowestItemPrice API template only while the cached field is void and returns
	 * the cached template; with no template or no root element it throws YCP0048.
	 */
	public YFCDocument setTemplateDoc(YFSContext oCtx, YFCDocument inDoc) {

		//If there is no template then use default template for getLowestItemPrice   
		if (YFCObject.isVoid(templateDoc)) {
			// inDoc can be null here, as in the object entry point.
			templateDoc = YCPTemplateManager.getInstance().getAPITemplate(oCtx, "getLowestItemPrice", inDoc, null);
		}

		// The root element is checked as well, because getAPIOutput and the user-exit paths
		// dereference it.
		if (templateDoc != null && templateDoc.getDocumentElement() != null) {
			return templateDoc;
		} else {
			throw new YFCException("YCP0048");
		}
	}

	/**
	 * Returns null until setTemplateDoc has loaded a template on this instance.
	 */
	public YFCDocument getTemplateDoc() {
		return templateDoc;
	}

}
