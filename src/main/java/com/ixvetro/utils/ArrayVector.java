package com.ixvetro.utils;

import java.util.Vector;

/**
 * A Vector whose elements can be copied into a typed array.
 */
public class ArrayVector extends Vector {

	/**
	 * Copies the elements, in order, into dest, which has size() slots.
	 */
	public void getElements(Object[] dest) {
		copyInto(dest);
	}
}
