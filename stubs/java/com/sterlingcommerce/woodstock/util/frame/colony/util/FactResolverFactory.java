// Stand-in for the server's FactResolverFactory: the resolver of facts (data partition hints) for an entity query.
package com.sterlingcommerce.woodstock.util.frame.colony.util;

import com.pelmevel.yfc.dom.YFCElement;

public class FactResolverFactory {

	private static final FactResolverFactory instance = new FactResolverFactory();

	public static FactResolverFactory getInstance() {
		return instance;
	}

	public FactResolver getFactResolver() {
		return new FactResolver();
	}

	public static class FactResolver {

		/**
		 * Facts pick the database pool of a multi-database server. This stand-in runs on one database,
		 * so there is no pool to choose and nothing to resolve.
		 */
		public void resolveFactsForEntity(Object poolResolver, String entityName, YFCElement input) {
		}
	}
}
