package com.brivonix.gigautil.vo;

import java.io.Serializable;

/**
 * Sensor states 1 to 4 reported in the status byte of a controller log.
 */
public class SensorStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Each flag is false until its setter is called, so an unset sensor looks the same as a
	 * reported false.
	 */
	private boolean sensor1;
	private boolean sensor2;
	private boolean sensor3;
	private boolean sensor4;

	public void setSensor1(boolean sensor1) {
		this.sensor1 = sensor1;
	}

	public void setSensor2(boolean sensor2) {
		this.sensor2 = sensor2;
	}

	public void setSensor3(boolean sensor3) {
		this.sensor3 = sensor3;
	}

	public void setSensor4(boolean sensor4) {
		this.sensor4 = sensor4;
	}
}
