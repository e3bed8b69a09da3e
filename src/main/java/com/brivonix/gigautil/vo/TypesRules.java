package com.brivonix.gigautil.vo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Table;

/**
 * Log type selected by a rule (table types_rules).
 */
@Table(name = "types_rules")
public class TypesRules implements Serializable {

	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private TypesRulesPk pk;

	/**
	 * Leaves both key ids null; fill them through getPk().
	 */
	public TypesRules() {
		pk = new TypesRulesPk();
	}

	/**
	 * The arguments are rule id, then type id. Both are Number, so swapped arguments still
	 * compile. Each is narrowed with intValue, and null stays null.
	 */
	public TypesRules(Number ruleId, Number typeId) {
		pk = new TypesRulesPk();
		pk.setRuleId(ruleId);
		pk.setTypeId(typeId);
	}

	public TypesRulesPk getPk() {
		return pk;
	}

	public void setPk(TypesRulesPk pk) {
		this.pk = pk;
	}

	/**
	 * Key of types_rules.
	 */
	public class TypesRulesPk implements Serializable {

		private static final long serialVersionUID = 1L;

		@Column(name = "rule_id")
		private Integer ruleId;

		@Column(name = "type_id")
		private Integer typeId;

		public Integer getRuleId() {
			return ruleId;
		}

		/**
		 * Narrowed with intValue, so a Double 4.2 becomes 4; null is kept.
		 */
		public void setRuleId(Number ruleId) {
			this.ruleId = ruleId == null ? null : ruleId.intValue();
		}

		public Integer getTypeId() {
			return typeId;
		}

		public void setTypeId(Number typeId) {
			this.typeId = typeId == null ? null : typeId.intValue();
		}
	}
}
