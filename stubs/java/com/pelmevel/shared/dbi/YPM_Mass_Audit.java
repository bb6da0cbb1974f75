// Stand-in for the server's generated entity class of YPM_MASS_AUDIT: its home instantiates this class (there is no hand-written Impl).
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YPM_Mass_AuditBase;

public class YPM_Mass_Audit extends YPM_Mass_AuditBase {
}
