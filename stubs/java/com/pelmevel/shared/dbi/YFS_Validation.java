// Stand-in for the server's generated entity class of YFS_VALIDATION: its home instantiates this class (there is no hand-written Impl).
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_ValidationBase;
import com.pelmevel.shared.dbclasses.YFS_ValidationDBHome;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;

/**
 * The validation of that id, domain and organization (null when YFS_VALIDATION has none); its input template is an XML text column.
 */
public class YFS_Validation extends YFS_ValidationBase {
	public static YFS_Validation getValidationWithCallingOrg(YFSContext ctx, String validationId, String domain, String callingOrg) { YFS_ValidationDBHome h = YFS_ValidationDBHome.getInstance(); return h.selectWithWhere(ctx, new PLTQueryBuilder(h, true).appendString(h.getColumnName("ValidationID"), "=", validationId).appendAND().appendString(h.getColumnName("Domain"), "=", domain).appendAND().appendString(h.getColumnName("OrganizationCode"), "=", callingOrg)); }
	public YFCDocument getInputTemplateDocument(String enterpriseCode) { return isVoid(get("InputTemplate")) ? null : YFCDocument.getDocumentFor((String) get("InputTemplate")); }
}
