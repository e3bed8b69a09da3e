package com.brivonix.gigautil.vo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Table;

/**
 * User selected by a rule (table users_rules).
 */
@Table(name = "users_rules")
public class UsersRules implements Serializable {

	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private UsersRulesPk pk;

	public UsersRules() {
		pk = new UsersRulesPk();
	}

	/**
	 * Takes the rule id first, then the user id. Both are narrowed to Integer, and null stays
	 * null.
	 */
	public UsersRules(Number ruleId, Number userId) {
		pk = new UsersRulesPk();
		pk.setRuleId(ruleId);
		pk.setUserId(userId);
	}

	public UsersRulesPk getPk() {
		return pk;
	}

	/**
	 * The key is a non-static inner class, so one can only be built through a UsersRules instance.
	 */
	public void setPk(UsersRulesPk pk) {
		this.pk = pk;
	}

	/**
	 * Key of users_rules.
	 */
	public class UsersRulesPk implements Serializable {

		private static final long serialVersionUID = 1L;

		@Column(name = "rule_id")
		private Integer ruleId;

		@Column(name = "user_id")
		private Integer userId;

		public Integer getRuleId() {
			return ruleId;
		}

		public void setRuleId(Number ruleId) {
			this.ruleId = ruleId == null ? null : ruleId.intValue();
		}

		public Integer getUserId() {
			return userId;
		}

		public void setUserId(Number userId) {
			this.userId = userId == null ? null : userId.intValue();
		}
	}
}
