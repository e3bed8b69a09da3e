/*
 * Handles the reply to a remove-all-logs command with the inherited size check and acknowledgement
 * parsing, then tags the package with command code 7, the same code RemoveLogParser sets.
 */
package com.brivonix.gigaserver.control.parser;

import com.brivonix.gigaserver.exception.CommandParseException;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;

public class RemoveAllLogsParser extends PayloadParser {

	@Override
	public void parsePayload(byte[] cmd, int payloadSize, Package pkg) throws CommandParseException {
		checkDataSize(cmd, payloadSize);
		parseACKResponse(payloadSize, cmd, pkg);
		pkg.setCommand(7);
		Log.LOGGER.info("Command Remove All Log Parsed.");
	}

}
