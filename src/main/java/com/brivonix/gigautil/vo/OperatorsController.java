package com.brivonix.gigautil.vo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Link between an operator and a controller it may use (table operators_controllers).
 */
@Table(name = "operators_controllers")
public class OperatorsController implements Serializable {

	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private OperatorsControllerPk pk;

	/**
	 * Not a column of operators_controllers; only the two key ids are stored, and this object
	 * travels alongside them.
	 */
	@Transient
	private Controller controller;

	/**
	 * The key is created up front, so getPk().setOperatorId(...) works on a new link without a
	 * separate setPk call.
	 */
	public OperatorsController() {
		pk = new OperatorsControllerPk();
	}

	public OperatorsControllerPk getPk() {
		return pk;
	}

	public void setPk(OperatorsControllerPk pk) {
		this.pk = pk;
	}

	public Controller getController() {
		return controller;
	}

	public void setController(Controller controller) {
		this.controller = controller;
	}

	/**
	 * Key of operators_controllers.
	 */
	public class OperatorsControllerPk implements Serializable {

		private static final long serialVersionUID = 1L;

		@Column(name = "operator_id")
		private Integer operatorId;

		@Column(name = "controller_id")
		private Integer controllerId;

		public Integer getOperatorId() {
			return operatorId;
		}

		/**
		 * Any Number is accepted and narrowed with intValue, so a Double 7.9 becomes 7; null stays
		 * null.
		 */
		public void setOperatorId(Number operatorId) {
			this.operatorId = operatorId == null ? null : operatorId.intValue();
		}

		public Integer getControllerId() {
			return controllerId;
		}

		public void setControllerId(Number controllerId) {
			this.controllerId = controllerId == null ? null : controllerId.intValue();
		}
	}
}
