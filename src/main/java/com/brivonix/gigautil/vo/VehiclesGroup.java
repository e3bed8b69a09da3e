package com.brivonix.gigautil.vo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Table;

/**
 * Membership of a vehicle in a group (table vehicles_groups).
 */
@Table(name = "vehicles_groups")
public class VehiclesGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private VehiclesGroupPk pk;

	public VehiclesGroup() {
		// The key exists from construction, so getPk() is null only after setPk(null).
		pk = new VehiclesGroupPk();
	}

	/**
	 * Takes the vehicle id first, then the group id. Both are narrowed to Integer, and null stays
	 * null.
	 */
	public VehiclesGroup(Number vehicleId, Number groupId) {
		pk = new VehiclesGroupPk();
		pk.setVehicleId(vehicleId);
		pk.setGroupId(groupId);
	}

	public VehiclesGroupPk getPk() {
		return pk;
	}

	public void setPk(VehiclesGroupPk pk) {
		this.pk = pk;
	}

	/**
	 * Key of vehicles_groups.
	 */
	public class VehiclesGroupPk implements Serializable {

		private static final long serialVersionUID = 1L;

		@Column(name = "vehicle_id")
		private Integer vehicleId;

		@Column(name = "group_id")
		private Integer groupId;

		public Integer getVehicleId() {
			return vehicleId;
		}

		public void setVehicleId(Number vehicleId) {
			this.vehicleId = vehicleId == null ? null : vehicleId.intValue();
		}

		public Integer getGroupId() {
			return groupId;
		}

		public void setGroupId(Number groupId) {
			this.groupId = groupId == null ? null : groupId.intValue();
		}
	}
}
