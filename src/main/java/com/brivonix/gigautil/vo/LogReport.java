package com.brivonix.gigautil.vo;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * One row of the log report.
 */
public class LogReport implements Serializable {

	private static final long serialVersionUID = 1L;

	private String log;
	private Integer severity;
	private Timestamp date;
	private String controller;
	private String name;
	/**
	 * This class has setters only; the Number setters narrow to int and keep null.
	 */
	private Integer number;
	private String phone;
	/**
	 * The photo array is kept by reference, not copied.
	 */
	private byte[] photo;
	/**
	 * Doors as one text value, not the byte bitmap.
	 */
	private String doors;

	public void setLog(String log) {
		this.log = log;
	}

	public void setSeverity(Number severity) {
		this.severity = severity == null ? null : severity.intValue();
	}

	public void setDate(Timestamp date) {
		this.date = date;
	}

	public void setController(String controller) {
		this.controller = controller;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNumber(Number number) {
		this.number = number == null ? null : number.intValue();
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setPhoto(byte[] photo) {
		this.photo = photo;
	}

	public void setDoors(String doors) {
		this.doors = doors;
	}
}
