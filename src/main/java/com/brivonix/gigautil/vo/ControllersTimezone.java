package com.brivonix.gigautil.vo;

import java.io.Serializable;

import javax.persistence.Table;

/**
 * Controller time zone row for ControllersTimeZoneDAO. No code reads or writes any of its columns,
 * and the schema has no such table.
 */
@Table(name = "controllers_timezones")
public class ControllersTimezone implements Serializable {

	/**
	 * A fixed id keeps serialized forms readable after fields are added.
	 */
	private static final long serialVersionUID = 1L;
}
