// Stand-in for the server's YFCEntityApi: the generic list, get and manage API of one entity.
package com.pelmevel.yfc.entityapi;

import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;

public interface YFCEntityApi {

	/** Appends the list element (with one element per match) to outDoc and returns it. */
	YFCElement list(YFCDBContext ctx, YFCElement input, YFCElement template, YFCDocument outDoc);

	/** The entity with the input's key, or null when there is none. */
	YFCElement get(YFCDBContext ctx, YFCElement input, YFCElement template, YFCDocument outDoc);

	/** Creates or updates (or with Operation="Delete" deletes) the entity with the input's key. */
	YFCElement manage(YFCDBContext ctx, YFCElement input, YFCElement template, YFCDocument outDoc);
}
