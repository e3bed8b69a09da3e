package com.brivonix.gigautil.vo;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * An operator's reminder (table alarms): a message shown from dateBegin to dateEnd, repeated every
 * timeRepeat.
 */
@Table(name = "alarms")
public class Alarm implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Ids come from the alarms_seq sequence.
	 */
	@Id
	@SequenceGenerator(name = "alarms_seq")
	@Column(name = "alarm_id")
	private Integer alarmId;

	@Column(name = "operator_id")
	private Integer operatorId;

	@Column(name = "date_begin")
	private Timestamp dateBegin;

	@Column(name = "date_end")
	private Timestamp dateEnd;

	@Column(name = "time_repeat")
	private Integer timeRepeat;

	@Column(name = "message")
	private String message;

	/**
	 * Not a column; only operatorId is stored.
	 */
	@Transient
	private Operator operator;

	public Integer getAlarmId() {
		return alarmId;
	}

	/**
	 * The Number setters take any numeric type and narrow it with intValue, so a value beyond int
	 * range wraps. Null stays null.
	 */
	public void setAlarmId(Number alarmId) {
		// Example: a Long 7 becomes Integer 7.
		this.alarmId = alarmId == null ? null : alarmId.intValue();
	}

	public Integer getOperatorId() {
		return operatorId;
	}

	public void setOperatorId(Number operatorId) {
		this.operatorId = operatorId == null ? null : operatorId.intValue();
	}

	public Timestamp getDateBegin() {
		return dateBegin;
	}

	public void setDateBegin(Timestamp dateBegin) {
		this.dateBegin = dateBegin;
	}

	public Timestamp getDateEnd() {
		return dateEnd;
	}

	public void setDateEnd(Timestamp dateEnd) {
		this.dateEnd = dateEnd;
	}

	public Integer getTimeRepeat() {
		return timeRepeat;
	}

	public void setTimeRepeat(Number timeRepeat) {
		this.timeRepeat = timeRepeat == null ? null : timeRepeat.intValue();
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setOperator(Operator operator) {
		this.operator = operator;
	}
}
