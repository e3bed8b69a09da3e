package com.brivonix.gigautil.exception;

/**
 * Raised by the frame encryption when ipass.encrypt.seed is not a valid seed.
 */
public class InvalidSeedException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is kept, with no cause.
	 */
	public InvalidSeedException(String message) {
		super(message);
	}
}
