// Stand-in for the server's YSCConstants: the statuses of a transaction violation.
package com.pelmevel.shared.ysc;

public interface YSCConstants {

	String YSC_TRANS_REJECTED = "REJECTED";
	String YSC_TRANS_SYSREJECTED = "SYSREJECTED";
	String YSC_TRANS_EXPIRED = "EXPIRED";
}
