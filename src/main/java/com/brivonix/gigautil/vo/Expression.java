package com.brivonix.gigautil.vo;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * An alarm expression (table expressions): a set of rules that log events are matched against.
 */
@Table(name = "expressions")
public class Expression implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@SequenceGenerator(name = "expressions_seq")
	@Column(name = "expression_id")
	private Integer id;

	@Column(name = "type")
	private Integer type;

	/**
	 * Not a column. The rules stay null until set with setRules.
	 */
	@Transient
	private List<Rule> rules;

	public Integer getId() {
		return id;
	}

	public void setId(Number id) {
		this.id = id == null ? null : id.intValue();
	}

	public Integer getType() {
		return type;
	}

	public void setType(Number type) {
		this.type = type == null ? null : type.intValue();
	}

	public List<Rule> getRules() {
		return rules;
	}

	public void setRules(List<Rule> rules) {
		this.rules = rules;
	}
}
