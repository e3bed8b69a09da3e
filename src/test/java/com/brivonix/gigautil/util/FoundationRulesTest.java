package com.brivonix.gigautil.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.thoughtworks.xstream.core.util.Base64Encoder;

import org.junit.jupiter.api.Test;

/** The password cipher, the protocol's byte reads and the message bundles the jobs rest on. */
class FoundationRulesTest {

	@Test
	void storedPasswordsRoundTripAndAutoLoginDecodesThem() {
		CriptoPwdUtil cripto = new CriptoPwdUtil();
		String stored = cripto.encrypt("s3nh@ção");
		assertEquals("s3nh@ção", cripto.decrypt(stored));
		assertTrue(cripto.verifyPwd("s3nh@ção", stored));
		assertFalse(cripto.verifyPwd("other", stored));
		// LoginDialog.autoLogin decodes the stored admin password with XStream's Base64Encoder.
		assertTrue(cripto.verifyPwd(new String(new Base64Encoder().decode("YWRtaW4=")), "YWRtaW4="));
	}

	@Test
	void pinCodingIsItsOwnInverseOnSixteenBits() {
		// Every 16-bit value stays in 16 bits, and coding twice gives the value back.
		for (int pin = 0; pin <= 0xFFFF; pin++) {
			int coded = CriptoPwdUtil.XORNumber(pin);
			assertTrue(coded >= 0 && coded <= 0xFFFF);
			assertEquals(pin, CriptoPwdUtil.XORNumber(coded).intValue());
		}
		// 65535 codes to itself.
		assertEquals(65535, CriptoPwdUtil.XORNumber(65535).intValue());
	}

	@Test
	void bytesReadAsUnsignedBigEndian() {
		byte[] frame = { (byte) 0x02, (byte) 0xFF, (byte) 0x80, 0x00, 0x01 };
		assertEquals(255, ByteUtil.byteToInt((byte) 0xFF));
		// The first two bytes, 0x02 and 0xFF, read as 0x02FF.
		assertEquals(0x02FF, ByteUtil.byteToInt(frame, 2));
		// Two bytes from index 1: 0xFF and 0x80 give 0xFF80.
		assertEquals(0xFF80, ByteUtil.byteArrayToLong(frame, 1, 2));
		assertEquals(0x02FF800001L, ByteUtil.byteArrayToLong(frame));
		// 0xFFFE in three bytes is zero-padded in front.
		assertArrayEquals(new byte[] { 0x00, (byte) 0xFF, (byte) 0xFE }, ByteUtil.intToByte(0xFFFE, 3));
		assertArrayEquals(new boolean[] { true, false, false, false, false, false, false, true },
				ByteUtil.intToBoolArray(0x81, 8));
	}

	@Test
	void bundlesFormatArgumentsAndGiveBackUnknownKeys() {
		String msg = BundleUtil.getMsg("ipass.operator.session.reload", new Object[] { 5050 });
		assertTrue(msg.contains("5050"), msg);
		// An unknown key comes back as the key itself.
		assertEquals("no.such.key", BundleUtil.getMsg("no.such.key"));
		// a key that one file lacks is read from the other
		assertEquals("Invalid user or password.", BundleUtil.getString("ipass.msg.operatorError"));
		assertEquals("3.4", BundleUtil.getMsg("ipass.version"));
	}
}
