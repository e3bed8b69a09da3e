package com.brivonix.gigautil.exception;

/**
 * Raised when a database tool (createdb, dropdb, pg_dump, pg_restore) reports an error; the
 * message is usually the tool's first error line.
 */
public class DatabaseException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is kept, with no cause.
	 */
	public DatabaseException(String message) {
		super(message);
	}
}
