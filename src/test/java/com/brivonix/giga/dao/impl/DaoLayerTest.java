package com.brivonix.giga.dao.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivonix.giga.connection.ConnectionFactory;
import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.database.DatabaseFixture;
import com.brivonix.gigaserver.bean.GroupBean;
import com.brivonix.gigaserver.persistence.SampleXML;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.vo.Control;
import com.brivonix.gigautil.vo.Group;
import com.brivonix.gigautil.vo.Holiday;
import com.brivonix.gigautil.vo.UsersController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The generic DAO layer, the test-data generator and the XML store. */
class DaoLayerTest {

	@BeforeAll
	static void database() throws Exception {
		// One database is made for the whole class, so rows added by one test are still there for
		// later ones.
		DatabaseFixture.recreate();
	}

	@Test
	void genericCrudRoundTrip() throws Exception {
		HolidayDAO dao = new HolidayDAO();
		Holiday holiday = new Holiday();
		holiday.setDay(25);
		holiday.setMonth(11);
		// create returns the stored object with its generated key filled in.
		Holiday created = (Holiday) dao.create(holiday);
		assertNotNull(created.getHolidayId());

		// The filter carries only the id, so it selects just this holiday whatever its day.
		Holiday filter = new Holiday();
		filter.setHolidayId(created.getHolidayId());
		created.setDay(24);
		// The update must change day to 24 and leave month at 11.
		dao.update(created);
		List<?> found = dao.list(filter);
		assertEquals(1, found.size());
		assertEquals(24, ((Holiday) found.get(0)).getDay().intValue());
		assertEquals(11, ((Holiday) found.get(0)).getMonth().intValue());

		dao.delete(created);
		assertTrue(dao.list(filter).isEmpty());
	}

	@Test
	void createLeavesANullKeyToTheDatabaseAndListsOnlyColumns() throws Exception {
		// Pointing the DAO at KeylessHoliday maps the holidays table with no sequence behind the
		// key.
		AnnotationDAO dao = new AnnotationDAO() {
			@Override
			protected Class getClassType() {
				return KeylessHoliday.class;
			}
		};
		// month, the first field mapped, is null; day is set
		KeylessHoliday holiday = new KeylessHoliday();
		holiday.setDay(29);
		dao.create(holiday);
		// Lists by the same object (day 29, null month and id). Exactly one row must come back,
		// carrying the key the database gave.
		List<?> found = dao.list(holiday);
		assertEquals(1, found.size());
		assertNotNull(((KeylessHoliday) found.get(0)).getHolidayId());
	}

	@Test
	void usersControllerDeletesRemoveOnlyTheRowsNamed() throws Exception {
		int a = Integer.parseInt(DatabaseFixture.column("insert into controllers (name, ip, model, ip_port, number_controller) values ('A', '127.0.7.1', 3, 7101, 71) returning controller_id").get(0));
		int b = Integer.parseInt(DatabaseFixture.column("insert into controllers (name, ip, model, ip_port, number_controller) values ('B', '127.0.7.2', 3, 7102, 72) returning controller_id").get(0));
		UsersControllerDAO dao = new UsersControllerDAO();
		// Rows on controller a with user numbers 1 and 2, and on controller b with number 1.
		for (int[] row : new int[][] {{a, 1}, {a, 2}, {b, 1}}) {
			dao.create(new UsersController(null, row[0], 1, null, row[1], null, null, null));
		}
		String rows = "select controller_id || '/' || user_number from users_controllers order by controller_id, user_number";
		// Deleting by the full key must remove only a/1.
		dao.delete(new UsersController(null, a, null, null, 1, null, null, null));
		assertEquals(List.of(a + "/2", b + "/1"), DatabaseFixture.column(rows));
		UsersController byController = new UsersController();
		byController.getPk().setControllerId(a);
		// With only the controller id set, deleteUC removes every remaining row of controller a.
		dao.deleteUC(byController, false);
		assertEquals(List.of(b + "/1"), DatabaseFixture.column(rows));
		// A key with nothing set is refused with DAOException instead of deleting all rows.
		assertThrows(DAOException.class, () -> dao.delete(new UsersController()));
		assertEquals(List.of(b + "/1"), DatabaseFixture.column(rows));
	}

	@Test
	void controlUpdateClearsItsUserNumber() throws Exception {
		String id = DatabaseFixture.column("insert into controls (serial, user_number, access_mode) values ('S41', 41, 1) returning control_id").get(0);
		// The control is updated with a null user number, so the stored 41 must become null.
		new ControlDAO().update(new Control(Integer.valueOf(id), "S41", null, null, 1, false));
		assertEquals(Arrays.asList((String) null), DatabaseFixture.column("select user_number from controls where control_id = " + id));
	}

	@Test
	void serverConnectionLogsInBesideTheDatabaseConnection() throws Exception {
		// Opens the shared connection first, so the check shows the server connection sits beside
		// it rather than replacing it.
		DatabaseFixture.column("select 1");
		try (Connection server = ConnectionFactory.getInstance().getConnectionOnlyServer();
				ResultSet rs = server.createStatement().executeQuery("select current_database()")) {
			assertTrue(rs.next());
			assertEquals("postgres", rs.getString(1));
			assertEquals(List.of("ipass"), DatabaseFixture.column("select current_database()"));
		}
	}

	/** The holidays table mapped with no sequence, so the database gives the key, and a constant. */
	@Table(name = "holidays")
	public static class KeylessHoliday {
		/**
		 * This is static and unmapped; only the annotated fields may reach the SQL.
		 */
		static final String KIND = "holiday";
		@Id
		@Column(name = "holiday_id")
		private Integer holidayId;
		@Column(name = "day")
		private Integer day;
		@Column(name = "month")
		private Integer month;

		public Integer getHolidayId() {
			return holidayId;
		}

		public void setHolidayId(Integer holidayId) {
			this.holidayId = holidayId;
		}

		public Integer getDay() {
			return day;
		}

		public void setDay(Integer day) {
			this.day = day;
		}

		public Integer getMonth() {
			return month;
		}

		public void setMonth(Integer month) {
			this.month = month;
		}
	}

	@Test
	void duplicateReachesTheBeanWithItsConstraintName() {
		Group group = new Group();
		group.setName("Staff");
		GroupBean bean = new GroupBean();
		// A second group with the same name must come back as an error naming the constraint
		// uq_groups_name.
		assertEquals(TypeResponseEnum.SUCCESS, ((Package) bean.create(group)).getType());
		Group again = new Group();
		again.setName("Staff");
		Package response = (Package) bean.create(again);
		assertEquals(TypeResponseEnum.ERROR, response.getType());
		assertEquals("uq_groups_name", response.getKeyMsg());
	}

	@Test
	void generatorInsertsItsControllers() throws Exception {
		// Runs the generator as from its command line. Its controllers are the ones named with the
		// prefix controller, 302 of them.
		AnnotationDAO.main(new String[0]);
		assertEquals(List.of("302"), DatabaseFixture.column("select count(*) from controllers where name like 'controller%'"));
	}

	@Test
	void sampleUserIsStoredInTheXmlFolder() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured and restored in finally, so a failing run does not leave
		// later output going to the buffer.
		System.setOut(new PrintStream(printed));
		try {
			SampleXML.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		File[] stored = new File("D:").listFiles();
		assertEquals(1, stored.length);
		assertEquals("null", printed.toString().trim());
	}
}
