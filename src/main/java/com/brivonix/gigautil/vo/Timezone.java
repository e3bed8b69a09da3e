package com.brivonix.gigautil.vo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * A time zone (table timezones): start and end minute of each weekday, the controller code, and
 * whether holidays are allowed.
 */
@Table(name = "timezones")
public class Timezone implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The id comes from the timezones_seq sequence. Every numeric setter below narrows its Number
	 * with intValue and keeps null as null.
	 */
	@Id
	@SequenceGenerator(name = "timezones_seq")
	@Column(name = "timezone_id")
	private Integer timezoneId;

	/**
	 * code is the controller code and is separate from timezone_id, which is the table key.
	 */
	@Column(name = "code")
	private Integer code;

	/**
	 * Boolean, so a null holiday is possible and differs from false.
	 */
	@Column(name = "holiday")
	private Boolean holiday;

	@Column(name = "name")
	private String name;

	@Column(name = "parent_code")
	private Integer parentCode;

	/**
	 * Each weekday has its start and its end in separate columns, counted in minutes from the
	 * start of the day. For example, 08:30 is 8 × 60 + 30 = 510 and 18:00 is 18 × 60 = 1080.
	 */
	@Column(name = "sunday_start")
	private Integer sundayStart;

	@Column(name = "monday_start")
	private Integer mondayStart;

	@Column(name = "tuesday_start")
	private Integer tuesdayStart;

	@Column(name = "wednesday_start")
	private Integer wednesdayStart;

	@Column(name = "thursday_start")
	private Integer thursdayStart;

	@Column(name = "friday_start")
	private Integer fridayStart;

	@Column(name = "saturday_start")
	private Integer saturdayStart;

	/**
	 * The end columns pair with the start columns above by weekday. A null start or end leaves
	 * that day without a value.
	 */
	@Column(name = "sunday_end")
	private Integer sundayEnd;

	@Column(name = "monday_end")
	private Integer mondayEnd;

	@Column(name = "tuesday_end")
	private Integer tuesdayEnd;

	@Column(name = "wednesday_end")
	private Integer wednesdayEnd;

	@Column(name = "thursday_end")
	private Integer thursdayEnd;

	@Column(name = "friday_end")
	private Integer fridayEnd;

	@Column(name = "saturday_end")
	private Integer saturdayEnd;

	public Integer getTimezoneId() {
		return timezoneId;
	}

	public void setTimezoneId(Number timezoneId) {
		this.timezoneId = timezoneId == null ? null : timezoneId.intValue();
	}

	public Integer getCode() {
		return code;
	}

	public void setCode(Number code) {
		this.code = code == null ? null : code.intValue();
	}

	public Boolean getHoliday() {
		return holiday;
	}

	public void setHoliday(Boolean holiday) {
		this.holiday = holiday;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getParentCode() {
		return parentCode;
	}

	public void setParentCode(Number parentCode) {
		this.parentCode = parentCode == null ? null : parentCode.intValue();
	}

	public Integer getSundayStart() {
		return sundayStart;
	}

	/**
	 * Like every day setter, this truncates: a Double 510.9 is stored as 510, not rounded to 511.
	 */
	public void setSundayStart(Number sundayStart) {
		this.sundayStart = sundayStart == null ? null : sundayStart.intValue();
	}

	public Integer getMondayStart() {
		return mondayStart;
	}

	public void setMondayStart(Number mondayStart) {
		this.mondayStart = mondayStart == null ? null : mondayStart.intValue();
	}

	public Integer getTuesdayStart() {
		return tuesdayStart;
	}

	public void setTuesdayStart(Number tuesdayStart) {
		this.tuesdayStart = tuesdayStart == null ? null : tuesdayStart.intValue();
	}

	public Integer getWednesdayStart() {
		return wednesdayStart;
	}

	public void setWednesdayStart(Number wednesdayStart) {
		this.wednesdayStart = wednesdayStart == null ? null : wednesdayStart.intValue();
	}

	public Integer getThursdayStart() {
		return thursdayStart;
	}

	public void setThursdayStart(Number thursdayStart) {
		this.thursdayStart = thursdayStart == null ? null : thursdayStart.intValue();
	}

	public Integer getFridayStart() {
		return fridayStart;
	}

	public void setFridayStart(Number fridayStart) {
		this.fridayStart = fridayStart == null ? null : fridayStart.intValue();
	}

	public Integer getSaturdayStart() {
		return saturdayStart;
	}

	public void setSaturdayStart(Number saturdayStart) {
		this.saturdayStart = saturdayStart == null ? null : saturdayStart.intValue();
	}

	public Integer getSundayEnd() {
		return sundayEnd;
	}

	public void setSundayEnd(Number sundayEnd) {
		this.sundayEnd = sundayEnd == null ? null : sundayEnd.intValue();
	}

	public Integer getMondayEnd() {
		return mondayEnd;
	}

	public void setMondayEnd(Number mondayEnd) {
		this.mondayEnd = mondayEnd == null ? null : mondayEnd.intValue();
	}

	public Integer getTuesdayEnd() {
		return tuesdayEnd;
	}

	public void setTuesdayEnd(Number tuesdayEnd) {
		this.tuesdayEnd = tuesdayEnd == null ? null : tuesdayEnd.intValue();
	}

	public Integer getWednesdayEnd() {
		return wednesdayEnd;
	}

	public void setWednesdayEnd(Number wednesdayEnd) {
		this.wednesdayEnd = wednesdayEnd == null ? null : wednesdayEnd.intValue();
	}

	public Integer getThursdayEnd() {
		return thursdayEnd;
	}

	public void setThursdayEnd(Number thursdayEnd) {
		this.thursdayEnd = thursdayEnd == null ? null : thursdayEnd.intValue();
	}

	public Integer getFridayEnd() {
		return fridayEnd;
	}

	public void setFridayEnd(Number fridayEnd) {
		this.fridayEnd = fridayEnd == null ? null : fridayEnd.intValue();
	}

	public Integer getSaturdayEnd() {
		return saturdayEnd;
	}

	public void setSaturdayEnd(Number saturdayEnd) {
		this.saturdayEnd = saturdayEnd == null ? null : saturdayEnd.intValue();
	}
}
