/*
 * Extracts the raw configuration bytes from a read-configuration reply into the package, or marks
 * the package as an error when the reply is a NACK or fails the size check.
 */
package com.brivonix.gigaserver.control.parser;

import com.brivonix.gigaserver.exception.CommandParseException;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.packages.Package;

import java.io.ByteArrayOutputStream;

public class RetrieveConfigurationParser extends PayloadParser {

	@Override
	public void parsePayload(byte[] cmd, int payloadSize, Package pkg) throws CommandParseException {
		// A CommandParseException from the size check is caught here and turned into an ERROR
		// package, so this parser does not pass that exception on to its caller.
		try {
			
			checkDataSize(cmd, payloadSize);
			checkDataSize(cmd, payloadSize);
			if (!isNack(cmd)) {
				ByteArrayOutputStream payload = new ByteArrayOutputStream();
				// Copies everything from offset 11 up to but not including the last three bytes;
				// for a 20-byte frame that is bytes 11 through 16.
				for (int i = 11; i < cmd.length - 3; i++) {
					payload.write(cmd[i]);
				}
				pkg.setObject(payload.toByteArray());				
			} else {
				// Bytes 3 and 4 form a big-endian controller index, so 0x01 followed by 0x02 gives
				// 258.
				int index = ((cmd[3] & 0xFF) << 8) + (cmd[4] & 0xFF);
				pkg.setIndexOfController(index);
				pkg.setCommand(2);
				pkg.setType(TypeResponseEnum.ERROR);
			}
		} catch (CommandParseException e) {
			pkg.setType(TypeResponseEnum.ERROR);
		}

	}

}
