/*
 * Checked exception thrown by the reflective getter and setter helpers in AnnotationDAO; every
 * constructor passes its message and cause straight to Exception.
 */
package com.brivonix.giga.dao.exception;

public class AnnotationDAOException extends Exception {
	
	private static final long serialVersionUID = 5090502088185930853L;

	public AnnotationDAOException() {
		super();
	}

	public AnnotationDAOException(String message) {
		super(message);
	}

	public AnnotationDAOException(Throwable cause) {
		super(cause);
	}

	public AnnotationDAOException(String message, Throwable cause) {
		super(message, cause);
	}

}
