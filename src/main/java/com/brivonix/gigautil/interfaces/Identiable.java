package com.brivonix.gigautil.interfaces;

/**
 * An object with a key, used as the key of the XStream XML persistence map.
 */
public interface Identiable {

	/**
	 * The value is used as a map key, so it must be unique and must not change while stored.
	 */
	Object getId();
}
