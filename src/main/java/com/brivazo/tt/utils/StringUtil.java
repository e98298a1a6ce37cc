/*
 * Case-insensitive comparison that returns false if either argument is null, including both.
 */
package com.brivazo.tt.utils;

public class StringUtil {
	public static boolean equalsIgnoreCase(String a, String b) {
		return a != null && b != null && a.equalsIgnoreCase(b);
	}
}
