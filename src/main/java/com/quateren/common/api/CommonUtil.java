package com.quateren.common.api;

import java.util.Collection;

/**
 * Small helpers shared by the common classes.
 */
public class CommonUtil {

	/**
	 * Returns true for a null or empty collection.
	 */
	public static boolean isEmpty(Collection collection) {
		return collection == null || collection.isEmpty();
	}
}
