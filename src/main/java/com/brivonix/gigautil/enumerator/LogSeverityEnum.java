package com.brivonix.gigautil.enumerator;

/**
 * Log severities as stored in types.severity and rules_severity.severity.
 */
public enum LogSeverityEnum {
	/**
	 * These numbers are stored in the database and must not change.
	 */
	LOW(1), MEDIUM(2), HIGH(3);

	private final Integer value;

	private LogSeverityEnum(int value) {
		this.value = value;
	}

	public Integer getValue() {
		return value;
	}

	/**
	 * Null for a value that is no severity.
	 */
	public static LogSeverityEnum fromValue(int value) {
		for (LogSeverityEnum severity : values()) {
			if (severity.value.intValue() == value) {
				return severity;
			}
		}
		// Callers must handle null, e.g. for 0 or 4.
		return null;
	}
}
