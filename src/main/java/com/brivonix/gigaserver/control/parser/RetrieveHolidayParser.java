/*
 * Turns a retrieve-holiday reply into a list of Holiday entries stored on the package and logged
 * at debug level. A NACK instead records the controller index from bytes 3 and 4 and marks the
 * package as ERROR, without setting a command code.
 */
package com.brivonix.gigaserver.control.parser;

import com.brivonix.gigaserver.exception.CommandParseException;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Holiday;

import java.util.ArrayList;

public class RetrieveHolidayParser extends PayloadParser {

	@Override
	public void parsePayload(byte[] cmd, int payloadSize, Package pkg) throws CommandParseException {
		checkDataSize(cmd, payloadSize);
		if (isNack(cmd)) {
			int index = ((cmd[3] & 0xFF) << 8) + (cmd[4] & 0xFF);
			pkg.setIndexOfController(index);
			pkg.setType(TypeResponseEnum.ERROR);
		} else {
			parseHolidays(payloadSize, cmd, pkg);
		}
		Log.LOGGER.info("Command Retrieve Holiday Parsed.");
	}

	private void parseHolidays(int payloadSize, byte[] cmd, Package pkg) {
		ArrayList<Holiday> holidays = new ArrayList<>();
		// The payload from offset 11 is a run of month-then-day byte pairs: a payloadSize of 6
		// yields three holidays from bytes 11-12, 13-14 and 15-16, and a size of 0 yields an empty
		// list.
		for (int i = 0; i < payloadSize; i += 2) {
			short month = cmd[i + 11];
			short day = cmd[i + 12];

			Holiday holiday = new Holiday();
			holiday.setDay(day);
			holiday.setMonth(month);

			holidays.add(holiday);
		}

		pkg.setObject(holidays);
		printHolidayParsed(holidays);
	}

	private void printHolidayParsed(ArrayList<Holiday> holidays) {
		Log.LOGGER.debug("--|| Holiday Parsed ||--");
		for (Holiday h : holidays) {
			Log.LOGGER.debug("-- Holiday: Day " + h.getDay() + ", Month " + h.getMonth());
		}
	}
}
