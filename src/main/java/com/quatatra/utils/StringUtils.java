package com.quatatra.utils;

import java.math.BigDecimal;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** Drops zero decimals of a number: "5.0" -> "5", "4.50" -> "4.5"; other text comes back unchanged. */
	public static String formatDotZero(String s) {
		if (s == null || s.indexOf('.') < 0)
			return s;
		try {
			return new BigDecimal(s).stripTrailingZeros().toPlainString();
		} catch (NumberFormatException e) {
			return s;
		}
	}
}
