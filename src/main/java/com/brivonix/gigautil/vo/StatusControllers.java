package com.brivonix.gigautil.vo;

import java.io.Serializable;

/**
 * Connection status of one controller, pushed to monitoring clients.
 */
public class StatusControllers implements Serializable {

	private static final long serialVersionUID = 1L;

	private Controller controller;
	private Integer status;

	public void setController(Controller controller) {
		this.controller = controller;
	}

	/**
	 * Narrowed with intValue, so a Short 1 becomes Integer 1; null is kept as null.
	 */
	public void setStatus(Number status) {
		this.status = status == null ? null : status.intValue();
	}
}
