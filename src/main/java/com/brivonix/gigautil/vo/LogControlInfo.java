package com.brivonix.gigautil.vo;

import java.io.Serializable;

/**
 * Decoded control-information byte of a controller log: pressed buttons, origin and reader used.
 */
public class LogControlInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * All flags start false. Log.getLogControlInfo fills them from bits 1 to 7 of the control
	 * byte, in reverse button order: bit 1 is button4, bit 4 is button1.
	 */
	private boolean button1;
	private boolean button2;
	private boolean button3;
	private boolean button4;
	private boolean controlOrigin;
	private boolean firstReader;
	private boolean secondReader;

	public boolean getButton1() {
		return button1;
	}

	public void setButton1(boolean button1) {
		this.button1 = button1;
	}

	public boolean getButton2() {
		return button2;
	}

	public void setButton2(boolean button2) {
		this.button2 = button2;
	}

	public boolean getButton3() {
		return button3;
	}

	public void setButton3(boolean button3) {
		this.button3 = button3;
	}

	public boolean getButton4() {
		return button4;
	}

	public void setButton4(boolean button4) {
		this.button4 = button4;
	}

	public boolean getControlOrigin() {
		return controlOrigin;
	}

	public void setControlOrigin(boolean controlOrigin) {
		this.controlOrigin = controlOrigin;
	}

	public boolean getFirstReader() {
		return firstReader;
	}

	public void setFirstReader(boolean firstReader) {
		this.firstReader = firstReader;
	}

	public boolean getSecondReader() {
		return secondReader;
	}

	public void setSecondReader(boolean secondReader) {
		this.secondReader = secondReader;
	}
}
