package com.brivonix.gigautil.vo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Table;

/**
 * Function granted to a level (table functions_levels).
 */
@Table(name = "functions_levels")
public class FunctionsLevel implements Serializable {

	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private FunctionsLevelPk pk;

	public FunctionsLevel() {
		// Starts with an empty key so callers can fill its ids through getPk() at once.
		pk = new FunctionsLevelPk();
	}

	public FunctionsLevelPk getPk() {
		return pk;
	}

	/**
	 * The key is an inner, non-static class. It can only be built from an enclosing instance, and
	 * serializing it also serializes that instance.
	 */
	public void setPk(FunctionsLevelPk pk) {
		this.pk = pk;
	}

	/**
	 * Key of functions_levels.
	 */
	public class FunctionsLevelPk implements Serializable {

		private static final long serialVersionUID = 1L;

		@Column(name = "function_id")
		private Integer functionId;

		@Column(name = "level_id")
		private Integer levelId;

		public Integer getFunctionId() {
			return functionId;
		}

		public void setFunctionId(Number functionId) {
			this.functionId = functionId == null ? null : functionId.intValue();
		}

		public Integer getLevelId() {
			return levelId;
		}

		public void setLevelId(Number levelId) {
			this.levelId = levelId == null ? null : levelId.intValue();
		}
	}
}
