package com.brivonix.gigautil.util;

/**
 * Conversions between numbers and the big-endian bytes of the controller protocol. Every read is
 * unsigned.
 */
public class ByteUtil {

	public static long byteToInt(byte b) {
		// The mask stops sign extension: (byte) 0xFF gives 255, not -1.
		return b & 0xFF;
	}

	/**
	 * The value of the first size bytes.
	 */
	public static long byteToInt(byte[] b, int size) {
		return byteArrayToLong(b, 0, size);
	}

	public static long byteArrayToLong(byte[] b) {
		return byteArrayToLong(b, 0, b.length);
	}

	/**
	 * The value of b[offset] to b[offset + length - 1].
	 */
	public static long byteArrayToLong(byte[] b, int offset, int length) {
		long value = 0;
		for (int i = offset; i < offset + length; i++) {
			// For example, {0x01, 0x02} gives 258. Beyond 8 bytes the earliest bytes are shifted
			// out.
			value = (value << 8) | (b[i] & 0xFF);
		}
		return value;
	}

	/**
	 * The low size bytes of value.
	 */
	public static byte[] intToByte(long value, int size) {
		byte[] b = new byte[size];
		for (int i = size - 1; i >= 0; i--) {
			// The cast keeps the low 8 bits. For example, 258 with size 2 gives {0x01, 0x02}, and
			// bytes above size are dropped.
			b[i] = (byte) value;
			value >>= 8;
		}
		return b;
	}

	/**
	 * The low size bits of value, most significant first: with size 8, index 0 is the 128 bit.
	 */
	public static boolean[] intToBoolArray(int value, int size) {
		boolean[] bits = new boolean[size];
		for (int i = 0; i < size; i++) {
			// For example, 5 with size 4 gives false, true, false, true.
			bits[i] = ((value >> (size - 1 - i)) & 1) == 1;
		}
		return bits;
	}
}
