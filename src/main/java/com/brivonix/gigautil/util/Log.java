package com.brivonix.gigautil.util;

import org.apache.log4j.Logger;

/**
 * Holder of the one log4j logger the whole application writes to.
 */
public class Log {

	/**
	 * Every class writes through this single instance, so its level and appenders are set once,
	 * under the name gigaserver, in the log4j configuration.
	 */
	public static final Logger LOGGER = Logger.getLogger("gigaserver");
}
