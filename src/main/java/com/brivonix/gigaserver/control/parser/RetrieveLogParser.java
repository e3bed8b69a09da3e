/*
 * Decodes one access log record from a retrieve-oldest-log reply into a Log value object. The
 * payload size picks the layout. Above 32 bytes, a sensor-status byte at offset 11 comes before
 * the record, so each field sits one byte later than in the 32-byte layout. A 1-byte payload
 * carries only sensor status, and any other size means no record. Each layout has its own field
 * readers, and every non-NACK path tags the package with command 6 and the Log.
 */
package com.brivonix.gigaserver.control.parser;

import com.brivonix.gigaserver.exception.CommandParseException;
import com.brivonix.gigautil.enumerator.ControllerModelEnum;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.ByteUtil;
import com.brivonix.gigautil.vo.Log;
import com.brivonix.gigautil.vo.LogControlInfo;
import com.brivonix.gigautil.vo.SensorStatus;

import java.sql.Timestamp;
import java.util.GregorianCalendar;

public class RetrieveLogParser extends PayloadParser {

	@Override
	public void parsePayload(byte[] cmd, int payloadSize, Package pkg) throws CommandParseException {

		Log log = new Log();
		// Read before the size check and the NACK test because it becomes the controller id on the
		// paths that carry no full record.
		int numCT = (int) ByteUtil.byteArrayToLong(cmd, 7, 2);
		checkDataSize(cmd, payloadSize);
		if (isNack(cmd)) {
			int index = ((cmd[3] & 0xFF) << 8) + (cmd[4] & 0xFF);
			pkg.setIndexOfController(index);
			pkg.setType(TypeResponseEnum.ERROR);
		} else {
			// Newer layout: each reader uses fixed offsets one byte after its old-layout twin, for
			// example the log type at 12-13 instead of 11-12.
			if (payloadSize > 32) {// Novas versoes
				parseSensorStatus(cmd, log);
				parseLogType(cmd, log);
				parseControllerId(cmd, log);
				parseUserId(cmd, log);
				parseVLow(cmd, log);
				parseTagSerial(cmd, log);
				parseDateFields(cmd, log);
				parseControlInformation(cmd, log);
				parsePorts(cmd, log);
				parseModel(cmd, log);

				pkg.setCommand(6);
				pkg.setObject(log);
			} else if (payloadSize == 32) {// Versoes antigas
				parseLogTypeOldVersion(cmd, log);
				parseControllerIdOldVersion(cmd, log);
				parseUserIdOldVersion(cmd, log);
				parseVLowOldVersion(cmd, log);
				parseTagSerialOldVersion(cmd, log);
				parseDateFieldsOldVersion(cmd, log);
				parseControlInformationOldVersion(cmd, log);
				parsePortsOldVersion(cmd, log);
				parseModelOldVersion(cmd, log);

				pkg.setCommand(6);
				pkg.setObject(log);
			} else if (payloadSize == 1) {
				parseSensorStatus(cmd, log);
				log.setControllerId(numCT);
				pkg.setCommand(6);
				pkg.setObject(log);
			} else {// Sem logs
				log.setControllerId(numCT);
				pkg.setCommand(6);
				pkg.setObject(log);
			}
		}

		// The NACK, one-byte and no-record paths never call setTypeId, so unless Log starts with a
		// non-null type id they take this debug branch; only decoded records reach the info line.
		if (log.getTypeId() == null) {
			com.brivonix.gigautil.util.Log.LOGGER.debug(numCT + " : no log (empty)");
		} else {
			com.brivonix.gigautil.util.Log.LOGGER.info(numCT + " : Command Retrieve Log Parsed | Type: " + log.getTypeId());
		}
	}

	/**
	 * Log type is the two bytes at 12-13, combined by the inherited byteArrayToInt; the old-layout
	 * reader below takes 11-12.
	 */
	private void parseLogType(byte[] cmd, Log log) {
		byte[] b = new byte[2];
		b[0] = (byte) (cmd[12] & 0xFF);
		b[1] = (byte) (cmd[13] & 0xFF);
		long logType = byteArrayToInt(b);
		log.setTypeId(logType);
	}

	private void parseLogTypeOldVersion(byte[] cmd, Log log) {
		byte[] b = new byte[2];
		b[0] = (byte) (cmd[11] & 0xFF);
		b[1] = (byte) (cmd[12] & 0xFF);
		long logType = byteArrayToInt(b);
		log.setTypeId(logType);
	}

	/**
	 * Controller id comes from bytes 14-15 here and 13-14 in the old layout; numCT is used only on
	 * the paths that skip these readers.
	 */
	private void parseControllerId(byte[] cmd, Log log) {
		byte[] b = new byte[2];
		b[0] = (byte) (cmd[14] & 0xFF);
		b[1] = (byte) (cmd[15] & 0xFF);
		int controllerId = byteArrayToInt(b);
		log.setControllerId(controllerId);
	}

	private void parseControllerIdOldVersion(byte[] cmd, Log log) {
		byte[] b = new byte[2];
		b[0] = (byte) (cmd[13] & 0xFF);
		b[1] = (byte) (cmd[14] & 0xFF);
		int controllerId = byteArrayToInt(b);
		log.setControllerId(controllerId);
	}

	/**
	 * User id comes from bytes 16-17 here and 15-16 in the old layout; no reader touches bytes
	 * 18-20 here or 17-19 in the old layout.
	 */
	private void parseUserId(byte[] cmd, Log log) {

		byte[] b = new byte[2];
		b[0] = (byte) (cmd[16] & 0xFF);
		b[1] = (byte) (cmd[17] & 0xFF);

		int userId = byteArrayToInt(b);
		log.setUserId(userId);

	}

	private void parseUserIdOldVersion(byte[] cmd, Log log) {

		byte[] b = new byte[2];
		b[0] = (byte) (cmd[15] & 0xFF);
		b[1] = (byte) (cmd[16] & 0xFF);

		int userId = byteArrayToInt(b);
		log.setUserId(userId);

	}

	/**
	 * The flag is true only when the byte, taken as a signed value, is above zero; it is read from
	 * byte 21 here and byte 20 in the old layout.
	 */
	private void parseVLow(byte[] cmd, Log log) {
		short vl = (byte) (cmd[21] & 0xFF);
		boolean vLow = vl > 0;
		log.setVLow(vLow);
	}

	private void parseVLowOldVersion(byte[] cmd, Log log) {
		short vl = (byte) (cmd[20] & 0xFF);
		boolean vLow = vl > 0;
		log.setVLow(vLow);
	}

	/**
	 * Four bytes at 22-25 (21-24 in the old layout) are combined by the inherited byteArrayToLong
	 * into the tag serial.
	 */
	private void parseTagSerial(byte[] cmd, Log log) {
		byte[] b = new byte[4];
		b[0] = (byte) (cmd[22] & 0xFF);
		b[1] = (byte) (cmd[23] & 0xFF);
		b[2] = (byte) (cmd[24] & 0xFF);
		b[3] = (byte) (cmd[25] & 0xFF);
		long controlSerial = byteArrayToLong(b);
		log.setTagSerial(controlSerial);
	}

	private void parseTagSerialOldVersion(byte[] cmd, Log log) {
		byte[] b = new byte[4];
		b[0] = (byte) (cmd[21] & 0xFF);
		b[1] = (byte) (cmd[22] & 0xFF);
		b[2] = (byte) (cmd[23] & 0xFF);
		b[3] = (byte) (cmd[24] & 0xFF);
		long controlSerial = byteArrayToLong(b);
		log.setTagSerial(controlSerial);
	}

	/**
	 * Second, minute and hour come from bytes 26-28 and day, month and year from 30-32, with 29
	 * skipped; the old layout uses 25-27 and 29-31, skipping 28. The year byte is added to 2000,
	 * and the month is decremented because GregorianCalendar months start at 0.
	 */
	private void parseDateFields(byte[] cmd, Log log) {
		short second = (byte) (cmd[26] & 0xFF);
		short minute = (byte) (cmd[27] & 0xFF);
		short hour = (byte) (cmd[28] & 0xFF);
		short day = (byte) (cmd[30] & 0xFF);
		short month = (byte) (cmd[31] & 0xFF);
		short year = (byte) (cmd[32] & 0xFF);

		GregorianCalendar gc = new GregorianCalendar();
		gc.set(year + 2000, --month, day, hour, minute, second);
		Timestamp date = new Timestamp(gc.getTime().getTime());

		log.setLogDate(date);
	}

	private void parseDateFieldsOldVersion(byte[] cmd, Log log) {
		short second = (byte) (cmd[25] & 0xFF);
		short minute = (byte) (cmd[26] & 0xFF);
		short hour = (byte) (cmd[27] & 0xFF);
		short day = (byte) (cmd[29] & 0xFF);
		short month = (byte) (cmd[30] & 0xFF);
		short year = (byte) (cmd[31] & 0xFF);

		GregorianCalendar gc = new GregorianCalendar();
		gc.set(year + 2000, --month, day, hour, minute, second);
		Timestamp date = new Timestamp(gc.getTime().getTime());

		log.setLogDate(date);
	}

	/**
	 * The byte at 33 (32 in the old layout) is stored raw, then bits 1 through 7 map in turn to
	 * button4, button3, button2, button1, secondReader, firstReader and controlOrigin; bit 0 sets
	 * no flag. For 0x82 the first shift exposes bit 1, so button4 is true, and the seventh exposes
	 * bit 7, so controlOrigin is true. Sign extension from shifting a signed byte leaves each bit
	 * read this way unchanged.
	 */
	private void parseControlInformation(byte[] cmd, Log log) {
		LogControlInfo controlInfo = new LogControlInfo();
		int result = 0;
		byte control = (byte) (cmd[33] & 0xFF);

		// Armazena o byte no log.
		byte[] info = new byte[1];
		info[0] = control;
		log.setControlInfo(info);

		control = (byte) (control >> 1);
		result = control & 1;
		controlInfo.setButton4(result > 0);
		control = (byte) (control >> 1);
		result = control & 1;
		controlInfo.setButton3(result > 0);
		control = (byte) (control >> 1);
		result = control & 1;
		controlInfo.setButton2(result > 0);
		control = (byte) (control >> 1);
		result = control & 1;
		controlInfo.setButton1(result > 0);
		control = (byte) (control >> 1);
		result = control & 1;
		controlInfo.setSecondReader(result > 0);
		control = (byte) (control >> 1);
		result = control & 1;
		controlInfo.setFirstReader(result > 0);
		control = (byte) (control >> 1);
		result = control & 1;
		controlInfo.setControlOrigin(result > 0);

		log.setLogControlInfo(controlInfo);
	}

	/**
	 * Same bit mapping as parseControlInformation, applied to the byte at offset 32.
	 */
	private void parseControlInformationOldVersion(byte[] cmd, Log log) {
		LogControlInfo controlInfo = new LogControlInfo();
		int result = 0;
		byte control = (byte) (cmd[32] & 0xFF);

		// Armazena o byte no log.
		byte[] info = new byte[1];
		info[0] = control;
		log.setControlInfo(info);

		control = (byte) (control >> 1);
		result = control & 1;
		controlInfo.setButton4(result > 0);
		control = (byte) (control >> 1);
		result = control & 1;
		controlInfo.setButton3(result > 0);
		control = (byte) (control >> 1);
		result = control & 1;
		controlInfo.setButton2(result > 0);
		control = (byte) (control >> 1);
		result = control & 1;
		controlInfo.setButton1(result > 0);
		control = (byte) (control >> 1);
		result = control & 1;
		controlInfo.setSecondReader(result > 0);
		control = (byte) (control >> 1);
		result = control & 1;
		controlInfo.setFirstReader(result > 0);
		control = (byte) (control >> 1);
		result = control & 1;
		controlInfo.setControlOrigin(result > 0);

		log.setLogControlInfo(controlInfo);
	}

	/**
	 * Eight door bytes are copied in order from offsets 34-41, or 33-40 in the old layout.
	 */
	private void parsePorts(byte[] cmd, Log log) {

		byte[] ports = new byte[8];

		ports[0] = (byte) (cmd[34] & 0xFF);
		ports[1] = (byte) (cmd[35] & 0xFF);
		ports[2] = (byte) (cmd[36] & 0xFF);
		ports[3] = (byte) (cmd[37] & 0xFF);
		ports[4] = (byte) (cmd[38] & 0xFF);
		ports[5] = (byte) (cmd[39] & 0xFF);
		ports[6] = (byte) (cmd[40] & 0xFF);
		ports[7] = (byte) (cmd[41] & 0xFF);

		log.setDoors(ports);
	}

	private void parsePortsOldVersion(byte[] cmd, Log log) {

		byte[] ports = new byte[8];

		ports[0] = (byte) (cmd[33] & 0xFF);
		ports[1] = (byte) (cmd[34] & 0xFF);
		ports[2] = (byte) (cmd[35] & 0xFF);
		ports[3] = (byte) (cmd[36] & 0xFF);
		ports[4] = (byte) (cmd[37] & 0xFF);
		ports[5] = (byte) (cmd[38] & 0xFF);
		ports[6] = (byte) (cmd[39] & 0xFF);
		ports[7] = (byte) (cmd[40] & 0xFF);

		log.setDoors(ports);
	}

	/**
	 * The model byte at 42 (41 in the old layout) is mapped through ControllerModelEnum.fromValue
	 * and stored as that enum's numeric value narrowed to a short.
	 */
	private void parseModel(byte[] cmd, Log log) {
		ControllerModelEnum model = ControllerModelEnum.fromValue(cmd[42]);
		log.setModel(model.getValue().shortValue());
	}

	private void parseModelOldVersion(byte[] cmd, Log log) {
		ControllerModelEnum model = ControllerModelEnum.fromValue(cmd[41]);
		log.setModel(model.getValue().shortValue());
	}

	/**
	 * Bits 0 to 3 of the byte at offset 11 become sensor1 to sensor4, so 0x05 sets sensor1 and
	 * sensor3; the higher bits are ignored.
	 */
	private void parseSensorStatus(byte[] cmd, Log log) {
		SensorStatus sensorStatus = new SensorStatus();
		int result = 0;
		byte status = (byte) (cmd[11] & 0xFF);

		result = status & 1;
		sensorStatus.setSensor1(result > 0);
		status = (byte) (status >> 1);
		result = status & 1;
		sensorStatus.setSensor2(result > 0);
		status = (byte) (status >> 1);
		result = status & 1;
		sensorStatus.setSensor3(result > 0);
		status = (byte) (status >> 1);
		result = status & 1;
		sensorStatus.setSensor4(result > 0);

		log.setSensorStatus(sensorStatus);
	}

}
