package com.brivonix.gigautil.vo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Severity selected by a rule (table rules_severity); both columns form the key.
 */
@Table(name = "rules_severity")
public class RulesSeverity implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "rule_id")
	private Integer ruleId;

	@Id
	@Column(name = "severity")
	private Integer severity;

	public Integer getRuleId() {
		return ruleId;
	}

	public void setRuleId(Number ruleId) {
		this.ruleId = ruleId == null ? null : ruleId.intValue();
	}

	public Integer getSeverity() {
		return severity;
	}

	/**
	 * Narrowed with intValue; null is kept.
	 */
	public void setSeverity(Number severity) {
		this.severity = severity == null ? null : severity.intValue();
	}
}
