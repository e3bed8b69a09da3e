package com.brivonix.gigautil.vo;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Table;
import javax.persistence.Transient;

import com.brivonix.gigautil.enumerator.HierarchyStatusEnum;

/**
 * A controller of a hierarchy with its time zone and the doors it opens (table
 * hierarchies_controllers; access_door is the door bitmap). moficationStatus says what the client
 * did to the link.
 */
@Table(name = "hierarchies_controllers")
public class HierarchiesController implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The key includes the time zone, so one controller can appear in a hierarchy once per time
	 * zone, each row with its own door bitmap.
	 */
	@EmbeddedId
	private HierarchiesControllerPk pk;

	@Column(name = "access_door")
	private byte[] accessDoor;

	/**
	 * The transient links below are not columns and are filled separately; hierarchy has a setter
	 * but no getter here.
	 */
	@Transient
	private Hierarchy hierarchy;

	@Transient
	private Controller controller;

	@Transient
	private List<UsersController> usersControllers;

	/**
	 * Not stored; it only travels with the object.
	 */
	@Transient
	private HierarchyStatusEnum moficationStatus;

	/**
	 * No equals or hashCode, so contains or remove on lists of these match only the same instance.
	 */
	public HierarchiesController() {
		pk = new HierarchiesControllerPk();
	}

	public HierarchiesController(Number hierarchyId, Number controllerId, Number timeZoneId, byte[] accessDoor) {
		pk = new HierarchiesControllerPk();
		pk.setHierarchyId(hierarchyId);
		pk.setControllerId(controllerId);
		pk.setTimeZoneId(timeZoneId);
		// Kept by reference, not copied; the caller's array becomes the stored bitmap.
		this.accessDoor = accessDoor;
	}

	public HierarchiesControllerPk getPk() {
		return pk;
	}

	public void setPk(HierarchiesControllerPk pk) {
		// The key is an inner class, created only through an enclosing HierarchiesController.
		this.pk = pk;
	}

	public byte[] getAccessDoor() {
		return accessDoor;
	}

	public void setAccessDoor(byte[] accessDoor) {
		this.accessDoor = accessDoor;
	}

	public void setHierarchy(Hierarchy hierarchy) {
		this.hierarchy = hierarchy;
	}

	public Controller getController() {
		return controller;
	}

	public void setController(Controller controller) {
		this.controller = controller;
	}

	public List<UsersController> getUsersControllers() {
		return usersControllers;
	}

	public void setUsersControllers(List<UsersController> usersControllers) {
		this.usersControllers = usersControllers;
	}

	public HierarchyStatusEnum getMoficationStatus() {
		return moficationStatus;
	}

	public void setMoficationStatus(HierarchyStatusEnum moficationStatus) {
		this.moficationStatus = moficationStatus;
	}

	/**
	 * Key of hierarchies_controllers.
	 */
	public class HierarchiesControllerPk implements Serializable {

		private static final long serialVersionUID = 1L;

		@Column(name = "hierarchy_id")
		private Integer hierarchyId;

		@Column(name = "controller_id")
		private Integer controllerId;

		@Column(name = "time_zone_id")
		private Integer timeZoneId;

		public Integer getHierarchyId() {
			return hierarchyId;
		}

		public void setHierarchyId(Number hierarchyId) {
			this.hierarchyId = hierarchyId == null ? null : hierarchyId.intValue();
		}

		public Integer getControllerId() {
			return controllerId;
		}

		public void setControllerId(Number controllerId) {
			this.controllerId = controllerId == null ? null : controllerId.intValue();
		}

		public Integer getTimeZoneId() {
			return timeZoneId;
		}

		public void setTimeZoneId(Number timeZoneId) {
			this.timeZoneId = timeZoneId == null ? null : timeZoneId.intValue();
		}
	}
}
