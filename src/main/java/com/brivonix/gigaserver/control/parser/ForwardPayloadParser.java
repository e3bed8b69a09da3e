/*
 * Puts the whole frame, header and check bytes included, into the package when the payload is
 * non-empty, and null otherwise, with no size or ACK checks.
 */
package com.brivonix.gigaserver.control.parser;

import com.brivonix.gigaserver.exception.CommandParseException;
import com.brivonix.gigautil.packages.Package;

public class ForwardPayloadParser extends PayloadParser {

	@Override
	public void parsePayload(byte[] cmd, int payloadSize, Package pkg) throws CommandParseException {
		if (payloadSize > 0)
			pkg.setObject(cmd);
		else
			pkg.setObject(null);
	}
}
