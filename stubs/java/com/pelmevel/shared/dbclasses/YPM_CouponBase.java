// Stand-in for the server's generated base class of YPM_COUPON: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YPM_CouponBase extends YFCEntity {
	@Override public YPM_CouponDBHome getDBHome() { return YPM_CouponDBHome.getInstance(); }

	public String getOrganization_Code() { return (String) get("OrganizationCode"); }
	public String getCoupon_ID() { return (String) get("CouponID"); }
	public String getCode_Format() { return (String) get("CodeFormat"); }
	public String getGeneration_Status() { return (String) get("GenerationStatus"); }
	public String getIs_Exclusive() { return (String) get("IsExclusive"); }
	public String getAssigned_Unique_Codes() { return (String) get("AssignedUniqueCodes"); }
	public Long getNumber_Of_Codes_To_Generate() { return (Long) get("NumberOfCodesToGenerate"); }
	public String getValidateReferences() { return (String) get("ValidateReferences"); }
}
