package com.brivonix.gigautil.vo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * A permission an operator or level can be given (table functions), e.g. "acess_usuarios".
 */
@Table(name = "functions")
public class Function implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * No equals or hashCode: two instances for the same row stay distinct in sets and lists.
	 */
	@Id
	@SequenceGenerator(name = "functions_seq")
	@Column(name = "function_id")
	private Integer functionId;

	@Column(name = "name")
	private String name;

	@Column(name = "description")
	private String description;

	public Function() {
	}

	/**
	 * Leaves description null.
	 */
	public Function(Number functionId, String name) {
		setFunctionId(functionId);
		this.name = name;
	}

	public Integer getFunctionId() {
		return functionId;
	}

	/**
	 * Accepts any Number so driver types fit; intValue narrows, so a Long id above
	 * Integer.MAX_VALUE would wrap.
	 */
	public void setFunctionId(Number functionId) {
		this.functionId = functionId == null ? null : functionId.intValue();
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
}
