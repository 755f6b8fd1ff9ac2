/*
 * Null-tolerant string checks and random ids. The two "not" checks differ on white space: for " ",
 * isNotEmpty gives true and isNotBlank gives false.
 */
package com.calvator.base.util;

import java.util.UUID;

/**
 * The Class StringHelper
 */
public class StringHelper {

	/**
	 * Null or of length zero.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * Not null and holding more than white space.
	 */
	public static boolean isNotBlank(String str) {
		return str != null && !str.isBlank();
	}

	/**
	 * A new random id on each call.
	 */
	public static String getUUID() {
		return UUID.randomUUID().toString();
	}
}
