package com.brivonix.gigautil.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Password coding: stored passwords (operators, db.properties, SMTP, DynDNS) are the Base64 form
 * of the UTF-8 text, and user PINs are XOR-coded numbers.
 */
public class CriptoPwdUtil {

	private static final int XOR_KEY = 0x5A3C;
	private static final int NO_PASSWORD = 65535;

	/**
	 * Null gives null.
	 */
	public String encrypt(String plain) {
		return plain == null ? null : Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Null gives null.
	 */
	public String decrypt(String cipher) {
		// Surrounding whitespace is ignored. Text that is not valid Base64 throws
		// IllegalArgumentException.
		return cipher == null ? null : new String(Base64.getDecoder().decode(cipher.trim()), StandardCharsets.UTF_8);
	}

	public boolean verifyPwd(String plain, String stored) {
		// Compares coded forms. A null plain text gives false.
		return plain != null && encrypt(plain).equals(stored);
	}

	/**
	 * Codes a PIN with a 16-bit XOR key; applying it twice gives the PIN back. 65535, the "no
	 * password" value users.password holds and the controller reads back, stays 65535 (and so
	 * does 65535 ^ key, to keep the coding its own inverse). Null gives null.
	 */
	public static Integer XORNumber(Integer number) {
		if (number == null) {
			return null;
		}
		int n = number.intValue();
		// 65535 ^ 0x5A3C is 42435. Both values map to themselves, because otherwise 42435 would
		// decode to 65535. Example of ordinary coding: 1234 gives 24302, and 24302 gives 1234.
		if (n == NO_PASSWORD || n == (NO_PASSWORD ^ XOR_KEY)) {
			return n;
		}
		return n ^ XOR_KEY;
	}
}
