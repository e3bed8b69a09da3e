package com.brivonix.gigautil.vo;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * One row of the visit report.
 */
public class VisitReport implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These fields have no table mapping; a report row is filled only through its setters.
	 */
	private String name;
	private String cpf;
	private Timestamp previewStart;
	private Timestamp previewEnd;
	private Timestamp realStart;
	private Timestamp realEnd;
	private String responsableName;
	private String description;
	private Integer status;

	public void setName(String name) {
		this.name = name;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
	}

	public void setPreviewStart(Timestamp previewStart) {
		this.previewStart = previewStart;
	}

	public void setPreviewEnd(Timestamp previewEnd) {
		this.previewEnd = previewEnd;
	}

	public void setRealStart(Timestamp realStart) {
		this.realStart = realStart;
	}

	public void setRealEnd(Timestamp realEnd) {
		this.realEnd = realEnd;
	}

	public void setResponsableName(String responsableName) {
		this.responsableName = responsableName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Accepts any Number, so a Long or BigDecimal from a query fits; it is stored as Integer, and
	 * null stays null.
	 */
	public void setStatus(Number status) {
		this.status = status == null ? null : status.intValue();
	}
}
