package com.brivonix.gigautil.vo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Table;

/**
 * Door selected by a rule (table doors_rules).
 */
@Table(name = "doors_rules")
public class DoorsRules implements Serializable {

	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private DoorsRulesPk pk;

	public DoorsRules() {
		// The key is created up front, so getPk never returns null on a new row.
		pk = new DoorsRulesPk();
	}

	public DoorsRules(Number ruleId, Number doorId) {
		// DoorsRulesPk is an inner, non-static class, so each key holds a reference to the
		// DoorsRules that built it.
		pk = new DoorsRulesPk();
		pk.setRuleId(ruleId);
		pk.setDoorId(doorId);
	}

	public DoorsRulesPk getPk() {
		return pk;
	}

	/**
	 * The key set here keeps its link to the DoorsRules it was created in.
	 */
	public void setPk(DoorsRulesPk pk) {
		this.pk = pk;
	}

	/**
	 * Key of doors_rules.
	 */
	public class DoorsRulesPk implements Serializable {

		private static final long serialVersionUID = 1L;

		@Column(name = "rule_id")
		private Integer ruleId;

		@Column(name = "door_id")
		private Integer doorId;

		public Integer getRuleId() {
			return ruleId;
		}

		public void setRuleId(Number ruleId) {
			this.ruleId = ruleId == null ? null : ruleId.intValue();
		}

		public Integer getDoorId() {
			return doorId;
		}

		public void setDoorId(Number doorId) {
			this.doorId = doorId == null ? null : doorId.intValue();
		}
	}
}
