// Stand-in for the server's YSCValidationStruct: what a validation check is run for.
package com.pelmevel.shared.ysc.struct;

import com.pelmevel.shared.dbi.YFS_Person_Info;
import com.pelmevel.shared.dbi.YFS_Validation;
import com.pelmevel.shared.dbi.YFS_Validation_Domain;
import com.pelmevel.yfc.date.YDate;

public class YSCValidationStruct {

	public final YFS_Validation validation;
	public final YFS_Validation_Domain domain;
	public final YFS_Person_Info address;
	public final String buyerOrganizationCode;
	public final String sellerOrganizationCode;
	public final String enterpriseCode;
	public final String documentType;
	public final YDate evaluationDate;

	public YSCValidationStruct(YFS_Validation validation, YFS_Validation_Domain domain, YFS_Person_Info address, String buyerOrganizationCode,
			String sellerOrganizationCode, String enterpriseCode, String documentType, YDate evaluationDate) {
		this.validation = validation;
		this.domain = domain;
		this.address = address;
		this.buyerOrganizationCode = buyerOrganizationCode;
		this.sellerOrganizationCode = sellerOrganizationCode;
		this.enterpriseCode = enterpriseCode;
		this.documentType = documentType;
		this.evaluationDate = evaluationDate;
	}
}
