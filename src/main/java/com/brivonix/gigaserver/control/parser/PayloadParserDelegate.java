/*
 * Chooses the PayloadParser for a controller reply from its numeric command code. getInstance
 * passes the code to delegate, which compares it against the integer value of each
 * ControllerConstants command in turn and returns a new parser for the first match. A code that
 * matches none of them gets a ForwardPayloadParser. No state is kept between calls.
 */
package com.brivonix.gigaserver.control.parser;

import com.brivonix.gigaserver.control.controllers.ControllerConstants;
import com.brivonix.gigautil.util.Log;

public class PayloadParserDelegate {

	/**
	 * Public entry point that only forwards to delegate, so each call returns a newly created
	 * parser and never a shared one.
	 */
	public static PayloadParser getInstance(int cmd) {
		return delegate(cmd);
	}

	/**
	 * The checks run top to bottom and stop at the first equal code, so if two constants resolved
	 * to the same integer the earlier branch would win. Each constant is resolved through
	 * getIntValue again on every comparison.
	 */
	private static PayloadParser delegate(int cmd) {
		if (cmd == ControllerConstants.getIntValue(ControllerConstants.RETRIEVE_OLDEST_LOG)) {
			return new RetrieveLogParser();
		} else if (cmd == ControllerConstants.getIntValue(ControllerConstants.REMOVE_OLDEST_LOG)) {
			Log.LOGGER.debug("Remove Log Parsing.");
			return new RemoveLogParser();
		} else if (cmd == ControllerConstants.getIntValue(ControllerConstants.REMOVE_ALL_LOGS)) {
			Log.LOGGER.debug("Remove All Logs Parsing.");
			return new RemoveAllLogsParser();
		} else if (cmd == ControllerConstants.getIntValue(ControllerConstants.RETRIEVE_DEVICE_TIME)) {
			Log.LOGGER.debug("Retrieve Device Time Parsing.");
			return new RetrieveDeviceTimeParser();
		} else if (cmd == ControllerConstants.getIntValue(ControllerConstants.CONFIGURE_DEVICE_TIME)) {
			Log.LOGGER.debug("Configure Device Time Parsing.");
			return new ConfigureDeviceTimeParser();
		} else if (cmd == ControllerConstants.getIntValue(ControllerConstants.RETRIEVE_HOLIDAY)) {
			Log.LOGGER.debug("Retrieve Holiday Parsing.");
			return new RetrieveHolidayParser();
		} else if (cmd == ControllerConstants.getIntValue(ControllerConstants.REMOVE_HOLIDAY)) {
			Log.LOGGER.debug("Remove Holiday Parsing.");
			return new RemoveHolidayParser();
		} else if (cmd == ControllerConstants.getIntValue(ControllerConstants.CONFIGURE_HOLIDAY)) {
			Log.LOGGER.debug("Configure Holiday Parsing.");
			return new ConfigureHolidayParser();
		} else if (cmd == ControllerConstants.getIntValue(ControllerConstants.RETRIEVE_TIME_ZONE)) {
			Log.LOGGER.debug("Retrieve Time Zone Parsing.");
			return new RetrieveTimezoneParser();
		} else if (cmd == ControllerConstants.getIntValue(ControllerConstants.CONFIGURE_TIME_ZONE)) {
			Log.LOGGER.debug("Configure Time Zone Parsing.");
			return new ConfigureTimeZoneParser();
		} else if (cmd == ControllerConstants.getIntValue(ControllerConstants.RETRIEVE_USER)) {
			// Unlike the other branches this one logs at info level, so user retrievals appear in
			// the log without debug output enabled.
			Log.LOGGER.info("Retrieve User Parsing.");
			return new RetrieveUserParser();
		} else if (cmd == ControllerConstants.getIntValue(ControllerConstants.CONFIGURE_CONTROLLER)) {
			Log.LOGGER.debug("Configure Controller Parsing.");
			return new ConfigureControllerParser();
		} else if (cmd == ControllerConstants.getIntValue(ControllerConstants.READ_CONTROLLER_CONF)) {
			Log.LOGGER.debug("Get Configurations Parsing.");
			return new RetrieveConfigurationParser();
		} else if (cmd == ControllerConstants.getIntValue(ControllerConstants.NACK)) {
			return new RetrieveNACKParser();
		} else if (cmd == ControllerConstants.getIntValue(ControllerConstants.ACK)) {
			return new RetrieveACKParser();
		} else {
			Log.LOGGER.debug("PayloadParserDelegate:Unknow command.");
			return new ForwardPayloadParser();
		}
	}

}
