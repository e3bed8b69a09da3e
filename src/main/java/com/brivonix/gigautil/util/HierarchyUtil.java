package com.brivonix.gigautil.util;

/**
 * Helpers for hierarchies.
 */
public class HierarchyUtil {

	/**
	 * Name of the private hierarchy of a user: the user's name plus the current time in
	 * milliseconds, so that it is unique, cut to fit hierarchies.name (100 characters).
	 */
	public static String generateName(String userName) {
		String suffix = "_" + System.currentTimeMillis();
		// A 13-digit time makes the suffix 14 characters, so up to 86 characters of the name are
		// kept. A null name throws NullPointerException.
		return userName.substring(0, Math.min(userName.length(), 100 - suffix.length())) + suffix;
	}
}
