package com.brivonix.gigaserver.business.commands;

import static com.brivonix.gigaserver.ServerFixture.until;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivonix.giga.database.DatabaseFixture;
import com.brivonix.gigaserver.ServerFixture;
import com.brivonix.gigaserver.communication.SessionContainer;
import com.brivonix.gigaserver.communication.controllers.Command;
import com.brivonix.gigaserver.communication.controllers.DispatcherStatus;
import com.brivonix.gigaserver.communication.controllers.SocketContainer;
import com.brivonix.gigaserver.control.controllers.ControllerConstants;
import com.brivonix.gigaserver.util.LoginDialog;
import com.brivonix.gigaserver.view.MainPanel;
import com.brivonix.gigautil.enumerator.FingerPrintEnrollEnum;
import com.brivonix.gigautil.enumerator.HierarchyStatusEnum;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.CriptoPwdUtil;
import com.brivonix.gigautil.vo.Blacklist;
import com.brivonix.gigautil.vo.Card;
import com.brivonix.gigautil.vo.Control;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.Doors;
import com.brivonix.gigautil.vo.FingerPrintEnroll;
import com.brivonix.gigautil.vo.Fingerprint;
import com.brivonix.gigautil.vo.HierarchiesController;
import com.brivonix.gigautil.vo.Hierarchy;
import com.brivonix.gigautil.vo.Holiday;
import com.brivonix.gigautil.vo.Operator;
import com.brivonix.gigautil.vo.SwitchDoor;
import com.brivonix.gigautil.vo.Synchronize;
import com.brivonix.gigautil.vo.Timezone;
import com.brivonix.gigautil.vo.User;
import com.brivonix.gigautil.vo.UserRecover;
import com.brivonix.gigautil.vo.Visit;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.ControllerDevice;

/**
 * The commands a client sends that the server passes on to door controllers: three stand-in
 * devices (mifare number 1, biometric number 2, vehicle number 3) entered in the controllers table,
 * the server window started as its start button starts it, and a client logged in over SSL.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ControllerCommandsTest {
	/**
	 * These are both the controller_id and the number_controller of the rows inserted below.
	 */
	private static final int MIFARE = 1, BIOMETRIC = 2, VEHICLE = 3;
	private static ControllerDevice mifare, biometric, vehicle;
	private static ServerFixture.Client client;
	private static Operator admin;

	@BeforeAll
	static void start() throws Exception {
		long seed = Long.parseLong(BundleUtil.getString("ipass.encrypt.seed"));
		mifare = new ControllerDevice(0, MIFARE, 3, 20, 1, seed);
		biometric = new ControllerDevice(0, BIOMETRIC, 2, 20, 1, seed);
		vehicle = new ControllerDevice(0, VEHICLE, 1, 20, 1, seed);
		mifare.start();
		biometric.start();
		vehicle.start();
		// The port was free a moment ago and nothing listens on it once the socket closes, so the
		// dock row points at a controller that never answers.
		int unplugged;
		try (ServerSocket s = new ServerSocket(0)) {
			unplugged = s.getLocalPort();
		}
		MainPanel panel = ServerFixture.window();
		// ip is unique in the table: the other two are reached by the name, which wins over the ip
		DatabaseFixture.execute("insert into controllers (controller_id, name, ip, dns, model, ip_port, number_controller, reader) values "
				+ "(1, 'Gate', '127.0.0.1', null, 3, " + mifare.getPort() + ", 1, true), "
				+ "(2, 'Lab', '127.0.0.2', 'localhost', 2, " + biometric.getPort() + ", 2, false), "
				+ "(3, 'Garage', '127.0.0.3', 'localhost', 1, " + vehicle.getPort() + ", 3, false), "
				+ "(4, 'Dock', '127.0.0.4', 'localhost', 4, " + unplugged + ", 4, false)");
		DatabaseFixture.execute("insert into doors (controller_id, name, address) values (1, 'In', 1), (1, 'Out', 2), (2, 'In', 1), (3, 'In', 1)");
		// the dock's device is unplugged: pushes to every controller name it as failed
		DatabaseFixture.execute("insert into operators_controllers values (1, 1), (1, 2), (1, 3), (1, 4)");
		// 99999 is the hierarchy that user() and visit() put every user on.
		DatabaseFixture.execute("insert into hierarchies_controllers values (99999, 1, 1, decode('0300000000000000', 'hex')), "
				+ "(99999, 2, 1, decode('0100000000000000', 'hex')), (99999, 3, 1, decode('0100000000000000', 'hex'))");
		// as the window does at creation, then logged in and started
		SocketContainer.getInstance().loadAllControllers();
		new LoginDialog(panel, true).autoLogin();
		panel.start();
		// Controller 4 is left out because it never connects. The others must be connected (status
		// 1) and report firmware "20" before the client logs in.
		until(() -> SocketContainer.getInstance().getAllDispatchers().stream().filter(d -> d.getController().getControllerId() < 4)
				.allMatch(d -> d.getConnectionStatus() == 1 && "20".equals(d.getController().getVersionFirmware())), 20);
		client = new ServerFixture.Client();
		Operator login = new Operator();
		login.setUserName("admin");
		login.setPassword("admin");
		// Login is command 0. The returned operator is kept for the synchronize-all test.
		admin = (Operator) client.call(0, login).getObject();
	}

	@AfterAll
	static void stop() throws Exception {
		// Null checks, because start() may have failed part way.
		if (client != null) {
			client.close();
		}
		ServerFixture.stop();
		for (ControllerDevice d : new ControllerDevice[] {mifare, biometric, vehicle}) {
			if (d != null) {
				d.stop();
			}
		}
	}

	/**
	 * The tests run in order and share state: user 50 from test 8 is used in tests 9 and 10, and
	 * test 6 stops and restarts the biometric device.
	 */
	@Test
	@Order(1)
	void usersWithCardsAndRemoteControlsReachTheirControllers() throws Exception {
		User ann = user(7, "Ann", "7001");
		client.send(1, ann);
		// Command 31 is the summary sent once the push to the controllers ends; reply() skips the
		// packages in between.
		Package summary = reply(client, 31);
		assertEquals(TypeResponseEnum.SUCCESS, summary.getType());
		assertEquals("ipass.msg.user", summary.getKeyMsg());
		byte[] onGate = mifare.getUser(7), onLab = biometric.getUser(7), onGarage = vehicle.getUser(7);
		// Bytes 4–7 hold the tag that user() builds: "A1B2C3" plus the number in hex, so 7 gives
		// A1 B2 C3 07. The garage gets the remote control instead, 00 AB CD 07.
		assertArrayEquals(new byte[] {(byte) 0xA1, (byte) 0xB2, (byte) 0xC3, 7}, Arrays.copyOfRange(onGate, 4, 8));
		assertArrayEquals(new byte[] {0, (byte) 0xAB, (byte) 0xCD, 7}, Arrays.copyOfRange(onGarage, 4, 8));
		assertEquals(pin(1234), u16(onGate, 8));
		assertEquals(pin(1234), u16(onLab, 8));
		// The access modes set in user(): 0x12 mifare, 0x06 fingerprint, 0x01 RFID.
		assertEquals(0x12, onGate[11] & 0xFF);
		assertEquals(0x06, onLab[11] & 0xFF);
		assertEquals(0x01, onGarage[11] & 0xFF);
		// doors 1 and 2 of the gate, door 1 elsewhere; finger 1 enrolled
		assertEquals(0xC0, onGate[13] & 0xFF);
		assertEquals(0x80, onLab[13] & 0xFF);
		assertEquals(1, onLab[21]);
		assertArrayEquals(ann.getFingerPrints().get(0).getTemplate(), biometric.getTemplate(7, 1));

		// The fully loaded user is sent back, so the update carries its cards and hierarchies as
		// stored.
		User stored = find("7001");
		stored.setPassword(4321);
		client.send(4, stored);
		assertEquals(TypeResponseEnum.SUCCESS, reply(client, 31).getType());
		assertEquals(pin(4321), u16(mifare.getUser(7), 8));
		assertEquals(pin(4321), u16(biometric.getUser(7), 8));

		User filter = new User();
		filter.setCpf("7001");
		client.send(18, filter);
		assertEquals(TypeResponseEnum.SUCCESS, reply(client, 31).getType());
		assertNull(mifare.getUser(7));
		assertNull(biometric.getUser(7));
		assertNull(vehicle.getUser(7));
		assertTrue(DatabaseFixture.column("select user_id from users where cpf = '7001'").isEmpty());
	}

	@Test
	@Order(2)
	void timezonesAndHolidaysReachEveryController() throws Exception {
		Timezone tz = new Timezone();
		tz.setName("Office");
		tz.setCode(5);
		tz.setHoliday(false);
		tz.setMondayStart(480);
		tz.setMondayEnd(1080);
		client.send(1, tz);
		tz = (Timezone) reply(client, 1).getObject();
		Package summary = reply(client, 31);
		// The result is ERROR only because the dock is unreachable; the other three are checked
		// below and do hold the timezone.
		assertEquals(TypeResponseEnum.ERROR, summary.getType());
		assertEquals(List.of("Dock"), names(summary));
		for (ControllerDevice d : new ControllerDevice[] {mifare, biometric, vehicle}) {
			byte[] r = d.getTimezone(5);
			assertEquals(0, r[0]);
			assertEquals(480, u16(r, 6));
			assertEquals(1080, u16(r, 8));
			assertEquals(0xFFFF, u16(r, 2));
		}
		client.send(3, tz);
		reply(client, 31);
		// A removed timezone reads back as 32 bytes of 0xFF.
		byte[] empty = new byte[32];
		Arrays.fill(empty, (byte) 0xFF);
		assertArrayEquals(empty, vehicle.getTimezone(5));

		Holiday christmas = new Holiday();
		christmas.setDay(25);
		// Calendar.DECEMBER is 11, and the devices report it 1-based as "12/25"; the (1, 0) row in
		// test 10 likewise reads "1/1".
		christmas.setMonth(Calendar.DECEMBER);
		client.send(1, christmas);
		christmas = (Holiday) reply(client, 1).getObject();
		assertEquals(List.of("Dock"), names(reply(client, 31)));
		assertEquals(List.of("12/25"), mifare.getHolidays());
		assertEquals(List.of("12/25"), biometric.getHolidays());
		client.send(3, christmas);
		reply(client, 31);
		assertTrue(vehicle.getHolidays().isEmpty());
	}

	@Test
	@Order(3)
	void hierarchyUpdateAndBlacklistMoveTheirUsers() throws Exception {
		Hierarchy night = new Hierarchy(null, "Night shift", false);
		// MODIFIED puts the hierarchy on a controller, and REMOVED (further down) takes it off.
		night.setHierarchiesControllers(new ArrayList<>(List.of(link(MIFARE, HierarchyStatusEnum.MODIFIED))));
		client.send(1, night);
		night = (Hierarchy) reply(client, 1).getObject();
		User bob = user(8, "Bob", "8001");
		bob.setHierarchieId(night.getHierarchyId());
		bob.setHierarchies(new ArrayList<>(List.of(night)));
		client.send(1, bob);
		reply(client, 31);
		assertNotNull(mifare.getUser(8));
		assertNull(biometric.getUser(8));

		night.setHierarchiesControllers(new ArrayList<>(List.of(link(MIFARE, HierarchyStatusEnum.REMOVED),
				link(BIOMETRIC, HierarchyStatusEnum.MODIFIED))));
		client.send(4, night);
		reply(client, 31);
		// until rather than an assert: the users move only after the summary has arrived.
		until(() -> biometric.getUser(8) != null && mifare.getUser(8) == null, 10);

		Blacklist entry = new Blacklist();
		entry.setUserId(find("8001").getUserId());
		set(entry, "status", "insert");
		Blacklist batch = new Blacklist();
		set(batch, "listAll", new ArrayList<>(List.of(entry)));
		client.send(4, batch);
		reply(client, 31);
		assertNull(biometric.getUser(8));
		// Command 2 lists the entries; the stored one is needed to mark it for deletion.
		Blacklist listed = (Blacklist) ((List<?>) client.call(2, new Blacklist()).getObject()).get(0);
		set(listed, "status", "delete");
		set(batch, "listAll", new ArrayList<>(List.of(listed)));
		client.send(4, batch);
		reply(client, 31);
		assertEquals(pin(1234), u16(biometric.getUser(8), 8));
	}

	@Test
	@Order(4)
	void openDoorsSendsTheBitmapAndTheNextLogCarriesTheUser() throws Exception {
		client.send(1, user(9, "Cid", "9001"));
		reply(client, 31);
		User cid = find("9001");
		cid.setPassword(1234);
		set(cid, "hierarchiesControllers", new ArrayList<>(List.of(link(MIFARE, HierarchyStatusEnum.CHECKED))));
		Controller gate = new Controller();
		gate.setControllerId(MIFARE);
		gate.setNumberController(MIFARE);
		gate.setDoors(new ArrayList<>(List.of(door(2))));
		SwitchDoor open = new SwitchDoor();
		set(open, "controller", gate);
		set(open, "user", cid);
		client.send(41, open);
		assertEquals(TypeResponseEnum.SUCCESS, reply(client, 41).getType());
		// The log arrives only after the server's next poll of the device, hence the wait.
		until(() -> !DatabaseFixture.column("select user_id from logs where type_id = 130 and controller_id = 1").isEmpty(), 15);
		assertEquals(List.of("9"), DatabaseFixture.column("select user_id from logs where type_id = 130 and controller_id = 1"));
		assertEquals(List.of("4000000000000000"), DatabaseFixture.column("select encode(doors, 'hex') from logs where type_id = 130"));
		// The device's log queue must be drained so that later tests start from an empty one.
		until(() -> mifare.getLogCount() == 0, 5);
	}

	@Test
	@Order(5)
	void mifareCardIsWrittenAndReadThroughTheReader() throws Exception {
		Card card = new Card();
		card.setTagId("A1B2C3D4");
		card.setCredit(150);
		card.setStartDate(new GregorianCalendar(2025, Calendar.JANUARY, 2, 8, 30).getTime());
		card.setEndDate(new GregorianCalendar(2026, Calendar.JUNE, 30, 18, 0).getTime());
		set(card, "accessWord", "0102030405");
		set(card, "controllerId", MIFARE);
		client.send(29, card);
		Package written = reply(client, 29);
		assertEquals(TypeResponseEnum.SUCCESS, written.getType());
		assertEquals("ipass.msg.write.mifare.tagid", written.getKeyMsg());
		// The L suffix is needed because 0xA1B2C3D4 is above Integer.MAX_VALUE; the tag text
		// "A1B2C3D4" is read as hex.
		assertEquals(150, mifare.getCard(0xA1B2C3D4L).credit);
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, mifare.getCard(0xA1B2C3D4L).word);

		Card read = new Card();
		read.setTagId("A1B2C3D4");
		set(read, "controllerId", MIFARE);
		client.send(34, read);
		Card got = (Card) reply(client, 34).getObject();
		assertEquals(150, got.getCredit().intValue());
		assertEquals(card.getStartDate(), got.getStartDate());
		assertEquals(card.getEndDate(), got.getEndDate());
	}

	@Test
	@Order(6)
	void fingerprintEnrolmentEndsWithTheStoredTemplate() throws Exception {
		List<Integer> steps = new ArrayList<>();
		FingerPrintEnroll step = enroll(FingerPrintEnrollEnum.ENROLL);
		// Each device step is acknowledged until SUCCESS; the size check stops a device that never
		// finishes after 10 steps.
		while (true) {
			client.send(33, step);
			FingerPrintEnroll answer = (FingerPrintEnroll) reply(client, 33).getObject();
			steps.add(answer.getCmd());
			if (answer.getCmd() == FingerPrintEnrollEnum.SUCCESS.getValue()) {
				assertArrayEquals(biometric.getTemplate(30, 3), (byte[]) get(answer, "template"));
				break;
			}
			assertTrue(steps.size() < 10);
			step = enroll(FingerPrintEnrollEnum.ACK);
		}
		assertEquals(List.of(1, 6, 2, 7, 3, 8, 10), steps);
		// a finger already enrolled is refused, and the device is polled for logs again
		client.send(33, enroll(FingerPrintEnrollEnum.ENROLL));
		Package refused = reply(client, 33);
		assertEquals(TypeResponseEnum.ERROR, refused.getType());
		assertEquals("ipass.duplicate.fingerprint.enroll", refused.getKeyMsg());
		// A new log taken off the device shows that polling resumed after the refusal.
		biometric.addLog(30, 3, 1);
		until(() -> biometric.getLogCount() == 0, 10);

		// the device drops off while it waits for the finger: the client is told the enrolment failed
		FingerPrintEnroll fourth = enroll(FingerPrintEnrollEnum.ENROLL);
		set(fourth, "indiceFP", 4);
		client.send(33, fourth);
		// The first reply is the device's prompt; stopping the device then brings the ERROR reply.
		reply(client, 33);
		biometric.stop();
		assertEquals(TypeResponseEnum.ERROR, reply(client, 33).getType());
		biometric.start();
		// The device takes time to reconnect, hence the 60 s limit; later tests need it connected
		// again.
		until(() -> SocketContainer.getInstance().getAllDispatchers().stream()
				.anyMatch(d -> d.getController().getControllerId() == BIOMETRIC && d.getConnectionStatus() == 1), 60);
	}

	@Test
	@Order(7)
	void visitIsSentInItsWindowAndRemovedAfterIt() throws Exception {
		client.send(1, user(40, "Host", "4001"));
		reply(client, 31);
		Timestamp from = new Timestamp(System.currentTimeMillis() - 60000), to = new Timestamp(System.currentTimeMillis() + 600000);
		Visit first = visit("Dan", 41, "4101", from, to), second = visit("Eve", 42, "4201", from, to);
		// Visitors are pushed only by the periodic visit validation, so waits here run up to 70 s.
		until(() -> mifare.getUser(41) != null && mifare.getUser(42) != null, 70);
		until(() -> DatabaseFixture.column("select status from visits order by visit_id").equals(List.of("2", "2")), 10);
		assertNotNull(biometric.getUser(41));

		// the client closes the second visit: its user leaves the controllers at once
		client.send(3, second);
		reply(client, 3);
		until(() -> mifare.getUser(42) == null && biometric.getUser(42) == null, 10);
		// the first one's window ends: the next validation removes its user and leaves it pending
		DatabaseFixture.execute("update users set preview_end = now() - interval '1 minute' where cpf = '4101'");
		until(() -> mifare.getUser(41) == null && biometric.getUser(41) == null, 70);
		until(() -> DatabaseFixture.column("select status from visits where visit_id = " + first.getVisitId()).equals(List.of("3")), 10);

		// a visitor with no cpf, whose visit has ended: no other user leaves the controllers (the
		// table is reordered with the host first, the user a lookup by no cpf would come to first)
		DatabaseFixture.execute("create index users_host_first on users ((cpf is distinct from '4001'))");
		DatabaseFixture.execute("cluster users using users_host_first");
		DatabaseFixture.execute("drop index users_host_first");
		assertEquals("40", DatabaseFixture.column("select user_number from users").get(0));
		assertNotNull(mifare.getUser(40));
		// User 900 has no cpf, and its window ended an hour ago.
		DatabaseFixture.execute("insert into users (user_id, user_number, name, preview_start, preview_end) values (900, 90, 'Hal', now() - interval '2 hour', now() - interval '1 hour')");
		DatabaseFixture.execute("insert into visits (visit_id, description, status) values (900, 'Ended', 2)");
		DatabaseFixture.execute("insert into users_visits (visit_id, user_id, responsable_id) values (900, 900, " + find("4001").getUserId() + ")");
		until(() -> DatabaseFixture.column("select status from visits where visit_id = 900").equals(List.of("3")), 70);
		assertNotNull(mifare.getUser(40));
	}

	@Test
	@Order(8)
	void synchronizeByUserAndByHierarchyRewritesWhatTheDatabaseHolds() throws Exception {
		client.send(1, user(50, "Fay", "5001"));
		reply(client, 31);
		// This changes the database behind the server's back, so only the synchronization can
		// bring 5555 to the devices.
		DatabaseFixture.execute("update users set password = 5555 where cpf = '5001'");
		Synchronize byUser = new Synchronize();
		set(byUser, "user", find("5001"));
		client.send(23, byUser);
		// A synchronization ends with command 27, not 31.
		Package done = reply(client, 27);
		assertEquals("ipass.msg.sync", done.getKeyMsg());
		assertEquals(TypeResponseEnum.SUCCESS, done.getType());
		assertEquals(pin(5555), u16(mifare.getUser(50), 8));
		assertEquals(pin(5555), u16(biometric.getUser(50), 8));

		DatabaseFixture.execute("update users set password = 6666 where cpf = '5001'");
		Synchronize byHierarchy = new Synchronize();
		set(byHierarchy, "hierarchy", new Hierarchy(99999, null, null));
		client.send(23, byHierarchy);
		assertEquals("ipass.msg.sync", reply(client, 27).getKeyMsg());
		// A sync by hierarchy finishes after its command 27 reply, so the check polls.
		until(() -> u16(mifare.getUser(50), 8) == pin(6666), 20);
	}

	@Test
	@Order(9)
	void userRecordWrittenAndReadBackIsInSyncWithTheDatabase() throws Exception {
		SynchronizeBI sync = new SynchronizeBI();
		for (int id : new int[] {MIFARE, BIOMETRIC, VEHICLE}) {
			assertTrue(diffUser(sync, id, 50).isEmpty(), "controller " + id);
		}
		// After a change in the database, the diff queues user 50 for rewriting. The password is
		// then set back to 6666, matching the devices for test 10.
		DatabaseFixture.execute("update users set password = 4444 where cpf = '5001'");
		assertEquals(50, diffUser(sync, MIFARE, 50).get(0).getUserNumber().intValue());
		assertEquals(50, diffUser(sync, BIOMETRIC, 50).get(0).getUserNumber().intValue());
		DatabaseFixture.execute("update users set password = 6666 where cpf = '5001'");
	}

	@Test
	@Order(10)
	void synchronizeAllOfTheOperatorsControllers() throws Exception {
		// the devices hold what the database lost, and lack what it gained behind the server's back
		client.send(1, user(60, "Gus", "6001"));
		reply(client, 31);
		Timezone late = new Timezone();
		late.setName("Late");
		late.setCode(9);
		late.setHoliday(true);
		late.setFridayStart(1200);
		late.setFridayEnd(1400);
		client.send(1, late);
		reply(client, 31);
		Timezone weekly = new Timezone();
		weekly.setName("Weekly");
		weekly.setCode(6);
		weekly.setHoliday(false);
		weekly.setMondayStart(60);
		weekly.setMondayEnd(120);
		client.send(1, weekly);
		reply(client, 31);
		// These edits go straight to the database, so only the full synchronization can reconcile
		// the devices.
		DatabaseFixture.execute("delete from users where cpf = '6001'");
		DatabaseFixture.execute("delete from timezones where code = 9");
		DatabaseFixture.execute("insert into holidays (day, month) values (1, 0)");
		DatabaseFixture.execute("update users set password = 7777 where cpf = '5001'");
		assertNotNull(vehicle.getUser(60));

		Synchronize all = new Synchronize();
		set(all, "operator", admin);
		// a second client stays connected meanwhile (a client leaving while the synchronization
		// starts its controllers ends the requester's handler: SynchronizeBI.synchronizeAll)
		try (ServerFixture.Client other = new ServerFixture.Client("127.0.0.2")) {
			Operator login = new Operator();
			login.setUserName("admin");
			login.setPassword("admin");
			other.call(0, login);
			client.send(23, all);
			until(() -> SessionContainer.getInstance().isSynchronizing(), 10);
			assertEquals("ipass.error.is.synchronizing", other.call(32, null).getKeyMsg());
			// the summary comes once every controller is done; it names the unplugged dock
			Package done = reply(client, 27, 900000);
			assertEquals(TypeResponseEnum.ERROR, done.getType());
			assertEquals("ipass.msg.sync", done.getKeyMsg());
			assertEquals(List.of("Dock"), names(done));
		}
		for (ControllerDevice d : new ControllerDevice[] {mifare, biometric, vehicle}) {
			assertNull(d.getUser(60));
			// A deleted timezone's record starts with 0xFF.
			assertEquals((byte) 0xFF, d.getTimezone(9)[0]);
			assertEquals(List.of("1/1"), d.getHolidays());
		}
		assertEquals(pin(7777), u16(mifare.getUser(50), 8));
		assertEquals(pin(7777), u16(biometric.getUser(50), 8));
		// Timezone 6's Monday start, 60, sits at bytes 6–7.
		assertEquals(60, u16(vehicle.getTimezone(6), 6));
	}

	/**
	 * Reads one user back from a controller through the server's dispatcher, as a synchronization
	 * does, and returns what the synchronization would then queue: the stored users to rewrite and
	 * the controller's users to remove.
	 */
	@SuppressWarnings("unchecked")
	private static List<User> diffUser(SynchronizeBI sync, int id, int number) throws Exception {
		DispatcherStatus d = SocketContainer.getInstance().getActiveDispatcherByController(id);
		Command cmd = new Command();
		cmd.setCommandType(ControllerConstants.RETRIEVE_USER);
		cmd.setDestination(id);
		cmd.setPayload(new UserBI().getRetrievePayload((short) number, 1));
		RetrieveUserResponseHandler handler = new RetrieveUserResponseHandler(number);
		// The lock is taken before the command goes out, and wait gives it up. After 20 s at most
		// the size assertion below catches a missing answer.
		synchronized (handler) {
			sync.invokeCommand(d, cmd, new Package(), handler);
			handler.wait(20000);
		}
		ArrayList<UserRecover> read = new ArrayList<>(handler.getUsers());
		assertEquals(1, read.size());
		ArrayList<User> stored = (ArrayList<User>) call(sync, "loadUsersFromDAO", d.getController());
		// Only the one user is kept, so the diff compares that user alone.
		stored.removeIf(u -> u.getUserNumber() != number);
		ArrayList<User> insert = new ArrayList<>();
		ArrayList<UserRecover> delete = new ArrayList<>();
		Method diff = SynchronizeBI.class.getDeclaredMethod("diffUsers", ArrayList.class, ArrayList.class, ArrayList.class,
				ArrayList.class, Controller.class, ArrayList.class, ArrayList.class);
		diff.setAccessible(true);
		diff.invoke(sync, read, stored, insert, delete, d.getController(), call(sync, "retrieveUsersControllersFromDAO"),
				call(sync, "loadTimezonesFromDAO", d.getController()));
		assertTrue(delete.isEmpty());
		return insert;
	}

	private static Object call(Object o, String name, Object... args) throws Exception {
		// This takes the first declared method with that name and argument count. Inherited
		// methods are not searched.
		for (Method m : o.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(o, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** A user on the free hierarchy with a card, a remote control and finger 1. */
	private static User user(int number, String name, String cpf) {
		User u = new User();
		u.setName(name);
		u.setCpf(cpf);
		u.setType("Employee");
		u.setUserNumber(number);
		u.setPassword(1234);
		u.setPassback(true);
		u.setAccessModeMifare(0x12);
		u.setAccessModeFP(0x06);
		u.setAccessModeRFID(0x01);
		u.setHierarchieId(99999);
		u.setHierarchies(new ArrayList<>(List.of(new Hierarchy(99999, null, null))));
		// For number 7 the tag is "A1B2C307" and the remote control "00ABCD07", which the device
		// checks in test 1 look for.
		u.setCards(new ArrayList<>(List.of(new Card(null, String.format("A1B2C3%02X", number), null, null, number, 0x12, true, null))));
		u.setRemoteControl(new ArrayList<>(List.of(new Control(null, String.format("00ABCD%02X", number), null, number, 0x01, true))));
		// A 498-byte template filled with the user number, so each user's template is distinct.
		byte[] template = new byte[498];
		Arrays.fill(template, (byte) number);
		u.setFingerPrints(new ArrayList<>(List.of(new Fingerprint(null, 1, template, false, null))));
		return u;
	}

	/** A visitor (pushed only by the visit validation) and the visit the host receives. */
	private Visit visit(String name, int number, String cpf, Timestamp from, Timestamp to) throws Exception {
		User guest = new User();
		guest.setName(name);
		guest.setCpf(cpf);
		guest.setType("Visitor");
		guest.setUserNumber(number);
		guest.setPassword(1111);
		guest.setPassback(true);
		guest.setAccessModeMifare(0x02);
		guest.setAccessModeFP(0x02);
		guest.setAccessModeRFID(0);
		guest.setHierarchieId(99999);
		guest.setHierarchies(new ArrayList<>(List.of(new Hierarchy(99999, null, null))));
		guest.setVisit(true);
		client.send(1, guest);
		User created = (User) reply(client, 1).getObject();
		created.setPreviewStart(from);
		created.setPreviewEnd(to);
		Visit v = new Visit();
		v.setDescription("Meeting");
		v.setCompany("Acme");
		v.setPreviewStart(from);
		v.setPreviewEnd(to);
		v.setCpf(cpf);
		v.setResponsableId(find("4001").getUserId());
		set(v, "visitUser", created);
		Visit stored = (Visit) client.call(1, v).getObject();
		set(stored, "visitUser", created);
		return stored;
	}

	private static FingerPrintEnroll enroll(FingerPrintEnrollEnum cmd) throws Exception {
		FingerPrintEnroll e = new FingerPrintEnroll();
		e.setCmd(cmd.getValue());
		set(e, "controllerID", BIOMETRIC);
		set(e, "userNumber", 30);
		set(e, "indiceFP", 3);
		return e;
	}

	private static HierarchiesController link(int controller, HierarchyStatusEnum status) throws Exception {
		HierarchiesController hc = new HierarchiesController(null, controller, 1, new byte[] {1, 0, 0, 0, 0, 0, 0, 0});
		set(hc, "moficationStatus", status);
		return hc;
	}

	private static Doors door(int address) {
		Doors d = new Doors();
		d.setAddress(address);
		return d;
	}

	/** The user as the client lists it, fully loaded. */
	private static User find(String cpf) throws Exception {
		User filter = new User();
		filter.setCpf(cpf);
		return (User) ((List<?>) client.call(2, filter).getObject()).get(0);
	}

	/** The controllers a summary names as failed. */
	private static List<String> names(Package summary) {
		List<String> l = new ArrayList<>();
		for (Object c : (List<?>) summary.getObject()) {
			l.add(((Controller) c).getName());
		}
		return l;
	}

	private static int pin(int password) {
		// Masked to 16 bits, the two bytes a device keeps, to compare with u16.
		return CriptoPwdUtil.XORNumber(password) & 0xFFFF;
	}

	private static int u16(byte[] b, int at) {
		// Big-endian: the bytes 0x04, 0xD2 give 1234.
		return (b[at] & 0xFF) << 8 | (b[at + 1] & 0xFF);
	}

	/** Sets a field the client program fills and the server only reads. */
	private static void set(Object o, String field, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(o, value);
	}

	private static Object get(Object o, String field) throws Exception {
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(o);
	}

	private static Package reply(ServerFixture.Client c, int command) throws Exception {
		return reply(c, command, 60000);
	}

	/** Reads until a package of that command arrives, skipping echoes of other commands. */
	private static Package reply(ServerFixture.Client c, int command, long timeout) throws Exception {
		// The deadline is checked only when a read times out, so the wait can run up to one socket
		// timeout (30 s) past it. Packages with other commands keep the loop going.
		long end = System.currentTimeMillis() + timeout;
		while (true) {
			try {
				Package p = c.read();
				if (p.getCommand() == command) {
					// the synchronizing flag is lowered just after command 27 is sent
					until(() -> command != 27 || !SessionContainer.getInstance().isSynchronizing(), 10);
					return p;
				}
			} catch (SocketTimeoutException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
			}
		}
	}
}
