// Stand-in for the server's generated entity class of YFS_VALIDATION_DOMAIN: its home instantiates this class (there is no hand-written Impl).
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Validation_DomainBase;
import com.pelmevel.shared.dbclasses.YFS_Validation_DomainDBHome;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;

/**
 * The validation domain of that document type, domain and organization, or null when YFS_VALIDATION_DOMAIN has none.
 */
public class YFS_Validation_Domain extends YFS_Validation_DomainBase {
	public static YFS_Validation_Domain getValidationDomainWithCallingOrg(YFSContext ctx, String documentType, String domain, String callingOrg) { YFS_Validation_DomainDBHome h = YFS_Validation_DomainDBHome.getInstance(); return h.selectWithWhere(ctx, new PLTQueryBuilder(h, true).appendString(h.getColumnName("DocumentType"), "=", documentType).appendAND().appendString(h.getColumnName("Domain"), "=", domain).appendAND().appendString(h.getColumnName("OrganizationCode"), "=", callingOrg)); }
}
