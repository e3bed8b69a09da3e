package com.brivonix.gigautil.vo;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A blocked user (table blacklist). An update request carries the whole list in listAll, each
 * entry with a BlacklistStatusEnum label in status.
 */
@Table(name = "blacklist")
public class Blacklist implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@SequenceGenerator(name = "blacklist_seq")
	@Column(name = "blacklist_id")
	private Integer blacklistId;

	@Column(name = "user_id")
	private Integer userId;

	@Column(name = "description")
	private String description;

	/**
	 * Transient fields are not columns. userName, status, listAll and remove travel only with the
	 * object.
	 */
	@Transient
	private String userName;

	@Transient
	private String status;

	/**
	 * One request object carries the whole list. The status of each entry, not this object, tells
	 * what to do with that entry.
	 */
	@Transient
	private List<Blacklist> listAll;

	@Transient
	private boolean remove;

	public Integer getBlacklistId() {
		return blacklistId;
	}

	/**
	 * Narrowed with intValue; null stays null.
	 */
	public void setBlacklistId(Number blacklistId) {
		this.blacklistId = blacklistId == null ? null : blacklistId.intValue();
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Number userId) {
		this.userId = userId == null ? null : userId.intValue();
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public List<Blacklist> getListAll() {
		return listAll;
	}

	public void setListAll(List<Blacklist> listAll) {
		this.listAll = listAll;
	}

	public boolean isRemove() {
		return remove;
	}
}
