package com.brivonix.gigautil.vo;

import java.io.Serializable;

/**
 * Entity of OnlineMonitoringDAO, dispatched to OnlineMonitoringBean. No caller reads or writes any
 * of its fields and the schema has no table for it, so it carries none.
 */
public class OnlineMonitoring implements Serializable {

	private static final long serialVersionUID = 1L;
}
