package com.brivonix.gigautil.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * List helpers.
 */
public class ListUtil {

	/**
	 * The numeric property of each element, read through its getter (e.g. "userId" through
	 * getUserId()), as Integers so that contains(int) matches. Null values are skipped; a null list
	 * gives an empty list.
	 */
	public static <T> ArrayList<Number> listToNumberList(List<T> list, Class<T> type, String property) {
		ArrayList<Number> numbers = new ArrayList<Number>();
		if (list == null) {
			return numbers;
		}
		try {
			// getMethod finds only public getters. A missing getter is logged, and the list comes
			// back empty.
			Method getter = type.getMethod("get" + Character.toUpperCase(property.charAt(0)) + property.substring(1));
			for (T item : list) {
				Number value = (Number) getter.invoke(item);
				if (value != null) {
					// intValue truncates, e.g. a Long above the int range wraps and 2.9 becomes 2.
					numbers.add(Integer.valueOf(value.intValue()));
				}
			}
		} catch (ReflectiveOperationException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return numbers;
	}
}
