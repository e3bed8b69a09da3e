package com.brivonix.gigautil.vo;

import java.io.Serializable;

/**
 * Command payload asking to open the doors of a controller on behalf of a user.
 */
public class SwitchDoor implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Either may be null; nothing in this class requires a controller or a user to be set.
	 */
	private Controller controller;
	private User user;

	public Controller getController() {
		return controller;
	}

	public void setController(Controller controller) {
		this.controller = controller;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
