/*
 * Orders KeyInfo objects by ascending version and rejects any other argument with an exception.
 */
package com.quateren.common.key.impl;

import java.util.Comparator;

public class KeyVersionComparator implements Comparator {

	public int compare(Object o1, Object o2) {
		KeyInfo key1 = (KeyInfo) o1;
		if (o1 instanceof KeyInfo) {
			key1 = (KeyInfo) o1;
		}else{
			throw new RuntimeException("Could not cast to KeyInfo. Comparator should be used only for KeyInfo instances.");
		}
		KeyInfo key2 = (KeyInfo) o2;
		if (o2 instanceof KeyInfo) {
			key2 = (KeyInfo) o2;
		}else{
			throw new RuntimeException("Could not cast to KeyInfo. Comparator should be used only for KeyInfo instances.");
		}
		
		// Each result is exactly -1, 0 or 1; versions 3 and 5 give -1, so lower versions sort
		// first.
		if (key1.getVersion() < key2.getVersion()) return -1;
		if (key1.getVersion() > key2.getVersion()) return 1;
		return 0;
	}
}
