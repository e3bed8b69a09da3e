package com.brivonix.gigautil.enumerator;

/**
 * Values of controls.access_mode set by the blacklist: 128 is the block flag, 1 the remote
 * control access.
 */
public enum AccessModeControlEnum {
	/**
	 * BLOCK is the top bit of a byte, and PERMITTED is the lowest bit.
	 */
	BLOCK(128), PERMITTED(1);

	private final Integer value;

	private AccessModeControlEnum(int value) {
		this.value = value;
	}

	public Integer getValue() {
		return value;
	}
}
