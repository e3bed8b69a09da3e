package com.brivonix.gigautil.vo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Link between an operator and a function it may use (table operators_functions).
 */
@Table(name = "operators_functions")
public class OperatorsFunction implements Serializable {

	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private OperatorsFunctionPk pk;

	/**
	 * Kept out of operators_functions; only operator_id and function_id are stored.
	 */
	@Transient
	private Function function;

	/**
	 * Creating the key here gives a new link a key object to fill at once, until setPk replaces
	 * it.
	 */
	public OperatorsFunction() {
		pk = new OperatorsFunctionPk();
	}

	public OperatorsFunctionPk getPk() {
		return pk;
	}

	public void setPk(OperatorsFunctionPk pk) {
		this.pk = pk;
	}

	public void setFunction(Function function) {
		this.function = function;
	}

	/**
	 * Key of operators_functions.
	 */
	public class OperatorsFunctionPk implements Serializable {

		private static final long serialVersionUID = 1L;

		@Column(name = "operator_id")
		private Integer operatorId;

		@Column(name = "function_id")
		private Integer functionId;

		public Integer getOperatorId() {
			return operatorId;
		}

		/**
		 * Narrowed with intValue, so a Double 3.7 becomes 3; null is kept as null.
		 */
		public void setOperatorId(Number operatorId) {
			this.operatorId = operatorId == null ? null : operatorId.intValue();
		}

		public Integer getFunctionId() {
			return functionId;
		}

		public void setFunctionId(Number functionId) {
			this.functionId = functionId == null ? null : functionId.intValue();
		}
	}
}
