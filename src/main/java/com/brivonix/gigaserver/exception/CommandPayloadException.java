/*
 * Checked exception whose message is the error prefixed with "CommandPayloadException: ".
 */
package com.brivonix.gigaserver.exception;

public class CommandPayloadException extends Exception {
	private static final long serialVersionUID = 1L;

	public CommandPayloadException(String error) {
		super("CommandPayloadException: " + error);
	}
}
