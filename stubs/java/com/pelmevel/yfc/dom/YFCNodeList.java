// Stand-in for the server's YFCNodeList: a fixed list of wrapped nodes.
package com.pelmevel.yfc.dom;

import java.util.Iterator;
import java.util.List;

public class YFCNodeList<T> implements Iterable<T> {
	private final List<T> nodes;

	YFCNodeList(List<T> nodes) {
		this.nodes = nodes;
	}

	public int getLength() {
		return nodes.size();
	}

	@Override
	public Iterator<T> iterator() {
		return nodes.iterator();
	}
}
