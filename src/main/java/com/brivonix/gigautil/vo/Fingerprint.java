package com.brivonix.gigautil.vo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A user's fingerprint template (table fingerprints); address is its slot on the controller and
 * panic marks the finger that raises a panic alarm.
 */
@Table(name = "fingerprints")
public class Fingerprint implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@SequenceGenerator(name = "fingerprints_seq")
	@Column(name = "fingerprint_id")
	private Integer fingerprintId;

	@Column(name = "user_id")
	private Integer userId;

	@Column(name = "address")
	private Integer address;

	@Column(name = "template")
	private byte[] template;

	@Column(name = "panic")
	private Boolean panic;

	/**
	 * Not a column. Nothing in this class sets it, so here it is only read through isRemove.
	 */
	@Transient
	private boolean remove;

	public Fingerprint() {
	}

	/**
	 * Numeric arguments go through the setters, so a null stays null and a Long or BigDecimal is
	 * narrowed to int.
	 */
	public Fingerprint(Number fingerprintId, Number address, byte[] template, Boolean panic, Number userId) {
		setFingerprintId(fingerprintId);
		setAddress(address);
		// The array is kept by reference, not copied, so later changes by the caller show up here.
		this.template = template;
		this.panic = panic;
		setUserId(userId);
	}

	public Integer getFingerprintId() {
		return fingerprintId;
	}

	public void setFingerprintId(Number fingerprintId) {
		this.fingerprintId = fingerprintId == null ? null : fingerprintId.intValue();
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Number userId) {
		this.userId = userId == null ? null : userId.intValue();
	}

	public Integer getAddress() {
		return address;
	}

	public void setAddress(Number address) {
		this.address = address == null ? null : address.intValue();
	}

	public byte[] getTemplate() {
		return template;
	}

	public void setTemplate(byte[] template) {
		this.template = template;
	}

	public Boolean getPanic() {
		return panic;
	}

	public void setPanic(Boolean panic) {
		this.panic = panic;
	}

	public boolean isRemove() {
		return remove;
	}
}
