package com.pelmevel.ypm.business.price;

import com.comergent.api.appservices.rulesEngine.IRule;
import com.comergent.appservices.rulesEngine.RuleEngine;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;

import java.util.List;
import java.util.Map;

/**
 * What the lowest item pricer carries through the time slots of one item: the priceable, the
 * least line price and priced lines found so far per item, the rule engine and the item's rules.
 */
public class LowestPriceableSkuStruct {

	private final IYPMPriceableEntity priceable;
	/**
	 * Keyed by item and unit of measure, so one item in two units has two entries.
	 */
	private final Map<ItemUOMStruct, Double> skuLeastLinePrice;
	private final RuleEngine ruleEngine;
	private final Map<ItemUOMStruct, YFCDocument> skuPricedItemDoc;
	private final List<IRule> rules;

	/**
	 * The maps and the list are kept as passed, not copied. Changes the pricer makes through the
	 * getters are seen by every holder of this struct.
	 */
	public LowestPriceableSkuStruct(IYPMPriceableEntity priceable, Map<ItemUOMStruct, Double> skuLeastLinePrice, RuleEngine ruleEngine,
			Map<ItemUOMStruct, YFCDocument> skuPricedItemDoc, List<IRule> rules) {
		this.priceable = priceable;
		this.skuLeastLinePrice = skuLeastLinePrice;
		this.ruleEngine = ruleEngine;
		this.skuPricedItemDoc = skuPricedItemDoc;
		this.rules = rules;
	}

	public IYPMPriceableEntity getPriceable() { return priceable; }
	public Map<ItemUOMStruct, Double> getSku_uomLeastLinePrc() { return skuLeastLinePrice; }
	public RuleEngine getRuleEngine() { return ruleEngine; }
	public Map<ItemUOMStruct, YFCDocument> getSku_uomPricedItemDocMap() { return skuPricedItemDoc; }
	public List<IRule> getRules() { return rules; }
}
