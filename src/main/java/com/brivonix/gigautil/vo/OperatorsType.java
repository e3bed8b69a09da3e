package com.brivonix.gigautil.vo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Link between an operator and a log type it may see (table operators_types).
 */
@Table(name = "operators_types")
public class OperatorsType implements Serializable {

	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private OperatorsTypePk pk;

	/**
	 * Not a column of operators_types; only operator_id and type_id are stored.
	 */
	@Transient
	private LogType type;

	/**
	 * The key exists from construction, so both ids can be set through getPk() on a new link.
	 */
	public OperatorsType() {
		pk = new OperatorsTypePk();
	}

	public OperatorsTypePk getPk() {
		return pk;
	}

	public void setPk(OperatorsTypePk pk) {
		this.pk = pk;
	}

	public void setType(LogType type) {
		this.type = type;
	}

	/**
	 * Key of operators_types.
	 */
	public class OperatorsTypePk implements Serializable {

		private static final long serialVersionUID = 1L;

		@Column(name = "operator_id")
		private Integer operatorId;

		@Column(name = "type_id")
		private Integer typeId;

		public Integer getOperatorId() {
			return operatorId;
		}

		/**
		 * Narrowed with intValue, so a Double 2.5 becomes 2; null stays null.
		 */
		public void setOperatorId(Number operatorId) {
			this.operatorId = operatorId == null ? null : operatorId.intValue();
		}

		public Integer getTypeId() {
			return typeId;
		}

		public void setTypeId(Number typeId) {
			this.typeId = typeId == null ? null : typeId.intValue();
		}
	}
}
