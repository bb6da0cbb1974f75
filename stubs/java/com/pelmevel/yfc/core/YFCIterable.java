// Stand-in for the server's YFCIterable: one object that is both the Iterable and its Iterator.
package com.pelmevel.yfc.core;

import java.util.Iterator;

public interface YFCIterable<T> extends Iterable<T>, Iterator<T> {
}
