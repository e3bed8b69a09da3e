package com.brivonix.gigautil.vo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Link of a visit to its visitor and the user responsible for it (table users_visits).
 */
@Table(name = "users_visits")
public class UsersVisits implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * visit_id alone is the key, so each visit links to one visitor and one responsible user.
	 */
	@Id
	@Column(name = "visit_id")
	private Integer visitId;

	@Column(name = "user_id")
	private Integer userId;

	@Column(name = "responsable_id")
	private Integer responsableId;

	/**
	 * userName and cpf are not mapped. They are filled from elsewhere and are not stored with this
	 * row.
	 */
	@Transient
	private String userName;

	@Transient
	private String cpf;

	public Integer getVisitId() {
		return visitId;
	}

	public void setVisitId(Number visitId) {
		this.visitId = visitId == null ? null : visitId.intValue();
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Number userId) {
		this.userId = userId == null ? null : userId.intValue();
	}

	public Integer getResponsableId() {
		return responsableId;
	}

	public void setResponsableId(Number responsableId) {
		this.responsableId = responsableId == null ? null : responsableId.intValue();
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getCpf() {
		return cpf;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
	}
}
