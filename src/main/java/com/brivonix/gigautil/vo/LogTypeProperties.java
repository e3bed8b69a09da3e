package com.brivonix.gigautil.vo;

import java.io.Serializable;

/**
 * Display properties of one log type, such as the picture shown when the user has no photo.
 */
public class LogTypeProperties implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Only a getter here; nothing in this class assigns it.
	 */
	private String pathImageUser;

	public String getPathImageUser() {
		return pathImageUser;
	}
}
