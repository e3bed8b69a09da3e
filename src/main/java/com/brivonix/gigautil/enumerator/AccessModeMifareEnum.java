package com.brivonix.gigautil.enumerator;

/**
 * Mifare access modes of cards.access_mode. MIFARE_WORD (8, the code AccessModeUpdate gives
 * the old 0x12 mode) is the mode a card gets back when the blacklist releases it.
 */
public enum AccessModeMifareEnum {
	/**
	 * getValue returns int here, while the other access-mode enums return Integer.
	 */
	MIFARE_WORD(8);

	private final int value;

	private AccessModeMifareEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
