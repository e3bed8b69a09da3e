package com.brivonix.gigautil.enumerator;

/**
 * Steps of the fingerprint enrolment dialogue between client and server. The requests carry the
 * controller command codes (ENROLL 0x26, ACK 0x98, REMOVE_FP 0x20), the replies the step codes
 * the controller answers with.
 */
public enum FingerPrintEnrollEnum {
	ENROLL(0x26),
	ACK(0x98),
	REMOVE_USER(0x20),
	/**
	 * Reply steps as the controller sends them. Codes 4 and 5 have no constant.
	 */
	PUT_FINGER_FIRST(1),
	PUT_FINGER_SECOND(2),
	PUT_FINGER_THIRD(3),
	REMOVE_FINGER_FIRST(6),
	REMOVE_FINGER_SECOND(7),
	REMOVE_FINGER_THIRD(8),
	FULL_CAMA(9),
	SUCCESS(10);

	private final int value;

	private FingerPrintEnrollEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
