package com.brivonix.gigautil.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Texts and settings from the working directory: getString reads ipass.properties (settings and
 * labels), getMsg and getLogType read msg.properties (messages and log-type names). A key missing
 * from one file is looked up in the other, and a key missing from both comes back as given, so
 * text that is already resolved passes through unchanged. Both files are read once, as UTF-8, on
 * first use.
 */
public class BundleUtil {

	private static Properties ipass;
	private static Properties msg;

	public static String getString(String key) {
		return lookup(ipass(), msg(), key);
	}

	public static String getString(String key, Object[] args) {
		// MessageFormat treats single quotes as escapes, so a literal apostrophe in the text must
		// be written as ''.
		return MessageFormat.format(getString(key), args);
	}

	public static String getMsg(String key) {
		return lookup(msg(), ipass(), key);
	}

	public static String getMsg(String key, Object[] args) {
		return MessageFormat.format(getMsg(key), args);
	}

	/**
	 * Translates a log-type name or description stored in the types table.
	 */
	public static String getLogType(String key) {
		return getMsg(key);
	}

	private static String lookup(Properties first, Properties second, String key) {
		// Properties.getProperty throws on a null key, so null is returned here instead.
		if (key == null) {
			return null;
		}
		String value = first.getProperty(key);
		if (value == null) {
			// A key found in neither file comes back as itself.
			value = second.getProperty(key, key);
		}
		return value;
	}

	/**
	 * Both loaders are static synchronized and share the class lock, so each file is read at most
	 * once, even when the first calls come from several threads.
	 */
	private static synchronized Properties ipass() {
		if (ipass == null) {
			// A failed read caches empty Properties and is not retried while the program runs.
			ipass = load("ipass.properties");
		}
		return ipass;
	}

	private static synchronized Properties msg() {
		if (msg == null) {
			msg = load("msg.properties");
		}
		return msg;
	}

	/**
	 * A file that cannot be read gives no keys.
	 */
	private static Properties load(String file) {
		Properties properties = new Properties();
		// A Reader with an explicit charset, because Properties.load on a stream would read
		// ISO-8859-1.
		try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			properties.load(reader);
		} catch (IOException e) {
			// Only the message is logged. Callers just see keys come back unresolved.
			Log.LOGGER.error("Cannot read " + file + ": " + e.getMessage());
		}
		return properties;
	}
}
