package com.brivonix.gigautil.vo;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import com.brivonix.gigautil.enumerator.LogSeverityEnum;

/**
 * One rule of an alarm expression (table rules): which doors, groups, vehicles, users, log types
 * and severities it matches, the passage way, and whether it sends e-mail or Sigma events.
 */
@Table(name = "rules")
public class Rule implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The id comes from the rules_seq sequence, and setRuleId narrows whatever Number it gets to
	 * int.
	 */
	@Id
	@SequenceGenerator(name = "rules_seq")
	@Column(name = "rule_id")
	private Integer ruleId;

	@Column(name = "expression_id")
	private Integer expressionId;

	/**
	 * These three flags are Boolean, so null is possible and differs from false.
	 */
	@Column(name = "email_enabled")
	private Boolean emailEnabled;

	@Column(name = "sigma_enabled")
	private Boolean sigmaEnabled;

	@Column(name = "rule_enabled")
	private Boolean ruleEnabled;

	@Column(name = "way")
	private Integer way;

	/**
	 * The lists below are not columns of rules. They are stored as given, without copying, and may
	 * be null.
	 */
	@Transient
	private List<Doors> doors;

	@Transient
	private List<Group> groups;

	@Transient
	private List<Vehicle> vehicles;

	@Transient
	private List<User> users;

	@Transient
	private List<LogType> logTypes;

	@Transient
	private List<LogSeverityEnum> severities;

	/**
	 * Transient and primitive, so it is false on a new rule, and this class never sets it.
	 */
	@Transient
	private boolean remove;

	public Integer getRuleId() {
		return ruleId;
	}

	public void setRuleId(Number ruleId) {
		this.ruleId = ruleId == null ? null : ruleId.intValue();
	}

	public Integer getExpressionId() {
		return expressionId;
	}

	public void setExpressionId(Number expressionId) {
		this.expressionId = expressionId == null ? null : expressionId.intValue();
	}

	public Boolean getEmailEnabled() {
		return emailEnabled;
	}

	public void setEmailEnabled(Boolean emailEnabled) {
		this.emailEnabled = emailEnabled;
	}

	public Boolean getSigmaEnabled() {
		return sigmaEnabled;
	}

	public void setSigmaEnabled(Boolean sigmaEnabled) {
		this.sigmaEnabled = sigmaEnabled;
	}

	public Boolean getRuleEnabled() {
		return ruleEnabled;
	}

	public void setRuleEnabled(Boolean ruleEnabled) {
		this.ruleEnabled = ruleEnabled;
	}

	public Integer getWay() {
		return way;
	}

	/**
	 * Narrowed with intValue, so a Double 1.9 becomes 1; null stays null.
	 */
	public void setWay(Number way) {
		this.way = way == null ? null : way.intValue();
	}

	public List<Doors> getDoors() {
		return doors;
	}

	public void setDoors(List<Doors> doors) {
		this.doors = doors;
	}

	public List<Group> getGroups() {
		return groups;
	}

	public void setGroups(List<Group> groups) {
		this.groups = groups;
	}

	public List<Vehicle> getVehicles() {
		return vehicles;
	}

	public void setVehicles(List<Vehicle> vehicles) {
		this.vehicles = vehicles;
	}

	public List<User> getUsers() {
		return users;
	}

	public void setUsers(List<User> users) {
		this.users = users;
	}

	public List<LogType> getLogTypes() {
		return logTypes;
	}

	public void setLogTypes(List<LogType> logTypes) {
		this.logTypes = logTypes;
	}

	public List<LogSeverityEnum> getSeverities() {
		return severities;
	}

	public void setSeverities(List<LogSeverityEnum> severities) {
		this.severities = severities;
	}

	public boolean isRemove() {
		return remove;
	}
}
