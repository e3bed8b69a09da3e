package com.brivonix.giga.connection;

/**
 * Raised when the database connection cannot be set up: db.properties missing or unreadable,
 * driver not found, or the connection refused.
 */
public class ConnectionFactoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectionFactoryException(String message) {
		super(message);
	}

	/**
	 * Keeps the driver or I/O error as the cause, so the log shows where setup failed.
	 */
	public ConnectionFactoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
