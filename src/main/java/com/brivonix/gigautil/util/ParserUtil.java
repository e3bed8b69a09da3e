package com.brivonix.gigautil.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

/**
 * Date and image conversions for the alert e-mails and the backup file names.
 */
public class ParserUtil {

	/**
	 * dd/MM/yyyy.
	 */
	public static String getStrDate(Date date) {
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe. It
		// uses the default time zone.
		return new SimpleDateFormat("dd/MM/yyyy").format(date);
	}

	/**
	 * HH:mm:ss.
	 */
	public static String getStrTime(Date date) {
		// Hours run from 00 to 23, not on a 12-hour clock.
		return new SimpleDateFormat("HH:mm:ss").format(date);
	}

	/**
	 * A null date gives null.
	 */
	public static Timestamp getTimeStamp(Date date) {
		return date == null ? null : new Timestamp(date.getTime());
	}

	/**
	 * The image as PNG bytes, which keep its transparency; empty when it cannot be written.
	 */
	public static byte[] imageToByte(BufferedImage image) {
		// The bytes stay in memory, so the stream needs no close.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return out.toByteArray();
	}
}
