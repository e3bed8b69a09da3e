/*
 * Decodes a retrieve-device-time reply into a DeviceTime holding the device clock, firmware and
 * hardware numbers and a model byte, tagged with command 2. A NACK instead records the controller
 * index from bytes 3 and 4 and flags the package as ERROR. An empty payload still sets command 2
 * but with a null object.
 */
package com.brivonix.gigaserver.control.parser;

import com.brivonix.gigaserver.exception.CommandParseException;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.DeviceTime;

import java.sql.Timestamp;
import java.util.GregorianCalendar;

public class RetrieveDeviceTimeParser extends PayloadParser {

	@Override
	public void parsePayload(byte[] cmd, int payloadSize, Package pkg) throws CommandParseException {

		DeviceTime time = new DeviceTime();
		checkDataSize(cmd, payloadSize);
		if (isNack(cmd)) {
			int index = ((cmd[3] & 0xFF) << 8) + (cmd[4] & 0xFF);
			pkg.setIndexOfController(index);
			pkg.setCommand(2);
			pkg.setType(TypeResponseEnum.ERROR);
		} else {
			// Only a non-empty payload is decoded, and the helpers below together read bytes 11
			// through 22 of the frame.
			if (payloadSize > 0) {
				parseDeviceTime(cmd, time);
				parseFirmware(cmd, time);
				parseHardware(cmd, time);
				parseModel(cmd, time);

				pkg.setObject(time);
				pkg.setCommand(2);
			} else {
				pkg.setCommand(2);
				pkg.setObject(null);
			}
		}

		Log.LOGGER.info("Command Retrieve Device Time Parsed.");
	}

	/**
	 * Time fields sit at offsets 11 to 17 with offset 14 skipped. The year byte is added to 2000,
	 * and the month is decremented because GregorianCalendar counts months from 0, so a month byte
	 * of 1 becomes January.
	 */
	private void parseDeviceTime(byte[] cmd, DeviceTime time) {
		short second = cmd[11];
		short minute = cmd[12];
		short hour = cmd[13];
		short day = cmd[15];
		short month = cmd[16];
		short year = cmd[17];

		GregorianCalendar gc = new GregorianCalendar();
		gc.set(year + 2000, --month, day, hour, minute, second);
		Timestamp date = new Timestamp(gc.getTime().getTime());

		time.setDeviceTime(date);
	}

	/**
	 * Firmware comes from bytes 18-19 and hardware from bytes 20-21, each pair combined by the
	 * inherited byteArrayToInt.
	 */
	private void parseFirmware(byte[] cmd, DeviceTime time) {
		byte[] b = new byte[2];
		b[0] = cmd[18];
		b[1] = cmd[19];
		int firmware = byteArrayToInt(b);
		time.setFirmwareVersion(firmware);
	}

	private void parseHardware(byte[] cmd, DeviceTime time) {
		byte[] b = new byte[2];
		b[0] = cmd[20];
		b[1] = cmd[21];
		int hardware = byteArrayToInt(b);
		time.setHardwareVersion(hardware);
	}

	private void parseModel(byte[] cmd, DeviceTime time) {
		time.setModel((short) cmd[22]);
	}
}
