package com.brivonix.giga.dao.exception;

import java.sql.SQLException;

/**
 * Checked exception of the DAO layer. It keeps the SQL error as its cause, and getErrorCode()
 * gives the SQLState of that error ("23505" for a unique violation), or "" when there is none.
 */
public class DAOException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Never null: every constructor leaves either "" or a SQLState here.
	 */
	private String errorCode = "";

	public DAOException(String message) {
		super(message);
	}

	public DAOException(String message, Throwable cause) {
		super(message, cause);
		errorCode = sqlState(cause);
	}

	public DAOException(Throwable cause) {
		super(cause);
		errorCode = sqlState(cause);
	}

	/**
	 * For a SQLState known without an SQLException at hand. Null becomes "".
	 */
	public DAOException(String message, String sqlState) {
		super(message);
		errorCode = sqlState == null ? "" : sqlState;
	}

	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * The SQLState of the first SQLException in the cause chain; a wrapped DAOException hands on
	 * its own code.
	 */
	private static String sqlState(Throwable t) {
		for (; t != null; t = t.getCause()) {
			if (t instanceof SQLException) {
				String state = ((SQLException) t).getSQLState();
				return state == null ? "" : state;
			}
			// Stops here even when a deeper cause exists, because the wrapped exception's code was
			// fixed when it was built.
			if (t instanceof DAOException) {
				return ((DAOException) t).getErrorCode();
			}
		}
		return "";
	}
}
