/*
 * Null-or-empty tests for a double array and for a string; null counts as empty.
 */
package com.esri.core.internal.util;

/**
 * Emptiness tests for values.
 */
public class StringUtil {

	public static boolean isEmpty(double[] values) {
		return values == null || values.length == 0;
	}

	public static boolean isNullOrEmpty(String text) {
		return text == null || text.length() == 0;
	}
}
