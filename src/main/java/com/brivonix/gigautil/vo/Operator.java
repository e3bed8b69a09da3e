package com.brivonix.gigautil.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A person who logs in to the system (table operators). password holds the CriptoPwdUtil form.
 * Two operators are equal when they have the same id.
 */
@Table(name = "operators")
public class Operator implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@SequenceGenerator(name = "operators_seq")
	@Column(name = "operator_id")
	private Integer operatorId;

	@Column(name = "user_name")
	private String userName;

	@Column(name = "password")
	private String password;

	@Column(name = "description")
	private String description;

	@Column(name = "email")
	private String email;

	/**
	 * Kept as text, so leading zeros survive.
	 */
	@Column(name = "cpf")
	private String cpf;

	@Column(name = "name")
	private String name;

	@Column(name = "level_id")
	private Integer levelId;

	/**
	 * The lists below are not columns of operators; they are filled separately.
	 */
	@Transient
	private List<Function> functions;

	@Transient
	private List<LogType> types;

	@Transient
	private List<Controller> controllers;

	public Integer getOperatorId() {
		return operatorId;
	}

	public void setOperatorId(Number operatorId) {
		this.operatorId = operatorId == null ? null : operatorId.intValue();
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCpf() {
		return cpf;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getLevelId() {
		return levelId;
	}

	/**
	 * Any Number narrows to int; null stays null.
	 */
	public void setLevelId(Number levelId) {
		this.levelId = levelId == null ? null : levelId.intValue();
	}

	public List<Function> getFunctions() {
		return functions;
	}

	public void setFunctions(List<Function> functions) {
		this.functions = functions;
	}

	public List<LogType> getTypes() {
		return types;
	}

	public void setTypes(List<LogType> types) {
		this.types = types;
	}

	public List<Controller> getControllers() {
		return controllers;
	}

	public void setControllers(List<Controller> controllers) {
		this.controllers = controllers;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// An operator without an id equals only itself, even another unsaved one.
		if (!(obj instanceof Operator) || operatorId == null) {
			return false;
		}
		return operatorId.equals(((Operator) obj).operatorId);
	}

	@Override
	public int hashCode() {
		// Matches equals. Assigning operatorId while the operator is in a hash set or is a map key
		// loses it.
		return Objects.hashCode(operatorId);
	}
}
