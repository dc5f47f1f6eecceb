package com.belrolia.bstats.util;

/**
 * Callers still evaluate their arguments and build the varargs array before each no-op call.
 */
public class L {
	private static String tag = "BattrStats";

	// Logging is disabled: these calls do nothing.
	public static void e(String format, Object... args) {
	}

	public static void d(String format, Object... args) {
	}

}
