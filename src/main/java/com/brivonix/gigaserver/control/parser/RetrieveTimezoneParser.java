/*
 * Turns a controller's reply to a timezone retrieval into a list of Timezone objects stored on the
 * Package. parsePayload checks the buffer size, then either records a NACK as an ERROR response
 * carrying the controller index, or hands the buffer to parseTimezone. parseTimezone walks fixed
 * 32-byte records starting at byte 11 of the raw command. It decodes each record's flag byte and
 * fourteen start/end values, stores the list on the package and logs it through printTimeZones.
 */
package com.brivonix.gigaserver.control.parser;

import com.brivonix.gigaserver.exception.CommandParseException;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Timezone;

import java.util.ArrayList;

public class RetrieveTimezoneParser extends PayloadParser {

	@Override
	public void parsePayload(byte[] cmd, int payloadSize, Package pkg) throws CommandParseException {

		// The size check runs before either branch reads any byte of cmd.
		this.checkDataSize(cmd, payloadSize);
		if (this.isNack(cmd)) {

			int index = 0;
			// A NACK carries the controller index as a 16-bit value with byte 3 high and byte 4
			// low, so bytes 0x01 0x02 give 258.
			index += ((cmd[3] & 0xff) << 8);
			index += (cmd[4] & 0xff);
			pkg.setIndexOfController(index);
			// No timezone list is set on this path; the package carries only the index and the
			// ERROR type.
			pkg.setType(TypeResponseEnum.ERROR);
		} else {
			this.parseTimezone(payloadSize, cmd, pkg);
		}
		Log.LOGGER.debug("Command Time Zone Parsed.");
	}

	/**
	 * Cada timezone ocupa 32 bytes a partir do byte 11: um byte com o flag de
	 * feriado (bit 7) e o ParentCode (demais bits), um byte ignorado, os pares
	 * inicial/final de domingo a sabado (2 bytes cada) e 2 bytes RFU. O valor
	 * 65535 indica horario nao definido.
	 */
	private void parseTimezone(int payloadSize, byte[] cmd, Package pkg) {

		ArrayList<Timezone> timezones = new ArrayList<>();
		int tzCount = 0;
		// Offsets are into the whole command array, not an extracted payload, so the first record
		// begins at byte 11.
		int index = 11;

		if (payloadSize >= 32) {

			// One record per full 32 bytes, with any remainder ignored: a payloadSize of 70 gives
			// 2 records, read at offsets 11 and 43. A payloadSize under 32 gives no records.
			tzCount = payloadSize / 32;
		}

		for (int i = 0; i < tzCount; i++) {

			Timezone tz = new Timezone();

			// Bit 7 is the holiday flag and the low seven bits are the parent code. For example,
			// 0x85 (133) gives holiday true and parent code 5. A code of 0 leaves the parent code
			// unset in both branches.
			if ((cmd[index] & 0xff) >= 128) {

				tz.setHoliday(true);
				Number number = (cmd[index] & 0xff) - 128;

				if (number.intValue() > 0) {
					tz.setParentCode(number);
				}
			} else {

				tz.setHoliday(false);
				Number number = (cmd[index] & 0xff);

				if (number.intValue() > 0) {
					tz.setParentCode(number);
				}
			}
			// Steps past the flag byte; the following increment skips the ignored byte, so the
			// Sunday start is read at record offset 2.
			index++;

			// One buffer is reused for all fourteen two-byte fields, each copied in just before
			// byteArrayToInt converts it. An unset start or end therefore reads back as null from
			// its getter.
			byte[] value = new byte[2];

			// Domingo
			index++;
			value[0] = (byte) (cmd[index++] & 0xff);
			value[1] = (byte) (cmd[index++] & 0xff);
			int sunday = this.byteArrayToInt(value);
			if (sunday != 65535) {

				tz.setSundayStart(sunday);
			} else {

				tz.setSundayStart(null);
			}
			value[0] = (byte) (cmd[index++] & 0xff);
			value[1] = (byte) (cmd[index++] & 0xff);
			int sundayEnd = this.byteArrayToInt(value);
			if (sundayEnd != 65535) {

				tz.setSundayEnd(sundayEnd);
			} else {

				tz.setSundayEnd(null);
			}

			// Segunda
			value[0] = (byte) (cmd[index++] & 0xff);
			value[1] = (byte) (cmd[index++] & 0xff);
			tz.setMondayStart(this.byteArrayToInt(value));
			int monday = this.byteArrayToInt(value);
			if (monday != 65535) {

				tz.setMondayStart(monday);
			} else {

				tz.setMondayStart(null);
			}
			value[0] = (byte) (cmd[index++] & 0xff);
			value[1] = (byte) (cmd[index++] & 0xff);
			int mondayEnd = this.byteArrayToInt(value);
			if (mondayEnd != 65535) {

				tz.setMondayEnd(mondayEnd);
			} else {

				tz.setMondayEnd(null);
			}
			// Terça
			value[0] = (byte) (cmd[index++] & 0xff);
			value[1] = (byte) (cmd[index++] & 0xff);
			int tuesday = this.byteArrayToInt(value);
			if (tuesday != 65535) {

				tz.setTuesdayStart(tuesday);
			} else {

				tz.setTuesdayStart(null);
			}
			value[0] = (byte) (cmd[index++] & 0xff);
			value[1] = (byte) (cmd[index++] & 0xff);
			int tuesdayEnd = this.byteArrayToInt(value);
			if (tuesdayEnd != 65535) {

				tz.setTuesdayEnd(tuesdayEnd);
			} else {

				tz.setTuesdayEnd(null);
			}
			// Quarta
			value[0] = (byte) (cmd[index++] & 0xff);
			value[1] = (byte) (cmd[index++] & 0xff);
			int wednesday = this.byteArrayToInt(value);
			if (wednesday != 65535) {

				tz.setWednesdayStart(wednesday);
			} else {

				tz.setWednesdayStart(null);
			}
			value[0] = (byte) (cmd[index++] & 0xff);
			value[1] = (byte) (cmd[index++] & 0xff);
			int wednesdayEnd = this.byteArrayToInt(value);
			if (wednesdayEnd != 65535) {

				tz.setWednesdayEnd(wednesdayEnd);
			} else {

				tz.setWednesdayEnd(null);
			}
			// Quinta
			value[0] = (byte) (cmd[index++] & 0xff);
			value[1] = (byte) (cmd[index++] & 0xff);
			int thursday = this.byteArrayToInt(value);
			if (thursday != 65535) {

				tz.setThursdayStart(thursday);
			} else {

				tz.setThursdayStart(null);
			}
			value[0] = (byte) (cmd[index++] & 0xff);
			value[1] = (byte) (cmd[index++] & 0xff);
			int thursdayEnd = this.byteArrayToInt(value);
			if (thursdayEnd != 65535) {

				tz.setThursdayEnd(thursdayEnd);
			} else {

				tz.setThursdayEnd(null);
			}
			// Sexta
			value[0] = (byte) (cmd[index++] & 0xff);
			value[1] = (byte) (cmd[index++] & 0xff);
			int friday = this.byteArrayToInt(value);
			if (friday != 65535) {

				tz.setFridayStart(friday);
			} else {

				tz.setFridayStart(null);
			}
			value[0] = (byte) (cmd[index++] & 0xff);
			value[1] = (byte) (cmd[index++] & 0xff);
			int fridayEnd = this.byteArrayToInt(value);
			if (fridayEnd != 65535) {

				tz.setFridayEnd(fridayEnd);
			} else {

				tz.setFridayEnd(null);
			}
			// Sabado
			value[0] = (byte) (cmd[index++] & 0xff);
			value[1] = (byte) (cmd[index++] & 0xff);
			int saturday = this.byteArrayToInt(value);
			if (saturday != 65535) {

				tz.setSaturdayStart(saturday);
			} else {

				tz.setSaturdayStart(null);
			}
			value[0] = (byte) (cmd[index++] & 0xff);
			value[1] = (byte) (cmd[index++] & 0xff);
			int saturdayEnd = this.byteArrayToInt(value);
			if (saturdayEnd != 65535) {

				tz.setSaturdayEnd(saturdayEnd);
			} else {

				tz.setSaturdayEnd(null);
			}
			// Skips the two RFU bytes so index lands on the next record: 2 leading bytes plus 28
			// time bytes plus 2 gives 32.
			index = index + 2;

			timezones.add(tz);
		}
		// The list is set even when empty, so a short payload yields an empty list rather than no
		// object.
		pkg.setObject(timezones);
		this.printTimeZones(timezones);
	}

	private boolean isFlag(Timezone tz) {

		if (tz.getSundayEnd() != null && tz.getSundayEnd().intValue() < 1441) {

			return false;
		}
		if (tz.getMondayEnd() != null && tz.getMondayEnd().intValue() < 1441) {

			return false;
		}
		if (tz.getTuesdayEnd() != null && tz.getTuesdayEnd().intValue() < 1441) {

			return false;
		}
		if (tz.getWednesdayEnd() != null && tz.getWednesdayEnd().intValue() < 1441) {

			return false;
		}
		if (tz.getThursdayEnd() != null && tz.getThursdayEnd().intValue() < 1441) {

			return false;
		}
		if (tz.getFridayEnd() != null && tz.getFridayEnd().intValue() < 1441) {

			return false;
		}
		if (tz.getSaturdayEnd() != null && tz.getSaturdayEnd().intValue() < 1441) {

			return false;
		}
		return true;
	}

	/**
	 * Debug output only; null start or end values are concatenated and print as the text null.
	 */
	private void printTimeZones(ArrayList<Timezone> timezones) {

		Log.LOGGER.debug("||-- Time Zone Received --||");
		for (Timezone timeZone : timezones) {

			Log.LOGGER.debug("-------------------------------------------------");
			Log.LOGGER.debug("-- Parent Code: " + timeZone.getParentCode());
			Log.LOGGER.debug("-- Holiday Enable: " + timeZone.getHoliday());
			Log.LOGGER.debug("-- Sunday: " + timeZone.getSundayStart() + " | " + timeZone.getSundayEnd());
			Log.LOGGER.debug("-- Monday: " + timeZone.getMondayStart() + " | " + timeZone.getMondayEnd());
			Log.LOGGER.debug("-- Tuesday: " + timeZone.getTuesdayStart() + " | " + timeZone.getTuesdayEnd());
			Log.LOGGER.debug("-- Wednesday: " + timeZone.getWednesdayStart() + " | " + timeZone.getWednesdayEnd());
			Log.LOGGER.debug("-- Thursday: " + timeZone.getThursdayStart() + " | " + timeZone.getThursdayEnd());
			Log.LOGGER.debug("-- Friday: " + timeZone.getFridayStart() + " | " + timeZone.getFridayEnd());
			Log.LOGGER.debug("-- Saturday: " + timeZone.getSaturdayStart() + " | " + timeZone.getSaturdayEnd());
			Log.LOGGER.debug("-------------------------------------------------");
		}
	}
}
