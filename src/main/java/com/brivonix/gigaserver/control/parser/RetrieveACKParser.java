/*
 * Handles an ACK frame with the inherited size check and acknowledgement parsing, then logs the
 * two-byte number found at offset 7 followed by an ACK marker.
 */
package com.brivonix.gigaserver.control.parser;

import com.brivonix.gigaserver.exception.CommandParseException;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.ByteUtil;
import com.brivonix.gigautil.util.Log;

public class RetrieveACKParser extends PayloadParser {

	@Override
	public void parsePayload(byte[] cmd, int payloadSize, Package pkg) throws CommandParseException {

		checkDataSize(cmd, payloadSize);
		parseACKResponse(payloadSize, cmd, pkg);
		Log.LOGGER.info(ByteUtil.byteArrayToLong(cmd, 7, 2) + " : ACK");

	}
}
