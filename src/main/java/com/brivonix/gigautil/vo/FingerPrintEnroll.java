package com.brivonix.gigautil.vo;

import java.io.Serializable;

/**
 * One step of a fingerprint enrollment on a biometric controller. cmd holds a
 * FingerPrintEnrollEnum value; the final step carries the template.
 */
public class FingerPrintEnroll implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds a FingerPrintEnrollEnum value narrowed to Integer.
	 */
	private Integer cmd;

	private Integer controllerID;

	private Integer userNumber;

	private Integer indiceFP;

	/**
	 * Filled only on the final step; earlier steps leave it null.
	 */
	private byte[] template;

	/**
	 * An int, so it is 0 until set.
	 */
	private int timeout;

	public Integer getCmd() {
		return cmd;
	}

	public void setCmd(Number cmd) {
		this.cmd = cmd == null ? null : cmd.intValue();
	}

	public Integer getControllerID() {
		return controllerID;
	}

	public Integer getUserNumber() {
		return userNumber;
	}

	public Integer getIndiceFP() {
		return indiceFP;
	}

	public void setTemplate(byte[] template) {
		this.template = template;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
