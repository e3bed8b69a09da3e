package com.brivonix.gigautil.constant;

import com.brivonix.gigautil.vo.LogTypeProperties;

/**
 * Display properties per log type. No type has its own picture, so every type gets the same entry,
 * whose null image path makes the e-mail use images/perfil-grd.png.
 */
public class LogTypePropertiesList {

	private final LogTypeProperties _default = new LogTypeProperties();

	public LogTypeProperties getLogTypeProperties(int typeId) {
		// typeId is ignored. Every type shares this one instance, so changing it affects them all.
		return _default;
	}
}
