/*
 * Parses a reply to a configure-controller command: the frame must be exactly payload length plus
 * 14 bytes, then the ACK or NACK goes into the package.
 */
package com.brivonix.gigaserver.control.parser;

import com.brivonix.gigaserver.exception.CommandParseException;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;

public class ConfigureControllerParser extends PayloadParser {

	@Override
	public void parsePayload(byte[] cmd, int payloadSize, Package pkg) throws CommandParseException {
		checkDataSize(cmd, payloadSize);
		
		parseACKResponse(payloadSize, cmd, pkg);		
		
		Log.LOGGER.info("Command Configure Controller Parsed.");		
	}
}
