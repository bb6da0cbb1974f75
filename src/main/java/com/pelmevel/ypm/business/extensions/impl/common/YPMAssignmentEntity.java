package com.pelmevel.ypm.business.extensions.impl.common;

import java.util.Set;

/**
 * An assignment row (of a pricelist or a pricing rule) seen as a set of conditions on who it
 * applies to: dynamic attributes matched in SQL, direct attributes matched after the query.
 */
public interface YPMAssignmentEntity {

	/**
	 * @return The attributes that are matched with a regular SQL query.
	 */
	Set<String> getDynamicAssignmentAttributes();

	/**
	 * @return The attributes that are matched explicitly after the dynamic query.
	 */
	Set<String> getDirectAssignmentAttributes();

	/**
	 * @return True if the assignment sets no condition at all.
	 */
	boolean assignedToEveryone();
}
