package com.brivonix.gigautil.vo;

import java.io.Serializable;

/**
 * Entity of LogsHistoryDAO. No caller reads or writes any of its fields and the schema has no
 * table for it, so it carries none.
 */
public class LogsHistory implements Serializable {

	/**
	 * Kept fixed so serialized instances stay readable if fields are added.
	 */
	private static final long serialVersionUID = 1L;
}
