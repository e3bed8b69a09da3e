/*
 * Parses a reply to a device-time configuration, checking the exact frame length and recording ACK
 * or NACK.
 */
package com.brivonix.gigaserver.control.parser;

import com.brivonix.gigaserver.exception.CommandParseException;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;

public class ConfigureDeviceTimeParser extends PayloadParser {
	
	@Override
	public void parsePayload(final byte[] cmd, int payloadSize, final Package pkg) throws CommandParseException {
		checkDataSize(cmd, payloadSize);
		
		parseACKResponse(payloadSize, cmd, pkg);
	        
		// Runs after parseACKResponse, so a NACK's command 99 is replaced by 16.
		pkg.setCommand(16);
		
		Log.LOGGER.info("Command Configure Device Time Parsed.");		
	}
}
