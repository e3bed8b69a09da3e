package com.brivonix.gigautil.util;

import java.util.regex.Pattern;

/**
 * Checks dotted IPv4 addresses such as 192.168.0.10.
 */
public class IPAddressValidator {

	/**
	 * Leading zeros pass, e.g. "010" and "00". Each octet ranges over 0-255.
	 */
	private static final String OCTET = "(25[0-5]|2[0-4]\\d|[01]?\\d?\\d)";
	private static final Pattern PATTERN = Pattern.compile("^" + OCTET + "(\\." + OCTET + "){3}$");

	/**
	 * False for null.
	 */
	public boolean validate(String ip) {
		return ip != null && PATTERN.matcher(ip).matches();
	}
}
