package com.brivonix.gigautil.vo;

import java.io.Serializable;

/**
 * One user slot as read back from a controller during synchronization.
 */
public class UserRecover implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The int fields read 0 until set, while pin and accessMode are Integer and can be null.
	 */
	private int userNumber;
	private int controllerModel;
	private String tagSerial;
	private Integer pin;
	private int timezoneCode;
	private Integer accessMode;
	private boolean antiPassback;
	/**
	 * Both arrays are stored as given, without copying. getFingerPrints returns the same array, so
	 * changes made through it reach this object.
	 */
	private byte[] relays;
	private byte[] fingerPrints;

	public int getUserNumber() {
		return userNumber;
	}

	public void setUserNumber(int userNumber) {
		this.userNumber = userNumber;
	}

	public void setControllerModel(int controllerModel) {
		this.controllerModel = controllerModel;
	}

	public String getTagSerial() {
		return tagSerial;
	}

	public void setTagSerial(String tagSerial) {
		this.tagSerial = tagSerial;
	}

	public Integer getPin() {
		return pin;
	}

	/**
	 * Narrowed with intValue, so a Long 123456 keeps 123456; null stays null.
	 */
	public void setPin(Number pin) {
		this.pin = pin == null ? null : pin.intValue();
	}

	public int getTimezoneCode() {
		return timezoneCode;
	}

	public void setTimezoneCode(int timezoneCode) {
		this.timezoneCode = timezoneCode;
	}

	public Integer getAccessMode() {
		return accessMode;
	}

	public void setAccessMode(Number accessMode) {
		this.accessMode = accessMode == null ? null : accessMode.intValue();
	}

	public boolean getAntiPassback() {
		return antiPassback;
	}

	public void setAntiPassback(boolean antiPassback) {
		this.antiPassback = antiPassback;
	}

	public void setRelays(byte[] relays) {
		this.relays = relays;
	}

	public byte[] getFingerPrints() {
		return fingerPrints;
	}

	public void setFingerPrints(byte[] fingerPrints) {
		this.fingerPrints = fingerPrints;
	}
}
