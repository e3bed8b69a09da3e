package com.brivonix.gigautil.vo;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A visit (table visits). The visitor, the responsible user and the preview window come from joined
 * users rows. Two visits are equal when they have the same id.
 */
@Table(name = "visits")
public class Visit implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@SequenceGenerator(name = "visits_seq")
	@Column(name = "visit_id")
	private Integer visitId;

	@Column(name = "description")
	private String description;

	@Column(name = "company")
	private String company;

	@Column(name = "status")
	private Integer status;

	@Column(name = "real_start")
	private Timestamp realStart;

	@Column(name = "real_end")
	private Timestamp realEnd;

	/**
	 * From here down, the fields are not visit columns. They hold values from the joined users
	 * rows and are not stored when the visit is saved.
	 */
	@Transient
	private Timestamp previewStart;

	@Transient
	private Timestamp previewEnd;

	@Transient
	private String cpf;

	@Transient
	private String name;

	@Transient
	private Boolean passback;

	@Transient
	private String responsableName;

	@Transient
	private Integer responsableId;

	@Transient
	private Integer visitUserId;

	@Transient
	private User visitUser;

	public Integer getVisitId() {
		return visitId;
	}

	public void setVisitId(Number visitId) {
		this.visitId = visitId == null ? null : visitId.intValue();
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public Integer getStatus() {
		return status;
	}

	/**
	 * Any Number is accepted and narrowed with intValue; null stays null.
	 */
	public void setStatus(Number status) {
		this.status = status == null ? null : status.intValue();
	}

	public Timestamp getRealStart() {
		return realStart;
	}

	public void setRealStart(Timestamp realStart) {
		this.realStart = realStart;
	}

	public Timestamp getRealEnd() {
		return realEnd;
	}

	public void setRealEnd(Timestamp realEnd) {
		this.realEnd = realEnd;
	}

	public Timestamp getPreviewStart() {
		return previewStart;
	}

	public void setPreviewStart(Timestamp previewStart) {
		this.previewStart = previewStart;
	}

	public Timestamp getPreviewEnd() {
		return previewEnd;
	}

	public void setPreviewEnd(Timestamp previewEnd) {
		this.previewEnd = previewEnd;
	}

	public String getCpf() {
		return cpf;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPassback(Boolean passback) {
		this.passback = passback;
	}

	public void setResponsableName(String responsableName) {
		this.responsableName = responsableName;
	}

	public Integer getResponsableId() {
		return responsableId;
	}

	public void setResponsableId(Number responsableId) {
		this.responsableId = responsableId == null ? null : responsableId.intValue();
	}

	public void setVisitUserId(Number visitUserId) {
		this.visitUserId = visitUserId == null ? null : visitUserId.intValue();
	}

	public User getVisitUser() {
		return visitUser;
	}

	public void setVisitUser(User visitUser) {
		this.visitUser = visitUser;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// A visit with a null id equals only itself, so two unsaved visits never match.
		if (!(obj instanceof Visit) || visitId == null) {
			return false;
		}
		return visitId.equals(((Visit) obj).visitId);
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0. Set the id before using a visit as a hash key, since changing it
		// later moves its hash.
		return Objects.hashCode(visitId);
	}
}
