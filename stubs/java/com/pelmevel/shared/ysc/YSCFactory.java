// Stand-in for the server's YSCFactory: customers from YFS_CUSTOMER, and the validation (manager override) services.
package com.pelmevel.shared.ysc;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

import com.pelmevel.shared.dbclasses.YFS_CustomerDBHome;
import com.pelmevel.shared.dbi.YFS_Customer;
import com.pelmevel.shared.dbi.YFS_Person_Info;
import com.pelmevel.shared.dbi.YFS_Transaction_Violation;
import com.pelmevel.shared.dbi.YFS_Transaction_Violation_Reference;
import com.pelmevel.shared.dbi.YFS_Validation;
import com.pelmevel.shared.dbi.YFS_Validation_Domain;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.struct.YSCValidationOutputStruct;
import com.pelmevel.shared.ysc.struct.YSCValidationStruct;
import com.pelmevel.shared.ysc.struct.YSCViolationStruct;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;

public class YSCFactory {

	private static final YSCFactory instance = new YSCFactory();
	private static final ValidationCache cache = new ValidationCache();
	private final ValidationManager validationManager = new ValidationManager();

	public static YSCFactory getInstance() {
		return instance;
	}

	public static ValidationCache getCache(YFSContext ctx) {
		return cache;
	}

	public ValidationManager getValidationManager() {
		return validationManager;
	}

	/** The customer of that enterprise with that id, or null when it is not in the database. */
	public YFS_Customer getCustomer(YFSContext ctx, String enterpriseCode, String customerId, Object unused) {
		YFS_CustomerDBHome home = YFS_CustomerDBHome.getInstance();
		PLTQueryBuilder qry = new PLTQueryBuilder();
		qry.appendString(home.getColumnName("OrganizationCode"), "=", enterpriseCode).appendAND()
				.appendString(home.getColumnName("CustomerID"), "=", customerId);
		return home.selectWithWhere(ctx, qry);
	}

	public static class ValidationCache {

		public YSCValidationStruct getValidationStruct(YFSContext ctx, YFS_Validation validation, YFS_Validation_Domain domain, YFS_Person_Info address,
				String buyerOrganizationCode, String sellerOrganizationCode, String enterpriseCode, String documentType, YDate evaluationDate) {
			return new YSCValidationStruct(validation, domain, address, buyerOrganizationCode, sellerOrganizationCode, enterpriseCode, documentType,
					evaluationDate);
		}
	}

	/**
	 * The server evaluates validation rules (and the manager overrides of their violations) that are
	 * set up in its own tables. This stand-in has no validation rules: none applies, nothing is
	 * violated and no violation is recorded.
	 */
	public static class ValidationManager {

		public boolean hasValidRules(YFSContext ctx, YSCValidationStruct struct) {
			return false;
		}

		public boolean hasOverrideRules(YFSContext ctx, YSCValidationStruct struct) {
			return false;
		}

		public YSCValidationOutputStruct checkViolations(YFSContext ctx, YSCValidationStruct struct, Document input) {
			return new YSCValidationOutputStruct(true);
		}

		public YSCViolationStruct checkOverrides(YFSContext ctx, YSCValidationStruct struct, Document input, List<YFS_Transaction_Violation_Reference> references,
				Map<String, String> txnInfo, boolean recordViolations, List<YFS_Transaction_Violation> existing) {
			return null;
		}
	}
}
