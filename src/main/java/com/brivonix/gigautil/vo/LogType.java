package com.brivonix.gigautil.vo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A log type (table types). The id is the firmware event code, so it has no sequence; color is a
 * decimal RGB integer as text.
 */
@Table(name = "types")
public class LogType implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * No sequence generator, so the caller must set the id before inserting.
	 */
	@Id
	@Column(name = "type_id")
	private Integer typeId;

	@Column(name = "name")
	private String name;

	@Column(name = "description")
	private String description;

	@Column(name = "subject")
	private String subject;

	/**
	 * Narrowed to int; null stays null.
	 */
	@Column(name = "severity")
	private Integer severity;

	@Column(name = "model")
	private Integer model;

	/**
	 * Decimal RGB as text: "16711680" is 0xFF0000, giving red 255, green 0, blue 0.
	 */
	@Column(name = "color")
	private String color;

	public Integer getTypeId() {
		return typeId;
	}

	public void setTypeId(Number typeId) {
		this.typeId = typeId == null ? null : typeId.intValue();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Integer getSeverity() {
		return severity;
	}

	public void setSeverity(Number severity) {
		this.severity = severity == null ? null : severity.intValue();
	}

	public Integer getModel() {
		return model;
	}

	public void setModel(Number model) {
		this.model = model == null ? null : model.intValue();
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
}
