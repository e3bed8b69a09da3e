package com.brivonix.gigautil.vo;

import java.io.Serializable;

/**
 * Scheduled backup settings kept in backup.properties: type 0 daily, 1 weekly, 2 monthly; the
 * hour, the Calendar day of week and the day of month of the run.
 */
public class Backup implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Fields start at 0, so an unset Backup reads as a daily run at hour 0 with day of month 0.
	 */
	private int type;

	private int hourOfDay;

	/**
	 * A java.util.Calendar constant, 1 for Sunday to 7 for Saturday.
	 */
	private int dayOfWeek;

	private int dayOfMonth;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getHourOfDay() {
		return hourOfDay;
	}

	public void setHourOfDay(int hourOfDay) {
		this.hourOfDay = hourOfDay;
	}

	public int getDayOfWeek() {
		return dayOfWeek;
	}

	public void setDayOfWeek(int dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	public int getDayOfMonth() {
		return dayOfMonth;
	}

	public void setDayOfMonth(int dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}
}
