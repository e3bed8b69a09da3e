package com.brivonix.gigautil.vo;

import java.io.Serializable;

/**
 * Report request and reply: the filter the client sends, replaced by the result list, plus the
 * row count.
 */
public class Report implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object filter;
	private Integer countRegister;

	public Object getFilter() {
		return filter;
	}

	public void setFilter(Object filter) {
		this.filter = filter;
	}

	/**
	 * Accepts any Number count, so a Long 42 is stored as Integer 42; null is kept as null.
	 */
	public void setCountRegister(Number countRegister) {
		this.countRegister = countRegister == null ? null : countRegister.intValue();
	}
}
