package com.brivonix.gigautil.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * An access hierarchy (table hierarchies): the controllers, time zones and doors its users may
 * use. 99999 is the free hierarchy; custom ones belong to a single user. Two hierarchies are equal
 * when they have the same id. As a list filter, groupedController asks for the controllers with
 * their doors.
 */
@Table(name = "hierarchies")
public class Hierarchy implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@SequenceGenerator(name = "hierarchies_seq")
	@Column(name = "hierarchy_id")
	private Integer hierarchyId;

	@Column(name = "name")
	private String name;

	/**
	 * Boolean, so it can be null as well as true or false.
	 */
	@Column(name = "custom")
	private Boolean custom;

	/**
	 * Declared as ArrayList, not List, so the setter takes no other list type.
	 */
	@Transient
	private ArrayList<HierarchiesController> hierarchiesControllers;

	@Transient
	private List<Controller> controllers;

	@Transient
	private Controller groupedController;

	/**
	 * Setter only; nothing in this class reads it back.
	 */
	@Transient
	private List<Timezone> timeZones;

	public Hierarchy() {
	}

	/**
	 * The id goes through setHierarchyId, so it is narrowed to int.
	 */
	public Hierarchy(Number hierarchyId, String name, Boolean custom) {
		setHierarchyId(hierarchyId);
		this.name = name;
		this.custom = custom;
	}

	public Integer getHierarchyId() {
		return hierarchyId;
	}

	public void setHierarchyId(Number hierarchyId) {
		this.hierarchyId = hierarchyId == null ? null : hierarchyId.intValue();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Boolean getCustom() {
		return custom;
	}

	public void setCustom(Boolean custom) {
		this.custom = custom;
	}

	public ArrayList<HierarchiesController> getHierarchiesControllers() {
		return hierarchiesControllers;
	}

	public void setHierarchiesControllers(ArrayList<HierarchiesController> hierarchiesControllers) {
		this.hierarchiesControllers = hierarchiesControllers;
	}

	public List<Controller> getControllers() {
		return controllers;
	}

	public void setControllers(List<Controller> controllers) {
		this.controllers = controllers;
	}

	public Controller getGroupedController() {
		return groupedController;
	}

	public void setGroupedController(Controller groupedController) {
		this.groupedController = groupedController;
	}

	public void setTimeZones(List<Timezone> timeZones) {
		this.timeZones = timeZones;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// A hierarchy without an id equals only itself, even another unsaved one.
		if (!(obj instanceof Hierarchy) || hierarchyId == null) {
			return false;
		}
		return hierarchyId.equals(((Hierarchy) obj).hierarchyId);
	}

	@Override
	public int hashCode() {
		// Matches equals. Changing hierarchyId while the object is in a hash set or is a map key
		// loses it.
		return Objects.hashCode(hierarchyId);
	}
}
