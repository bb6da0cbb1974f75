// Stand-in for the rules engine's IListType: the value of a list property (type 2).
package com.comergent.api.appservices.rulesEngine;

import java.util.List;

public interface IListType {
	List<String> getValues();
}
