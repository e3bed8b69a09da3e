package com.brivonix.gigautil.enumerator;

/**
 * Values of cards.access_mode set by the blacklist: 128 is the block flag.
 */
public enum AccessModeCardEnum {
	/**
	 * 128 is 0x80, the top bit of one byte.
	 */
	TAG_BLOCKED(128);

	private final Integer value;

	private AccessModeCardEnum(int value) {
		this.value = value;
	}

	public Integer getValue() {
		return value;
	}
}
