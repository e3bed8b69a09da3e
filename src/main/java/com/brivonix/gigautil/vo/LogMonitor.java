package com.brivonix.gigautil.vo;

import java.awt.Color;
import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * A log as shown to monitoring clients, with its controller, user, colour and severity; also the
 * filter of the event history. Two entries are equal when they carry the same log id.
 */
public class LogMonitor implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer expressionId;
	private Log log;
	private Controller controller;
	private User user;
	/**
	 * java.awt.Color is Serializable, so the entry still serializes with it.
	 */
	private Color color;
	private Integer severity;
	private Integer countRegisters;
	private List<User> sharedUsers;
	private List<Vehicle> sharedVehicles;

	public Integer getExpressionId() {
		return expressionId;
	}

	public void setExpressionId(Number expressionId) {
		this.expressionId = expressionId == null ? null : expressionId.intValue();
	}

	public Log getLog() {
		return log;
	}

	public void setLog(Log log) {
		this.log = log;
	}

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

	public void setColor(Color color) {
		this.color = color;
	}

	public void setSeverity(Number severity) {
		this.severity = severity == null ? null : severity.intValue();
	}

	public void setCountRegisters(Number countRegisters) {
		this.countRegisters = countRegisters == null ? null : countRegisters.intValue();
	}

	public void setSharedUsers(List<User> sharedUsers) {
		this.sharedUsers = sharedUsers;
	}

	public void setSharedVehicles(List<Vehicle> sharedVehicles) {
		this.sharedVehicles = sharedVehicles;
	}

	private Integer logId() {
		return log == null ? null : log.getLogId();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// An entry without a log, or whose log has no id, equals only itself.
		if (!(obj instanceof LogMonitor) || logId() == null) {
			return false;
		}
		return logId().equals(((LogMonitor) obj).logId());
	}

	@Override
	public int hashCode() {
		// Follows the log id as equals does. Swapping the log or its id while the entry is in a
		// hash set or map breaks lookup.
		return Objects.hashCode(logId());
	}
}
