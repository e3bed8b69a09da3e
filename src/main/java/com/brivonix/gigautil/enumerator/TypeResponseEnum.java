package com.brivonix.gigautil.enumerator;

/**
 * Result type carried by every Package.
 */
public enum TypeResponseEnum {
	/**
	 * Enums serialize by name, so renaming a constant breaks peers that still use the old name.
	 */
	SUCCESS, ERROR
}
