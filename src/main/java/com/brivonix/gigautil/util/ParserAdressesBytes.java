package com.brivonix.gigautil.util;

import java.util.List;

/**
 * Builds the 8-byte access_door bitmap (doors 1 to 64) stored for hierarchies and users.
 */
public class ParserAdressesBytes {

	/**
	 * Door a sets bit (a-1) % 8, counted from the least significant bit, of byte (a-1) / 8. When a
	 * user is sent to a controller, UserBI mirrors each byte, which gives the most significant bit
	 * first order of the wire (door 1 = 0x80 of byte 0), as in the switch-door payload.
	 */
	public static byte[] parserToBytes(List<Integer> doorAddresses) {
		// Unlisted doors stay 0. A duplicate address sets the same bit again.
		byte[] bitmap = new byte[8];
		for (Integer address : doorAddresses) {
			int bit = address.intValue() - 1;
			// Example: door 10 gives bit 9, so byte 1 gets 1 << 1 = 0x02. Addresses are expected
			// in 1 to 64.
			bitmap[bit / 8] |= 1 << (bit % 8);
		}
		return bitmap;
	}
}
