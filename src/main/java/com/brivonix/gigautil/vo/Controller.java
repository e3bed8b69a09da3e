package com.brivonix.gigautil.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A door controller (table controllers). Controllers are equal when they have the same id and sort
 * by id. As a list filter, groupedDoor asks for the controllers with their doors.
 */
@Table(name = "controllers")
public class Controller implements Serializable, Comparable<Controller> {

	private static final long serialVersionUID = 1L;

	@Id
	@SequenceGenerator(name = "controllers_seq")
	@Column(name = "controller_id")
	private Integer controllerId;

	@Column(name = "name")
	private String name;

	@Column(name = "ip")
	private String ip;

	@Column(name = "version_firmware")
	private String versionFirmware;

	@Column(name = "version_hardware")
	private String versionHardware;

	@Column(name = "description")
	private String description;

	/**
	 * Compared with ControllerModelEnum values to choose the form of the Sigma id and the in/out
	 * rule.
	 */
	@Column(name = "model")
	private Integer model;

	@Column(name = "dns")
	private String dns;

	@Column(name = "mode")
	private Integer mode;

	/**
	 * 0 means in; any other value means out when LogTypeUtil reads it.
	 */
	@Column(name = "controller_type")
	private Integer controllerType;

	@Column(name = "ip_port")
	private Integer ipPort;

	@Column(name = "use_passback")
	private Boolean usePassBack;

	/**
	 * Prefix of every Sigma id of this controller.
	 */
	@Column(name = "number_controller")
	private Integer numberController;

	/**
	 * True marks the controller's own reader as the first. Null is read as false, the second
	 * reader.
	 */
	@Column(name = "reader")
	private Boolean reader;

	/**
	 * Declared as ArrayList, so setDoors needs an ArrayList, not any List.
	 */
	@Transient
	private ArrayList<Doors> doors;

	@Transient
	private Doors controllerDoor;

	@Transient
	private Operator operator;

	@Transient
	private Timezone timeZone;

	@Transient
	private List<Timezone> timeZones;

	@Transient
	private boolean groupedDoor;

	public Controller() {
	}

	/**
	 * Builds a filter: only groupedDoor is set, and every other field stays null.
	 */
	public Controller(boolean groupedDoor) {
		this.groupedDoor = groupedDoor;
	}

	public Integer getControllerId() {
		return controllerId;
	}

	/**
	 * Narrowed with intValue; null stays null.
	 */
	public void setControllerId(Number controllerId) {
		this.controllerId = controllerId == null ? null : controllerId.intValue();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getVersionFirmware() {
		return versionFirmware;
	}

	public void setVersionFirmware(String versionFirmware) {
		this.versionFirmware = versionFirmware;
	}

	public String getVersionHardware() {
		return versionHardware;
	}

	public void setVersionHardware(String versionHardware) {
		this.versionHardware = versionHardware;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getModel() {
		return model;
	}

	public void setModel(Number model) {
		this.model = model == null ? null : model.intValue();
	}

	public String getDns() {
		return dns;
	}

	public void setDns(String dns) {
		this.dns = dns;
	}

	public Integer getMode() {
		return mode;
	}

	public void setMode(Number mode) {
		this.mode = mode == null ? null : mode.intValue();
	}

	public Integer getControllerType() {
		return controllerType;
	}

	public void setControllerType(Number controllerType) {
		this.controllerType = controllerType == null ? null : controllerType.intValue();
	}

	public Integer getIpPort() {
		return ipPort;
	}

	public void setIpPort(Number ipPort) {
		this.ipPort = ipPort == null ? null : ipPort.intValue();
	}

	public Boolean getUsePassBack() {
		return usePassBack;
	}

	public void setUsePassBack(Boolean usePassBack) {
		this.usePassBack = usePassBack;
	}

	public Integer getNumberController() {
		return numberController;
	}

	public void setNumberController(Number numberController) {
		this.numberController = numberController == null ? null : numberController.intValue();
	}

	public Boolean getReader() {
		return reader;
	}

	public void setReader(Boolean reader) {
		this.reader = reader;
	}

	public ArrayList<Doors> getDoors() {
		return doors;
	}

	public void setDoors(ArrayList<Doors> doors) {
		this.doors = doors;
	}

	public Doors getControllerDoor() {
		return controllerDoor;
	}

	public void setControllerDoor(Doors controllerDoor) {
		this.controllerDoor = controllerDoor;
	}

	public Operator getOperator() {
		return operator;
	}

	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	public void setTimeZone(Timezone timeZone) {
		this.timeZone = timeZone;
	}

	public void setTimeZones(List<Timezone> timeZones) {
		this.timeZones = timeZones;
	}

	public boolean isGroupedDoor() {
		return groupedDoor;
	}

	@Override
	public int compareTo(Controller other) {
		// Null ids sort first; other ids compare numerically. other must not be null.
		return Objects.compare(controllerId, other.controllerId, Comparator.nullsFirst(Comparator.naturalOrder()));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// A controller with a null id equals only itself, yet it shares hash 0 with the others.
		if (!(obj instanceof Controller) || controllerId == null) {
			return false;
		}
		// Only the id counts, so a copy with edited fields equals the stored controller.
		return controllerId.equals(((Controller) obj).controllerId);
	}

	@Override
	public int hashCode() {
		// Changing the id of a controller already in a HashSet or HashMap loses it there.
		return Objects.hashCode(controllerId);
	}
}
