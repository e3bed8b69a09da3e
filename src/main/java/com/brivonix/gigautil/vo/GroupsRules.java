package com.brivonix.gigautil.vo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Table;

/**
 * Group selected by a rule (table groups_rules).
 */
@Table(name = "groups_rules")
public class GroupsRules implements Serializable {

	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private GroupsRulesPk pk;

	/**
	 * Empty key, so getPk() is ready to fill.
	 */
	public GroupsRules() {
		pk = new GroupsRulesPk();
	}

	/**
	 * Builds the key at once; a null rule or group id leaves that part null.
	 */
	public GroupsRules(Number ruleId, Number groupId) {
		pk = new GroupsRulesPk();
		pk.setRuleId(ruleId);
		pk.setGroupId(groupId);
	}

	public GroupsRulesPk getPk() {
		return pk;
	}

	/**
	 * The key is an inner class, so new keys are made through an enclosing GroupsRules instance.
	 */
	public void setPk(GroupsRulesPk pk) {
		this.pk = pk;
	}

	/**
	 * Key of groups_rules.
	 */
	public class GroupsRulesPk implements Serializable {

		private static final long serialVersionUID = 1L;

		@Column(name = "rule_id")
		private Integer ruleId;

		@Column(name = "group_id")
		private Integer groupId;

		public Integer getRuleId() {
			return ruleId;
		}

		public void setRuleId(Number ruleId) {
			this.ruleId = ruleId == null ? null : ruleId.intValue();
		}

		public Integer getGroupId() {
			return groupId;
		}

		public void setGroupId(Number groupId) {
			this.groupId = groupId == null ? null : groupId.intValue();
		}
	}
}
