package com.brivonix.gigautil.vo;

import java.io.Serializable;

/**
 * One row of the controller report: a controller's name, model and address (ip, or dns when the
 * ip is blank) with one of its doors.
 */
public class ControllerReport implements Serializable {

	private static final long serialVersionUID = 1L;

	private String ctrlName;
	private Integer ctrlModel;
	/**
	 * A single string, either the ip or the dns.
	 */
	private String ctrlIPDNS;
	private String doorName;
	private Integer doorAddress;

	public void setCtrlName(String ctrlName) {
		this.ctrlName = ctrlName;
	}

	/**
	 * Narrowed with intValue; null stays null.
	 */
	public void setCtrlModel(Number ctrlModel) {
		this.ctrlModel = ctrlModel == null ? null : ctrlModel.intValue();
	}

	public void setCtrlIPDNS(String ctrlIPDNS) {
		this.ctrlIPDNS = ctrlIPDNS;
	}

	public void setDoorName(String doorName) {
		this.doorName = doorName;
	}

	public void setDoorAddress(Number doorAddress) {
		this.doorAddress = doorAddress == null ? null : doorAddress.intValue();
	}
}
