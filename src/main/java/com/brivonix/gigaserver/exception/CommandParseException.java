/*
 * Checked exception whose message is the error prefixed with "CommandParserException: ".
 */
package com.brivonix.gigaserver.exception;

public class CommandParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public CommandParseException(String error) {
		super("CommandParserException: " + error);
	}
}
