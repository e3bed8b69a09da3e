/*
 * Handles a NACK frame the same way RetrieveACKParser handles an ACK, logging the two-byte number
 * at offset 7 with a NACK marker; the package is filled only by the inherited acknowledgement
 * parsing.
 */
package com.brivonix.gigaserver.control.parser;

import com.brivonix.gigaserver.exception.CommandParseException;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.ByteUtil;
import com.brivonix.gigautil.util.Log;

public class RetrieveNACKParser extends PayloadParser {

	@Override
	public void parsePayload(byte[] cmd, int payloadSize, Package pkg) throws CommandParseException {

		checkDataSize(cmd, payloadSize);
		parseACKResponse(payloadSize, cmd, pkg);
		Log.LOGGER.info(ByteUtil.byteArrayToLong(cmd, 7, 2) + " : --- NACK ---");

	}
}
