// Stand-in for the server's generated entity class of YFS_PERSON_INFO: its home instantiates this class (there is no hand-written Impl).
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Person_InfoBase;

public class YFS_Person_Info extends YFS_Person_InfoBase {
}
