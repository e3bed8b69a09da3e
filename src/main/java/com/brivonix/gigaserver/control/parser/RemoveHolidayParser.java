/*
 * Handles the reply to a remove-holiday command with the inherited size check and acknowledgement
 * parsing; unlike the log removal parsers it sets no command code itself.
 */
package com.brivonix.gigaserver.control.parser;

import com.brivonix.gigaserver.exception.CommandParseException;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;

public class RemoveHolidayParser extends PayloadParser {

	@Override
	public void parsePayload(byte[] cmd, int payloadSize, Package pkg) throws CommandParseException {
		checkDataSize(cmd, payloadSize);
		parseACKResponse(payloadSize, cmd, pkg);
		Log.LOGGER.info("Command Remove Holiday Parsed.");
	}

}
