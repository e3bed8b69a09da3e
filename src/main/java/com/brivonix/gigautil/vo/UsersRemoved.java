package com.brivonix.gigautil.vo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Name and CPF kept for a deleted user, so visit reports can still show them (table users_removed).
 */
@Table(name = "users_removed")
public class UsersRemoved implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * user_id alone is the key, so at most one name and CPF are kept per removed user.
	 */
	@Id
	@Column(name = "user_id")
	private Integer userId;

	@Column(name = "name")
	private String name;

	@Column(name = "cpf")
	private String cpf;

	public Integer getUserId() {
		return userId;
	}

	/**
	 * Null stays null; other numbers are narrowed with intValue.
	 */
	public void setUserId(Number userId) {
		this.userId = userId == null ? null : userId.intValue();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCpf() {
		return cpf;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
	}
}
