package com.brivonix.gigautil.util;

import java.util.Arrays;
import java.util.List;

/**
 * User types (users.type); the first is the one given to visitors.
 */
public class TypeUserUtil {

	/**
	 * Order matters: index 0 is the visitor type. Arrays.asList gives a fixed-size list.
	 */
	private static final List<String> TYPES = Arrays.asList("Visitor", "Employee");

	public static List<String> getTypes() {
		return TYPES;
	}
}
