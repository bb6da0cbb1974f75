/*
 * Price list search that, on construction, sets a pricing look-back window on the priceable when
 * it has none. The number of days comes from the enterprise's PRICING_BLIND_RETURN_DAYS pricing
 * rule or defaults to 30. The start pricing date becomes the pricing date moved back by that many
 * days. Its two overrides only log and leave the inherited price list header list as they find it.
 */
package com.pelmevel.ypm.business.pricingMgr.apps.pmComergent.bizAPI;

import com.pelmevel.shared.dbi.YPM_Pricelist_Header;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.business.cache.YSCRuleCacheManager;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;

import java.util.List;

public class LowestItemPriceListSearch extends PriceListSearch
{
	private static final YFCLogCategory _cat = YFCLogCategory
			.instance(LowestItemPriceListSearch.class);

	/**
	 * This field is per instance, so a value read from the rules applies only to this instance.
	 */
	private int nNumberOfDaysForBlindReturn = 30;
	private YFSContext oCtx = null;
	private IYPMPriceableEntity priceable = null;
	
	/**
	 * Starts at 0, so none of the flag values below are set.
	 */
	private int nMode = 0;
	public static int UNION = 1;
	public static int FIRST_DIRECT_MATCH = 2;
	public static int BEST_CUSTOMER_MATCH = 4;
	public static int BEST_REGION_MATCH = 8;
	
	public LowestItemPriceListSearch(YFSContext oCtx, IYPMPriceableEntity priceable) {
		super(oCtx, priceable);
		this.oCtx = oCtx;
		this.priceable = priceable;
		
		YFCDataBuf oDataBuf = new YFCDataBuf();
		oDataBuf.append("EnterpriseCode", priceable.getEnterprise_Code());
		
		// Runs only when the priceable has no days value yet, so a value already set is kept and
		// the rule is not read. With the rule at 14 and a pricing date D, the days become 14 and
		// the start date D minus 14 days. A non-numeric rule value makes the Integer constructor
		// throw NumberFormatException.
		if (YFCObject.isVoid(priceable.getNumber_Of_Days_InPast())) {
			// Check if it is defined in Rules
			String daysForBlindReturn = YSCRuleCacheManager.getInstance().getRuleValue(oCtx, oDataBuf, "Pricing", "PRICING_BLIND_RETURN_DAYS");
			if (daysForBlindReturn != null) { // Specifically configured in rules
				nNumberOfDaysForBlindReturn = new Integer(daysForBlindReturn);
			}

			YTimestamp stDate = null;
			
			if (YFCObject.isVoid(nNumberOfDaysForBlindReturn)) {
				stDate = priceable.getPricing_Date();
			} else {
				stDate = priceable.getPricing_Date().getNewDate(-nNumberOfDaysForBlindReturn).getYTimestamp();
			}
			
			priceable.setNumber_Of_Days_InPast(nNumberOfDaysForBlindReturn);
			priceable.setStart_Pricing_Date(stDate);
		}
	}
	
	@Override
	protected void filterPricelistForAttributes()
	{
		_cat.verbose("LowestItemPriceListSearch :: selectPricelistHeaderList is Called");
		
	}
	
	@Override
	protected List<YPM_Pricelist_Header> getBestMatchedPricelist()
	{
		_cat.verbose("LowestItemPriceListSearch :: getBestMatchedPricelist is Called");

		// Returns the inherited oPLHList unchanged, with no best-match selection made here.
		return oPLHList;
	}
	
	
}
