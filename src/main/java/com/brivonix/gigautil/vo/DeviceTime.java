package com.brivonix.gigautil.vo;

import java.io.Serializable;
import java.util.Date;

/**
 * What a controller reports about itself: its clock, firmware and hardware versions and model
 * (1 vehicle, 2 biometric, ...).
 */
public class DeviceTime implements Serializable {

	private static final long serialVersionUID = 1L;

	private Date deviceTime;

	/**
	 * The int fields start at 0 until set, which cannot be told apart from a reported 0.
	 */
	private int firmwareVersion;

	private int hardwareVersion;

	private int model;

	/**
	 * Returns the stored Date itself; changes made through it change this object.
	 */
	public Date getDeviceTime() {
		return deviceTime;
	}

	public void setDeviceTime(Date deviceTime) {
		this.deviceTime = deviceTime;
	}

	public int getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(int firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public int getHardwareVersion() {
		return hardwareVersion;
	}

	public void setHardwareVersion(int hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}

	public int getModel() {
		return model;
	}

	public void setModel(int model) {
		this.model = model;
	}
}
