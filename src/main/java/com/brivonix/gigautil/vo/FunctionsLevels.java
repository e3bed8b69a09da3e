package com.brivonix.gigautil.vo;

import javax.persistence.Transient;

/**
 * A functions_levels row as the client sends and receives it, with the function itself.
 * FunctionsLevelDAO maps it through FunctionsLevel's key, and FunctionsLevelBean casts it to
 * FunctionsLevel, hence the subclass.
 */
public class FunctionsLevels extends FunctionsLevel {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, not a column of functions_levels. This class gives it no getter.
	 */
	@Transient
	private Function function;

	public void setFunction(Function function) {
		this.function = function;
	}
}
