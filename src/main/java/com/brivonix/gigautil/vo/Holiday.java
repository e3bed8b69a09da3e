package com.brivonix.gigautil.vo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * A holiday (table holidays): day of month and 0-based month, as in Calendar.MONTH.
 */
@Table(name = "holidays")
public class Holiday implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@SequenceGenerator(name = "holidays_seq")
	@Column(name = "holiday_id")
	private Integer holidayId;

	@Column(name = "day")
	private Integer day;

	@Column(name = "month")
	private Integer month;

	public Integer getHolidayId() {
		return holidayId;
	}

	public void setHolidayId(Number holidayId) {
		this.holidayId = holidayId == null ? null : holidayId.intValue();
	}

	public Integer getDay() {
		return day;
	}

	public void setDay(Number day) {
		// Numbers of any type are narrowed to int; null stays null.
		this.day = day == null ? null : day.intValue();
	}

	public Integer getMonth() {
		return month;
	}

	public void setMonth(Number month) {
		// Month is 0-based and day 1-based: 25 December is day 25, month 11. Nothing here checks
		// the ranges.
		this.month = month == null ? null : month.intValue();
	}
}
