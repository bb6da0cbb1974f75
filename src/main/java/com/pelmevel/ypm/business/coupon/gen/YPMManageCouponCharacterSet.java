/*
 * Reads and writes coupon character sets as common-code rows of type COUPON_CHARACTER_SET, by
 * filling in the hooks of YPMManageEntityApi on one shared instance. getEntity finds the row for a
 * format character and organization, or hands back a new one. loadAndUpdateEntity turns the
 * IsDigit, IsLetter and IsSpecial flags into a character string and saves it. afterManage turns
 * the saved string back into flags for the output. getCharacterSetMap reads the organization's
 * rows together with the rows that have no organization, and the organization's row wins for the
 * same character.
 */
package com.pelmevel.ypm.business.coupon.gen;

import com.pelmevel.shared.dbclasses.YFS_Common_CodeDBHome;
import com.pelmevel.shared.dbi.YFS_Common_Code;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.ypm.business.pricelist.YPMManageEntityApi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages the character sets of coupon code formats. A set is the format character Value, which
 * stands in a code format for one of the characters its flags allow: digits (IsDigit), letters
 * (IsLetter), special characters (IsSpecial). Sets are kept as common codes of type
 * COUPON_CHARACTER_SET (code value: the format character; short description: the characters),
 * per OrganizationCode; a set without organization is shared by all, one of the organization
 * overrides it.
 */
public class YPMManageCouponCharacterSet extends YPMManageEntityApi<YFS_Common_Code> {

	/**
	 * Every query and every write in this class filters on or sets this code type, so rows of
	 * other types are never seen.
	 */
	public static final String CODE_TYPE = "COUPON_CHARACTER_SET";

	/**
	 * afterManage sets each flag only when the stored string contains one of these alphabets
	 * whole, so editing an alphabet changes how rows saved earlier read back.
	 */
	private static final String DIGITS = "0123456789";
	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String SPECIALS = "!#$%&*+-=?@";

	/**
	 * Built eagerly and holds no per-call state, so every caller shares it.
	 */
	private static final YPMManageCouponCharacterSet _instance = new YPMManageCouponCharacterSet();

	private YPMManageCouponCharacterSet() {
	}

	public static YPMManageCouponCharacterSet getInstance() {
		return _instance;
	}

	/**
	 * @return The characters of each format character, for the organization.
	 */
	public Map<Character, String> getCharacterSetMap(YFSContext ctx, String sOrganizationCode) {
		YFS_Common_CodeDBHome home = YFS_Common_CodeDBHome.getInstance();
		PLTQueryBuilder qry = new PLTQueryBuilder(home, true);
		qry.appendString(home.getColumnName("CodeType"), "=", CODE_TYPE);
		// The parentheses keep the OR inside the CodeType test: CodeType = set AND (no
		// organization OR organization = given).
		qry.appendAND().appendOpenParenthesis().appendVoid(home.getColumnName("OrganizationCode"));
		qry.appendOR().appendString(home.getColumnName("OrganizationCode"), "=", sOrganizationCode).appendCloseParenthesis();
		Map<Character, String> map = new HashMap<Character, String>();
		// Integer.MAX_VALUE as the row limit means every matching row is read.
		List<YFS_Common_Code> codes = home.listWithWhere(ctx, qry, Integer.MAX_VALUE);
		for (YFS_Common_Code code : codes) {
			String sValue = (String) code.getAttrForXMLName("CodeValue");
			// Only the first character of CodeValue keys the map. A row with an organization
			// always overwrites, and a shared row fills only an empty slot. For example, shared
			// 'A' = digits and organization 'A' = letters give 'A' = letters in either row order.
			if (!map.containsKey(sValue.charAt(0)) || !YFCObject.isVoid(code.getAttrForXMLName("OrganizationCode"))) {
				map.put(sValue.charAt(0), (String) code.getAttrForXMLName("CodeShortDescription"));
			}
		}
		return map;
	}

	@Override
	protected YFS_Common_Code getEntity(YFSContext ctx, YFCElement inDocElem) {
		String sValue = inDocElem.getAttribute("Value");
		YFS_Common_CodeDBHome home = YFS_Common_CodeDBHome.getInstance();
		PLTQueryBuilder qry = new PLTQueryBuilder(home, true);
		qry.appendString(home.getColumnName("CodeType"), "=", CODE_TYPE);
		qry.appendAND().appendString(home.getColumnName("CodeValue"), "=", sValue);
		qry.appendAND();
		// A blank organization is matched against an empty column, so the shared row and an
		// organization's row for the same Value are separate entities.
		if (YFCObject.isVoid(inDocElem.getAttribute("OrganizationCode"))) {
			qry.appendVoid(home.getColumnName("OrganizationCode"));
		} else {
			qry.appendString(home.getColumnName("OrganizationCode"), "=", inDocElem.getAttribute("OrganizationCode"));
		}
		YFS_Common_Code code = home.selectWithWhere(ctx, qry);
		// Returns a new, unsaved entity rather than null when no row matches.
		return code != null ? code : home.newEntity(ctx);
	}

	@Override
	protected void beforeInsert(YFSContext ctx, YFS_Common_Code entity, YFCElement inDocElem) {
	}

	@Override
	protected void beforeModify(YFSContext ctx, YFS_Common_Code entity, YFCElement inDocElem) {
	}

	@Override
	protected void deleteEntity(YFS_Common_Code entity) {
		entity.deleteRecursive();
	}

	@Override
	protected void loadAndUpdateEntity(YFSContext ctx, YFS_Common_Code entity, YFCElement inDocElem) {
		// The alphabets are joined in a fixed order. IsDigit=Y with IsSpecial=Y gives
		// "0123456789!#$%&*+-=?@", and all flags off give an empty string.
		String sCharacters = ("Y".equals(inDocElem.getAttribute("IsDigit")) ? DIGITS : "")
				+ ("Y".equals(inDocElem.getAttribute("IsLetter")) ? LETTERS : "")
				+ ("Y".equals(inDocElem.getAttribute("IsSpecial")) ? SPECIALS : "");
		entity.setAttrForXMLName("CodeType", CODE_TYPE);
		entity.setAttrForXMLName("CodeValue", inDocElem.getAttribute("Value"));
		// A blank organization is stored as null rather than as an empty string.
		entity.setAttrForXMLName("OrganizationCode", YFCObject.isVoid(inDocElem.getAttribute("OrganizationCode")) ? null : inDocElem.getAttribute("OrganizationCode"));
		entity.setAttrForXMLName("CodeShortDescription", sCharacters);
		entity.updateRecursive();
	}

	/**
	 * @return &lt;CouponCharacterSet OrganizationCode Value Characters IsDigit IsLetter IsSpecial/&gt;.
	 */
	@Override
	protected YFCDocument afterManage(YFSContext ctx, String operation, YFS_Common_Code entity, YFCElement inDocElem) {
		YFCDocument outDoc = YFCDocument.createDocument("CouponCharacterSet");
		YFCElement outElem = outDoc.getDocumentElement();
		String sCharacters = (String) entity.getAttrForXMLName("CodeShortDescription");
		outElem.setAttribute("OrganizationCode", (String) entity.getAttrForXMLName("OrganizationCode"));
		// Value is echoed from the input, not read back from the entity.
		outElem.setAttribute("Value", inDocElem.getAttribute("Value"));
		outElem.setAttribute("Characters", sCharacters);
		// Flags are left out on Delete and when no characters are stored. Otherwise each flag is Y
		// only if its whole alphabet appears in the string.
		if (!"Delete".equals(operation) && sCharacters != null) {
			outElem.setAttribute("IsDigit", sCharacters.contains(DIGITS) ? "Y" : "N");
			outElem.setAttribute("IsLetter", sCharacters.contains(LETTERS) ? "Y" : "N");
			outElem.setAttribute("IsSpecial", sCharacters.contains(SPECIALS) ? "Y" : "N");
		}
		return outDoc;
	}
}
