package com.brivonix.gigautil.vo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Table;

/**
 * Vehicle selected by a rule (table vehicles_rules).
 */
@Table(name = "vehicles_rules")
public class VehiclesRules implements Serializable {

	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private VehiclesRulesPk pk;

	public VehiclesRules() {
		pk = new VehiclesRulesPk();
	}

	/**
	 * Takes the rule id first, then the vehicle id. Both are narrowed to Integer, and null stays
	 * null.
	 */
	public VehiclesRules(Number ruleId, Number vehicleId) {
		pk = new VehiclesRulesPk();
		pk.setRuleId(ruleId);
		pk.setVehicleId(vehicleId);
	}

	public VehiclesRulesPk getPk() {
		return pk;
	}

	/**
	 * The key is a non-static inner class, so one can only be built through a VehiclesRules
	 * instance.
	 */
	public void setPk(VehiclesRulesPk pk) {
		this.pk = pk;
	}

	/**
	 * Key of vehicles_rules.
	 */
	public class VehiclesRulesPk implements Serializable {

		private static final long serialVersionUID = 1L;

		@Column(name = "rule_id")
		private Integer ruleId;

		@Column(name = "vehicle_id")
		private Integer vehicleId;

		public Integer getRuleId() {
			return ruleId;
		}

		public void setRuleId(Number ruleId) {
			this.ruleId = ruleId == null ? null : ruleId.intValue();
		}

		public Integer getVehicleId() {
			return vehicleId;
		}

		public void setVehicleId(Number vehicleId) {
			this.vehicleId = vehicleId == null ? null : vehicleId.intValue();
		}
	}
}
