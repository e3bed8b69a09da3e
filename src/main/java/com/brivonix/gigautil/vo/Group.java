package com.brivonix.gigautil.vo;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A group of users or vehicles (table groups), possibly under a parent group. Two groups are equal
 * when they have the same id.
 */
@Table(name = "groups")
public class Group implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@SequenceGenerator(name = "groups_seq")
	@Column(name = "group_id")
	private Integer groupId;

	@Column(name = "name")
	private String name;

	@Column(name = "description")
	private String description;

	@Column(name = "parent_id")
	private Integer parentId;

	/**
	 * Not a column; set from outside, not stored with the group.
	 */
	@Transient
	private String parentName;

	public Integer getGroupId() {
		return groupId;
	}

	public void setGroupId(Number groupId) {
		this.groupId = groupId == null ? null : groupId.intValue();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getParentId() {
		return parentId;
	}

	public void setParentId(Number parentId) {
		this.parentId = parentId == null ? null : parentId.intValue();
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// A group without an id equals only itself, so unsaved groups never collapse into one in a
		// set.
		if (!(obj instanceof Group) || groupId == null) {
			return false;
		}
		return groupId.equals(((Group) obj).groupId);
	}

	@Override
	public int hashCode() {
		// Uses the same id as equals, with 0 for null. Don't assign an id while the group is in a
		// hash set or is a map key.
		return Objects.hashCode(groupId);
	}
}
