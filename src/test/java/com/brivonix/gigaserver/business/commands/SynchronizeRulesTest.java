package com.brivonix.gigaserver.business.commands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.brivonix.gigaserver.communication.controllers.DispatcherStatus;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.Holiday;
import com.brivonix.gigautil.vo.Timezone;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The diffs a synchronization by controller computes between what a controller returned and what
 * the database holds: what is queued for insert and what for removal.
 */
class SynchronizeRulesTest {

	@Test
	void holidaysDiffAcrossTheControllersOneBasedMonths() throws Exception {
		// the database counts months from 0, the controller from 1
		ArrayList<Holiday> onController = new ArrayList<>(List.of(holiday(1, 1), holiday(5, 20)));
		// Month 0 day 1 here matches the controller's month 1 day 1, so only 11/25 is new, and
		// only the controller's 5/20 is left over.
		ArrayList<Holiday> stored = new ArrayList<>(List.of(holiday(0, 1), holiday(11, 25)));
		ArrayList<Holiday> insert = new ArrayList<>(), delete = new ArrayList<>();
		diff("diffHolidays", onController, stored, insert, delete);
		assertEquals(List.of(stored.get(1)), insert);
		assertEquals(1, delete.size());
		// the removal names the controller's own holiday, 20 May
		assertArrayEquals(new byte[] {5, 20}, new HolidayBI().getRemoveHolidayPayload(delete.get(0)));
		// The configure payload turns the month back to one-based: database month 11 goes out as
		// 12.
		assertArrayEquals(new byte[] {1, 12, 25}, new HolidayBI().getConfigureHolidayPayload(insert.get(0)));
	}

	@Test
	void timezonesDiffByCodeAndEveryDay() throws Exception {
		// as read back: days the controller holds no time for are null, as in the database
		Timezone same = timezone(2, 480, 1080), changed = timezone(3, 480, 1080), free = timezone(0, 0, 1439);
		// Only Thursday's end now differs from the controller's code 3, and that is enough to
		// queue it for insert again.
		changed.setThursdayEnd(1200);
		ArrayList<Timezone> onController = new ArrayList<>(List.of(timezone(2, 480, 1080), timezone(3, 480, 1080),
				timezone(0, 0, 1000), timezone(7, 60, 120)));
		ArrayList<Timezone> stored = new ArrayList<>(List.of(same, changed, free, timezone(4, 600, 660)));
		ArrayList<Timezone> insert = new ArrayList<>(), delete = new ArrayList<>();
		diff("diffTimezones", onController, stored, insert, delete);
		// code 0 is never written; a code the database lacks is removed
		assertEquals(List.of(changed, stored.get(3)), insert);
		assertEquals(1, delete.size());
		assertEquals(7, delete.get(0).getCode().intValue());
	}

	@Test
	void readsFromAControllerThatDroppedOffEndAtOnceWithNothingRead() {
		// as the container leaves a controller whose connection dropped: no dispatcher to send by
		Controller dropped = new Controller();
		dropped.setNumberController(7);
		DispatcherStatus status = new DispatcherStatus();
		status.setController(dropped);
		SynchronizeBI sync = new SynchronizeBI();
		// The preemptive timeout makes a read that waits for an answer that never comes fail
		// rather than hang the run.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			for (String read : new String[] {"retrieveTimezonesFromController", "retrieveHolidaysFromController",
					"retrieveUsersFromController"}) {
				Method m = SynchronizeBI.class.getDeclaredMethod(read, Controller.class, DispatcherStatus.class);
				m.setAccessible(true);
				assertEquals(List.of(), m.invoke(sync, dropped, status), read);
			}
		});
	}

	private static Holiday holiday(int month, int day) {
		Holiday h = new Holiday();
		h.setMonth(month);
		h.setDay(day);
		return h;
	}

	/** Monday to Friday from start to end, weekend empty. */
	private static Timezone timezone(int code, int start, int end) {
		Timezone tz = new Timezone();
		tz.setCode(code);
		tz.setHoliday(false);
		tz.setMondayStart(start);
		tz.setTuesdayStart(start);
		tz.setWednesdayStart(start);
		tz.setThursdayStart(start);
		tz.setFridayStart(start);
		tz.setMondayEnd(end);
		tz.setTuesdayEnd(end);
		tz.setWednesdayEnd(end);
		tz.setThursdayEnd(end);
		tz.setFridayEnd(end);
		return tz;
	}

	private static void diff(String name, ArrayList<?> onController, ArrayList<?> stored, ArrayList<?> insert,
			ArrayList<?> delete) throws Exception {
		// The lookup is by exact parameter types, so each diff method must keep four ArrayList
		// parameters, taken in the order the tests pass them: controller, database, insert,
		// delete.
		Method m = SynchronizeBI.class.getDeclaredMethod(name, ArrayList.class, ArrayList.class, ArrayList.class, ArrayList.class);
		m.setAccessible(true);
		m.invoke(new SynchronizeBI(), onController, stored, insert, delete);
	}
}
