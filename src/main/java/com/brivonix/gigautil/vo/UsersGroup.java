package com.brivonix.gigautil.vo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Table;

/**
 * Membership of a user in a group (table users_groups).
 */
@Table(name = "users_groups")
public class UsersGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private UsersGroupPk pk;

	/**
	 * The key exists from construction, so getPk() is null only after setPk(null).
	 */
	public UsersGroup() {
		pk = new UsersGroupPk();
	}

	/**
	 * Both ids are taken as Number and stored as Integer; null stays null.
	 */
	public UsersGroup(Number userId, Number groupId) {
		pk = new UsersGroupPk();
		pk.setUserId(userId);
		pk.setGroupId(groupId);
	}

	public UsersGroupPk getPk() {
		return pk;
	}

	/**
	 * The key is a non-static inner class, so one can only be built through a UsersGroup instance.
	 */
	public void setPk(UsersGroupPk pk) {
		this.pk = pk;
	}

	/**
	 * Key of users_groups.
	 */
	public class UsersGroupPk implements Serializable {

		private static final long serialVersionUID = 1L;

		@Column(name = "user_id")
		private Integer userId;

		@Column(name = "group_id")
		private Integer groupId;

		public Integer getUserId() {
			return userId;
		}

		public void setUserId(Number userId) {
			this.userId = userId == null ? null : userId.intValue();
		}

		public Integer getGroupId() {
			return groupId;
		}

		public void setGroupId(Number groupId) {
			this.groupId = groupId == null ? null : groupId.intValue();
		}
	}
}
