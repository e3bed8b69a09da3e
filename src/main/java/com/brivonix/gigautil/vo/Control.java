package com.brivonix.gigautil.vo;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A user's remote control (table controls). Two controls are equal when they have the same serial.
 */
@Table(name = "controls")
public class Control implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@SequenceGenerator(name = "controls_seq")
	@Column(name = "control_id")
	private Integer controlId;

	@Column(name = "user_id")
	private Integer userId;

	@Column(name = "serial")
	private String serial;

	@Column(name = "user_number")
	private Integer userNumber;

	@Column(name = "access_mode")
	private Integer accessMode;

	@Column(name = "first")
	private Boolean first;

	@Transient
	private Integer oldUserNumber;

	@Transient
	private boolean remove;

	public Control() {
	}

	/**
	 * Numeric arguments go through the setters, so any Number is narrowed to Integer and null
	 * stays null.
	 */
	public Control(Number controlId, String serial, Number userId, Number userNumber, Number accessMode,
			Boolean first) {
		setControlId(controlId);
		this.serial = serial;
		setUserId(userId);
		setUserNumber(userNumber);
		setAccessMode(accessMode);
		this.first = first;
	}

	public Integer getControlId() {
		return controlId;
	}

	public void setControlId(Number controlId) {
		this.controlId = controlId == null ? null : controlId.intValue();
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Number userId) {
		this.userId = userId == null ? null : userId.intValue();
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public Integer getUserNumber() {
		return userNumber;
	}

	public void setUserNumber(Number userNumber) {
		this.userNumber = userNumber == null ? null : userNumber.intValue();
	}

	public Integer getAccessMode() {
		return accessMode;
	}

	public void setAccessMode(Number accessMode) {
		this.accessMode = accessMode == null ? null : accessMode.intValue();
	}

	public Boolean getFirst() {
		return first;
	}

	public void setFirst(Boolean first) {
		this.first = first;
	}

	public void setOldUserNumber(Number oldUserNumber) {
		this.oldUserNumber = oldUserNumber == null ? null : oldUserNumber.intValue();
	}

	public boolean isRemove() {
		return remove;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// A control without a serial equals only itself, yet it shares hash 0 with other
		// serial-less controls.
		if (!(obj instanceof Control) || serial == null) {
			return false;
		}
		// Only the serial counts: two rows with the same serial are equal whatever their ids or
		// users.
		return serial.equals(((Control) obj).serial);
	}

	@Override
	public int hashCode() {
		// Hash and equality both rest on serial. Changing the serial of a control already in a
		// hashed collection loses it there.
		return Objects.hashCode(serial);
	}
}
