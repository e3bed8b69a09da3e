package com.brivonix.gigautil.vo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * A row of table online_monitoring, created, updated, deleted and listed by OnlineMonitoringBean
 * through OnlineMonitoringDAO. No caller reads a field of it; the description is the one column an
 * update sets, as AbstractDAO.update writes at least one column besides the key.
 */
@Table(name = "online_monitoring")
public class OnlineMonitoring implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * No equals or hashCode: two instances for the same row stay distinct in collections.
	 */
	@Id
	@SequenceGenerator(name = "online_monitoring_seq")
	@Column(name = "online_monitoring_id")
	private Integer onlineMonitoringId;

	@Column(name = "description")
	private String description;

	public Integer getOnlineMonitoringId() {
		return onlineMonitoringId;
	}

	public void setOnlineMonitoringId(Number onlineMonitoringId) {
		// Any Number narrows to int; null stays null.
		this.onlineMonitoringId = onlineMonitoringId == null ? null : onlineMonitoringId.intValue();
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
