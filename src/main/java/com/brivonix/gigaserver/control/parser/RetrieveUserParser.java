/*
 * Decodes a controller's user retrieval reply into a map of UserRecover objects keyed by record
 * position, stored on the Package. parsePayload checks the buffer size, then marks a NACK as an
 * ERROR response for command 2 with the controller index, and otherwise calls parseUser. parseUser
 * walks fixed 31-byte records in the extracted payload. The inherited _controllerModel decides
 * whether the first eight bytes of each record hold a tag serial.
 */
package com.brivonix.gigaserver.control.parser;

import com.brivonix.gigaserver.exception.CommandParseException;
import com.brivonix.gigautil.enumerator.ControllerModelEnum;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.ByteUtil;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.UserRecover;

import java.util.HashMap;

public class RetrieveUserParser extends PayloadParser {

	@Override
	public void parsePayload(byte[] cmd, int payloadSize, Package pkg) throws CommandParseException {

		Log.LOGGER.debug("Commnado Retrieve User Received");
		this.checkDataSize(cmd, payloadSize);

		if (this.isNack(cmd)) {

			int index = 0;
			// Controller index is read big-end-first from bytes 3 and 4, as in the other NACK
			// handlers.
			index += ((cmd[3] & 0xff) << 8);
			index += (cmd[4] & 0xff);
			pkg.setIndexOfController(index);
			pkg.setCommand(2);
			pkg.setType(TypeResponseEnum.ERROR);
		} else {

			this.parseUser(payloadSize, cmd, pkg);
		}
		Log.LOGGER.debug("Command Retrieve User Parsed.");
	}
	
	private void parseUser(int payloadSize, byte[] cmd, Package pkg) {

		byte[] payload = this.extractPayload(cmd);
		// Each record is 31 bytes: 8 lead bytes, then PIN 2, timezone 1, access mode 1,
		// anti-passback 1, relays 8 and fingerprints 10. A payloadSize of 62 gives 2 users, the
		// second starting at payload index 31; a trailing partial record is ignored.
		int userCount = payloadSize / 31;
		int index = 0;

		HashMap<Integer, UserRecover> usersRecovers = new HashMap<>();
		
		for (int i = 0; i < userCount; i++) {

			UserRecover userRecover = new UserRecover();
			if (_controllerModel != null) {
				userRecover.setControllerModel(_controllerModel.intValue());
			}
			// With no model set, or with the biometric model, all 8 lead bytes are skipped and no
			// tag serial is set. Any other model skips 4 bytes and reads the serial from the next
			// 4.
			if (_controllerModel == null
					|| _controllerModel.intValue() == ControllerModelEnum.BIOMETRIC.getValue().intValue()) {

				index += 8;
			} else {

				index += 4;
				// TAG Serial
				long tagID = this.parseTagSerial(index, payload);
				userRecover.setTagSerial(String.valueOf(tagID));
				index += 4;
			}
			// PIN
			userRecover.setPin((int)this.readPin(index, payload));
			index += 2;
			// Timezone
			userRecover.setTimezoneCode((int)this.readTimezoneCode(index, payload));
			index += 1;
			// Access Mode
			userRecover.setAccessMode((int)this.readAccessMode(index, payload));
			index += 1;
			// Anti Passback
			userRecover.setAntiPassback(this.readAntiPassback(index, payload));
			index += 1;
			// Relays
			byte[] ports = new byte[8];
			for (int j = 0; j < 8; j++) {

				ports[j] = payload[index++];
			}
			userRecover.setRelays(ports);
			// Fingers
			byte[] fingerPrints = new byte[10];
			for(int k = 0; k < 10; k++){
				
				fingerPrints[k] = payload[index++];
			}
			userRecover.setFingerPrints(fingerPrints);

			// Keys are the record order 0 to userCount-1, not a value read from the payload.
			usersRecovers.put(i, userRecover);
		}
		pkg.setObject(usersRecovers);
	}

	private boolean readAntiPassback(int index, byte[] payload) {

		int antiPassback = (int) ByteUtil.byteToInt(payload[index]);
		// A byte of 0 yields true; any other value yields false.
		if (antiPassback == 0) {

			return true;
		}
		return false;
	}

	private long readTimezoneCode(int index, byte[] payload) {

		return ByteUtil.byteToInt(payload[index]);
	}
	
	private long readAccessMode(int index, byte[] payload) {

		return ByteUtil.byteToInt(payload[index]);
	}

	private long parseTagSerial(int index, byte[] payload) {

		byte[] b = new byte[4];
		// Four bytes starting at index are copied into b and handed to byteArrayToLong; the caller
		// advances its own index afterward.
		b[0] = (byte) (payload[index++] & 0xff);
		b[1] = (byte) (payload[index++] & 0xff);
		b[2] = (byte) (payload[index++] & 0xff);
		b[3] = (byte) (payload[index++] & 0xff);
		return this.byteArrayToLong(b);
	}

	private long readPin(int index, byte[] payload) {

		byte[] pin = new byte[2];
		pin[0] = payload[index++];
		pin[1] = payload[index++];

		return ByteUtil.byteToInt(pin, 2);
	}
}
