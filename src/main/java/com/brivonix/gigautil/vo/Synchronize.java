package com.brivonix.gigautil.vo;

import java.io.Serializable;

/**
 * Command payload naming what to synchronize with the controllers.
 */
public class Synchronize implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Any of these may be null, and this class never assigns them; they hold only what is filled
	 * in from outside.
	 */
	private Controller controller;
	private Hierarchy hierarchy;
	private Operator operator;
	private User user;

	public Controller getController() {
		return controller;
	}

	public Hierarchy getHierarchy() {
		return hierarchy;
	}

	public Operator getOperator() {
		return operator;
	}

	public User getUser() {
		return user;
	}
}
