package com.brivonix.gigautil.vo;

import java.io.Serializable;

/**
 * Notice pushed to clients when a reader controller reads a tag.
 */
public class NotifyVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer controllerID;
	private Integer model;
	/**
	 * Stored as Long through longValue, so serials beyond int range stay whole; the other ids
	 * narrow to int.
	 */
	private Long tagSerial;

	public void setControllerID(Number controllerID) {
		this.controllerID = controllerID == null ? null : controllerID.intValue();
	}

	public void setModel(Number model) {
		this.model = model == null ? null : model.intValue();
	}

	public void setTagSerial(Number tagSerial) {
		this.tagSerial = tagSerial == null ? null : tagSerial.longValue();
	}
}
