package com.brivonix.gigautil.vo;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * One event read from a controller (table logs). userId holds the user number, not users.user_id.
 */
@Table(name = "logs")
public class Log implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@SequenceGenerator(name = "logs_seq")
	@Column(name = "log_id")
	private Integer logId;

	@Column(name = "log_date")
	private Timestamp logDate;

	@Column(name = "type_id")
	private Integer typeId;

	@Column(name = "controller_id")
	private Integer controllerId;

	@Column(name = "user_id")
	private Integer userId;

	@Column(name = "doors")
	private byte[] doors;

	@Column(name = "model")
	private Integer model;

	/**
	 * Stored as Long through longValue, so a tag serial beyond int range is kept whole.
	 */
	@Column(name = "tag_serial")
	private Long tagSerial;

	@Column(name = "control_info")
	private byte[] controlInfo;

	@Column(name = "v_low")
	private Boolean vLow;

	@Transient
	private LogControlInfo logControlInfo;

	@Transient
	private SensorStatus sensorStatus;

	public Integer getLogId() {
		return logId;
	}

	public void setLogId(Number logId) {
		this.logId = logId == null ? null : logId.intValue();
	}

	public Timestamp getLogDate() {
		return logDate;
	}

	public void setLogDate(Timestamp logDate) {
		this.logDate = logDate;
	}

	public Integer getTypeId() {
		return typeId;
	}

	public void setTypeId(Number typeId) {
		this.typeId = typeId == null ? null : typeId.intValue();
	}

	public Integer getControllerId() {
		return controllerId;
	}

	public void setControllerId(Number controllerId) {
		this.controllerId = controllerId == null ? null : controllerId.intValue();
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Number userId) {
		this.userId = userId == null ? null : userId.intValue();
	}

	public byte[] getDoors() {
		return doors;
	}

	public void setDoors(byte[] doors) {
		this.doors = doors;
	}

	public Integer getModel() {
		return model;
	}

	public void setModel(Number model) {
		this.model = model == null ? null : model.intValue();
	}

	public Long getTagSerial() {
		return tagSerial;
	}

	public void setTagSerial(Number tagSerial) {
		this.tagSerial = tagSerial == null ? null : tagSerial.longValue();
	}

	public byte[] getControlInfo() {
		return controlInfo;
	}

	public void setControlInfo(byte[] controlInfo) {
		this.controlInfo = controlInfo;
	}

	public Boolean getVLow() {
		return vLow;
	}

	public void setVLow(Boolean vLow) {
		this.vLow = vLow;
	}

	/**
	 * The decoded control byte. A log read back from the database only has the raw byte, which is
	 * decoded here as RetrieveLogParser does: bits 1 to 7 are button4, button3, button2, button1,
	 * secondReader, firstReader and controlOrigin.
	 */
	public LogControlInfo getLogControlInfo() {
		// Decoded once and cached: changing controlInfo afterwards keeps the old result until
		// setLogControlInfo(null). A null or empty controlInfo gives null.
		if (logControlInfo == null && controlInfo != null && controlInfo.length > 0) {
			// The byte is sign-extended, so 0x80 becomes -128. Shifting by at most 7 and masking
			// with 1 still reads the right bit. Bit 0 is not used.
			int control = controlInfo[0];
			LogControlInfo info = new LogControlInfo();
			// Example: 0x12 sets bits 1 and 4, giving button4 and button1.
			info.setButton4((control >> 1 & 1) > 0);
			info.setButton3((control >> 2 & 1) > 0);
			info.setButton2((control >> 3 & 1) > 0);
			info.setButton1((control >> 4 & 1) > 0);
			info.setSecondReader((control >> 5 & 1) > 0);
			info.setFirstReader((control >> 6 & 1) > 0);
			info.setControlOrigin((control >> 7 & 1) > 0);
			logControlInfo = info;
		}
		return logControlInfo;
	}

	public void setLogControlInfo(LogControlInfo logControlInfo) {
		this.logControlInfo = logControlInfo;
	}

	public void setSensorStatus(SensorStatus sensorStatus) {
		this.sensorStatus = sensorStatus;
	}

	/**
	 * Door addresses set in the 8-byte doors bitmap, in ascending order, as text. The bitmap is
	 * the controller's wire layout, most significant bit first: door n is bit 7 - (n-1) % 8 of
	 * byte (n-1) / 8, so door 1 is 0x80 in byte 0 (as in ControllerBI.switchDoorPayload).
	 */
	public ArrayList<String> getActivatedDoors() {
		ArrayList<String> activated = new ArrayList<String>();
		// Null doors gives an empty list, not null.
		if (doors != null) {
			// Loops over every byte given, so a bitmap longer or shorter than 8 bytes also works.
			for (int i = 0; i < doors.length * 8; i++) {
				// Example: bytes 0x80, 0x01 give "1" and "16".
				if ((doors[i / 8] >> (7 - i % 8) & 1) == 1) {
					activated.add(String.valueOf(i + 1));
				}
			}
		}
		return activated;
	}
}
