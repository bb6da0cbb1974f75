// Stand-in for the server's SCIndexedEntityList: a list of entities.
package com.pelmevel.yfc.dblayer;

import java.util.ArrayList;

public class SCIndexedEntityList<T> extends ArrayList<T> {
}
