/*
 * Keeps a coupon policy row per organization by filling in the hooks of YPMManageEntityApi on one
 * shared instance. getEntity looks the row up by CouponPolicyKey first, then by OrganizationCode
 * through getPolicy, and otherwise returns a new entity. beforeInsert rejects a new policy with no
 * organization. beforeModify puts the stored organization back into the input. loadAndUpdateEntity
 * copies the input onto the row and saves it.
 */
package com.pelmevel.ypm.business.coupon.gen;

import com.pelmevel.shared.dbclasses.YPM_Coupon_PolicyDBHome;
import com.pelmevel.shared.dbi.YPM_Coupon_Policy;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.ypm.business.pricelist.YPMManageEntityApi;

/**
 * Manages the coupon policy of an organization: how the coupon id is placed in its codes
 * (CouponIdStartingIndex, CouponIdLength, PadChar). An organization has one policy, found by
 * CouponPolicyKey or OrganizationCode; a new one requires OrganizationCode (YPM10000).
 */
public class YPMManageCouponPolicy extends YPMManageEntityApi<YPM_Coupon_Policy> {

	/**
	 * Eager singleton with no instance state.
	 */
	private static final YPMManageCouponPolicy _instance = new YPMManageCouponPolicy();

	private YPMManageCouponPolicy() {
	}

	public static YPMManageCouponPolicy getInstance() {
		return _instance;
	}

	/**
	 * @return The coupon policy of the organization, or null.
	 */
	public YPM_Coupon_Policy getPolicy(YFSContext ctx, String sOrganizationCode) {
		YPM_Coupon_PolicyDBHome home = YPM_Coupon_PolicyDBHome.getInstance();
		PLTQueryBuilder qry = new PLTQueryBuilder(home, true);
		// Filters on organization only; selectWithWhere yields the one matching row, or null when
		// there is none.
		qry.appendString(home.getColumnName("OrganizationCode"), "=", sOrganizationCode);
		return home.selectWithWhere(ctx, qry);
	}

	@Override
	protected YPM_Coupon_Policy getEntity(YFSContext ctx, YFCElement inDocElem) {
		YPM_Coupon_Policy oPolicy = null;
		// A key takes precedence. A key that finds nothing falls through to a new entity, not to
		// the organization lookup, because of the else-if.
		if (!YFCObject.isVoid(inDocElem.getAttribute("CouponPolicyKey"))) {
			oPolicy = YPM_Coupon_PolicyDBHome.getInstance().selectWithPK(ctx, inDocElem.getAttribute("CouponPolicyKey"));
		} else if (!YFCObject.isVoid(inDocElem.getAttribute("OrganizationCode"))) {
			oPolicy = getPolicy(ctx, inDocElem.getAttribute("OrganizationCode"));
		}
		return oPolicy != null ? oPolicy : YPM_Coupon_PolicyDBHome.getInstance().newEntity(ctx);
	}

	@Override
	protected void beforeInsert(YFSContext ctx, YPM_Coupon_Policy entity, YFCElement inDocElem) {
		if (YFCObject.isVoid(inDocElem.getAttribute("OrganizationCode"))) {
			// The error carries an empty OrganizationCode attribute.
			YFCException yex = new YFCException("YPM10000");
			yex.setAttribute("OrganizationCode", "");
			throw yex;
		}
	}

	@Override
	protected void beforeModify(YFSContext ctx, YPM_Coupon_Policy entity, YFCElement inDocElem) {
		// Overwrites whatever organization the input names with the stored one, so the readXML
		// copy in loadAndUpdateEntity puts the row's own organization back.
		inDocElem.setAttribute("OrganizationCode", entity.getOrganization_Code());
	}

	@Override
	protected void deleteEntity(YPM_Coupon_Policy entity) {
		entity.deleteRecursive();
	}

	@Override
	protected void loadAndUpdateEntity(YFSContext ctx, YPM_Coupon_Policy entity, YFCElement inDocElem) {
		// readXML takes the attribute values from the input element before the row is saved.
		entity.readXML(inDocElem);
		entity.updateRecursive();
	}
}
