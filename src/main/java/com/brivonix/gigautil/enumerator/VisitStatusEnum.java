package com.brivonix.gigautil.enumerator;

/**
 * Visit states stored in visits.status: a new visit is ACTIVATE, INSERTED once sent to the
 * controllers, PENDING once expired and awaiting removal, and CLOSED at the end.
 */
public enum VisitStatusEnum {
	/**
	 * The numbers do not follow the lifecycle: CLOSED, the final state, is 0.
	 */
	CLOSED(0), ACTIVATE(1), INSERTED(2), PENDING(3);

	private final Integer value;

	private VisitStatusEnum(int value) {
		this.value = value;
	}

	public Integer getValue() {
		return value;
	}
}
