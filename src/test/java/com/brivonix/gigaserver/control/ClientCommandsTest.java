package com.brivonix.gigaserver.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivonix.giga.database.DatabaseFixture;
import com.brivonix.gigaserver.ServerFixture;
import com.brivonix.gigaserver.ServerFixture.Client;
import com.brivonix.gigaserver.business.commands.ControllerCommandDelegate;
import com.brivonix.gigaserver.business.commands.SynchronizeBI;
import com.brivonix.gigaserver.communication.SessionContainer;
import com.brivonix.gigaserver.communication.SocketHandler;
import com.brivonix.gigautil.enumerator.HierarchyStatusEnum;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.vo.Card;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.Doors;
import com.brivonix.gigautil.vo.Function;
import com.brivonix.gigautil.vo.Group;
import com.brivonix.gigautil.vo.HierarchiesController;
import com.brivonix.gigautil.vo.Hierarchy;
import com.brivonix.gigautil.vo.LogType;
import com.brivonix.gigautil.vo.OnlineMonitoring;
import com.brivonix.gigautil.vo.Operator;
import com.brivonix.gigautil.vo.Report;
import com.brivonix.gigautil.vo.StatusControllers;
import com.brivonix.gigautil.vo.SwitchDoor;
import com.brivonix.gigautil.vo.Synchronize;
import com.brivonix.gigautil.vo.User;
import com.brivonix.gigautil.vo.UsersController;
import com.brivonix.gigautil.vo.Vehicle;
import com.brivonix.gigautil.vo.Visit;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The commands of the client socket, sent over a real SSL connection to the server as
 * MainPanel.start opens it, with no controller connected (the admin's controller 90 has no device).
 */
class ClientCommandsTest {

	private static Client admin;

	@BeforeAll
	static void start() throws Exception {
		// Controller 90 is linked to operator 1, so it is among the admin's controllers. The
		// monitoring test looks for id 90, and the synchronization test uses it as the controller
		// that never answers.
		ServerFixture.started("insert into controllers (controller_id, name, ip, model, ip_port, number_controller) values (90, 'Unplugged', '127.0.9.1', 3, 9, 90)",
				"insert into operators_controllers values (1, 90)");
		// Every helper that uses the admin sends on this session. Tests that open another
		// connection from the same address replace it through reconnectAdmin.
		admin = login("admin", "admin");
	}

	@AfterAll
	static void stop() throws Exception {
		admin.close();
		ServerFixture.stop();
	}

	/**
	 * The server keeps one connection per client address: a test's second connection ends the
	 * admin's, which then connects again.
	 */
	private static void reconnectAdmin() throws Exception {
		// The server may already have ended this connection, so login always opens a new Client
		// instead of reusing it.
		admin.close();
		admin = login("admin", "admin");
	}

	private static Client login(String userName, String password) throws Exception {
		Client client = new Client();
		// Command 0 is the login. A refusal fails here, so callers only ever get a logged-in
		// client.
		assertEquals(TypeResponseEnum.SUCCESS, call(client, 0, operator(userName, password)).getType());
		return client;
	}

	/** Sends one request and reads up to its reply, passing over pushes of other commands. */
	private static Package call(Client client, int command, Object object) throws Exception {
		client.send(command, object);
		// Replies are matched by command number only. Two requests of the same command in flight
		// at once would take each other's replies, so callers send one at a time.
		return client.await(reply -> reply.getCommand() == command);
	}

	private static Package ok(int command, Object object) throws Exception {
		Package reply = call(admin, command, object);
		// The server's message key is the assertion message, so a failure shows why the server
		// refused.
		assertEquals(TypeResponseEnum.SUCCESS, reply.getType(), reply.getKeyMsg());
		return reply;
	}

	private static void error(String keyMsg, int command, Object object) throws Exception {
		Package reply = call(admin, command, object);
		assertEquals(TypeResponseEnum.ERROR, reply.getType());
		assertEquals(keyMsg, reply.getKeyMsg());
	}

	private static List<?> list(int command, Object filter) throws Exception {
		// The cast holds only for list commands; any other reply object fails here.
		return (List<?>) ok(command, filter).getObject();
	}

	private static Operator operator(String userName, String password) {
		Operator operator = new Operator();
		operator.setUserName(userName);
		operator.setPassword(password);
		return operator;
	}

	private static Group group(String name) {
		Group group = new Group();
		group.setName(name);
		return group;
	}

	/** A controller with one door, linked to the admin. */
	private static Controller controller(String ip, int number, int model) throws Exception {
		Controller controller = new Controller();
		controller.setName("C" + number);
		controller.setIp(ip);
		// The port follows the number, e.g. controller 81 gets port 5081.
		controller.setIpPort(5000 + number);
		controller.setModel(model);
		controller.setNumberController(number);
		// Only the operator id is sent; it links the new controller to operator 1.
		controller.setOperator(new Operator());
		controller.getOperator().setOperatorId(1);
		Doors door = new Doors();
		door.setName("Door");
		door.setAddress(1);
		controller.setDoors(new ArrayList<Doors>(List.of(door)));
		// Command 1 creates. The reply carries the generated id, which links and filters need
		// later.
		return (Controller) ok(1, controller).getObject();
	}

	private static Hierarchy hierarchy(String name, Controller... controllers) throws Exception {
		Hierarchy hierarchy = new Hierarchy();
		hierarchy.setName(name);
		hierarchy.setCustom(false);
		hierarchy.setHierarchiesControllers(links(controllers));
		return (Hierarchy) ok(1, hierarchy).getObject();
	}

	private static ArrayList<HierarchiesController> links(Controller... controllers) {
		ArrayList<HierarchiesController> links = new ArrayList<HierarchiesController>();
		for (Controller controller : controllers) {
			// A link takes the controller's id, so pass controllers that were saved or have their
			// id set. Every link gets the same byte array.
			HierarchiesController link = new HierarchiesController(null, controller.getControllerId(), 1, new byte[] {(byte) 0x80, 0, 0, 0, 0, 0, 0, 0});
			// The server acts on a link by its status. updatingAHierarchyRebuildsTheUsersAccess
			// marks one REMOVED to drop it.
			link.setMoficationStatus(HierarchyStatusEnum.MODIFIED);
			links.add(link);
		}
		return links;
	}

	/** A user with one card, PIN 1234, Mifare access, in the given hierarchy. */
	private static User user(String name, int number, String cpf, String tag, Hierarchy hierarchy) {
		// The database is shared by all tests of the class. Number, CPF and tag must not repeat
		// those of a user still stored, or the unique keys refuse the user.
		User user = new User();
		user.setName(name);
		user.setUserNumber(number);
		user.setCpf(cpf);
		user.setType("Employee");
		user.setPassword(1234);
		// Mode 2 lets the door open. openDoorsChecksPinTimezoneHolidayAndAccessMode sets 0 to see
		// the refusal.
		user.setAccessModeMifare(2);
		user.setHierarchieId(hierarchy.getHierarchyId());
		user.setHierarchies(new ArrayList<Hierarchy>(List.of(hierarchy)));
		Card card = new Card();
		card.setTagId(tag);
		card.setUserNumber(number);
		card.setPanicChar("A");
		user.setCards(new ArrayList<Card>(List.of(card)));
		return user;
	}

	private static List<Integer> controllersOf(User user) throws Exception {
		UsersController filter = new UsersController();
		filter.setUserId(user.getUserId());
		return controllerIds(filter);
	}

	/** The controller ids of the user or hierarchy links a list answers. */
	private static List<Integer> controllerIds(Object filter) throws Exception {
		List<Integer> ids = new ArrayList<Integer>();
		for (Object link : list(2, filter)) {
			// Any link type other than these two fails the cast.
			ids.add(link instanceof UsersController ? ((UsersController) link).getPk().getControllerId()
					: ((HierarchiesController) link).getPk().getControllerId());
		}
		return ids;
	}

	@Test
	void aHandlerLeftWithoutItsSocketDoesNotStopNewClients() throws Exception {
		// a close that fails leaves the handler in the session list with no socket
		Field socket = SocketHandler.class.getDeclaredField("_sslSocket");
		socket.setAccessible(true);
		// This also empties the admin's own handler, which is why the admin connects again before
		// the ping.
		for (SocketHandler handler : SessionContainer.getInstance().getSocketHandlers()) {
			socket.set(handler, null);
		}
		reconnectAdmin();
		// Command 32 is the ping. A reply proves the new connection is served.
		ok(32, null);
	}

	@Test
	void aClientThatFailsOrStallsBeforeItsFirstPackageHoldsUpNoOther() throws Exception {
		// A second loopback address keeps these connections apart from the admin's.
		InetAddress other = InetAddress.getByName("127.0.0.18");
		int port = Integer.parseInt(BundleUtil.getString("ipass.socketserver.port"));
		// one connection ends before the TLS handshake; another shakes hands and sends no stream header
		new Socket("localhost", port, other, 0).close();
		try (SSLSocket stalled = (SSLSocket) SSLSocketFactory.getDefault().createSocket("localhost", port, other, 0)) {
			// Bounds any read on the stalled socket, so a server that never answers cannot hang
			// the test.
			stalled.setSoTimeout(30000);
			stalled.startHandshake();
			// The stalled connection is still open here, inside the try.
			reconnectAdmin();
			ok(32, null);
		}
	}

	@Test
	void loginBindsTheSessionToTheConnection() throws Exception {
		try (Client client = new Client()) {
			Package refused = call(client, 0, operator("admin", "wrong"));
			assertEquals(TypeResponseEnum.ERROR, refused.getType());
			// the refusal carries no operator record
			assertNull(refused.getObject());
			// Command 38 answers the session's operator; id 1 is the admin's row.
			Operator session = (Operator) call(client, 38, operator("admin", "admin")).getObject();
			assertEquals(1, session.getOperatorId().intValue());
			// monitoring finds the operator among the sessions, so it works only while logged in
			assertEquals(TypeResponseEnum.SUCCESS, call(client, 21, session).getType());
			// Its reply is not checked: it only ends the monitoring started above before the
			// logout.
			call(client, 22, session);
			// Command 12 ends the session, so the next monitoring request is refused.
			assertEquals(TypeResponseEnum.SUCCESS, call(client, 12, session).getType());
			assertEquals("ipass.erro.enable.monitoring", call(client, 21, session).getKeyMsg());
		} finally {
			// This client shares the admin's address, so its connection ended the admin's.
			reconnectAdmin();
		}
	}

	@Test
	void createListSearchUpdateExistDelete() throws Exception {
		Group created = (Group) ok(1, group("Crud staff")).getObject();
		assertNotNull(created.getGroupId());
		assertTrue(list(2, new Group()).contains(created));
		// The pattern is lower case and the name is not. The size of 1 also needs no other group
		// name containing it in the shared database.
		assertEquals(1, list(5, group("%crud%")).size());
		created.setDescription("all of them");
		assertEquals("all of them", ((Group) ok(4, created).getObject()).getDescription());
		// Command 19 asks whether the row exists. After the delete it answers the group's removed
		// key.
		ok(19, created);
		ok(3, created);
		error("ipass.group.removed.table", 19, created);

		// Only the id is set; function 2 must already exist in the database.
		ok(19, new Function(2, null));
		Card card = new Card();
		card.setTagId("CRUD1");
		assertEquals("CRUD1", ((Card) ok(1, card).getObject()).getTagId());

		OnlineMonitoring monitoring = (OnlineMonitoring) ok(1, new OnlineMonitoring()).getObject();
		assertNotNull(monitoring.getOnlineMonitoringId());
		monitoring.setDescription("updated");
		ok(4, monitoring);
		// This takes the first row as the one just updated. The check after the delete expects no
		// row at all, so no other test may leave one.
		assertEquals("updated", ((OnlineMonitoring) list(2, new OnlineMonitoring()).get(0)).getDescription());
		ok(3, monitoring);
		assertTrue(list(2, new OnlineMonitoring()).isEmpty());
	}

	@Test
	void updatesKeepWhatTheySendAndLeaveWhatTheyRemove() throws Exception {
		// the administrator sent without a password keeps the stored one
		Operator administrator = operator("admin", null);
		administrator.setOperatorId(1);
		administrator.setName("Administrator");
		administrator.setDescription("Administrator");
		administrator.setEmail("admin@admin.com");
		administrator.setLevelId(1);
		try {
			ok(4, administrator);
			ok(32, null);
			// Read straight from the table: the value is the one stored before the update.
			assertEquals(List.of("YWRtaW4="), DatabaseFixture.column("select password from operators where operator_id = 1"));
		} finally {
			// Restores the stored password, so later logins as admin work whatever the update did.
			DatabaseFixture.execute("update operators set password = 'YWRtaW4=' where operator_id = 1");
		}

		// a new card and a vehicle that uses it, in one update
		User user = (User) ok(1, user("Driver", 801, "80100000000", "DRV801", hierarchy("Driver"))).getObject();
		Card card = new Card();
		card.setTagId("DRV802");
		card.setUserNumber(802);
		card.setPanicChar("B");
		user.getCards().add(card);
		Vehicle car = new Vehicle();
		car.setNumberPlate("DRV8020");
		// The vehicle refers to a card that is not yet stored. The assertion below checks that the
		// vehicle got that card's new id.
		car.setCard(card);
		user.setVehicles(new ArrayList<Vehicle>(List.of(car)));
		ok(4, user);
		assertEquals(DatabaseFixture.column("select card_id from cards where tag_id = 'DRV802'"),
				DatabaseFixture.column("select card_id from vehicles where number_plate = 'DRV8020'"));
		// (every new controller links the users whose access mode allows it: the user leaves first)
		ok(3, user);

		// a door added and removed again in one update
		Controller controller = controller("127.0.8.1", 81, 3);
		Doors spare = new Doors();
		spare.setName("Spare");
		spare.setAddress(2);
		// Set through its private field. A door marked for removal and never stored is dropped, so
		// the reply and the table keep only the first door.
		Field remove = Doors.class.getDeclaredField("remove");
		remove.setAccessible(true);
		remove.set(spare, true);
		controller.getDoors().add(spare);
		assertEquals(1, ((Controller) ok(4, controller).getObject()).getDoors().size());
		assertEquals(List.of("1"), DatabaseFixture.column("select count(*) from doors where controller_id = " + controller.getControllerId()));
	}

	@Test
	void duplicatesAndMissingRowsAnswerTheKeysTheBeansMap() throws Exception {
		Hierarchy hierarchy = hierarchy("Duplicates");
		ok(1, user("Dup one", 401, "40100000000", "DUP401", hierarchy));
		// Each user repeats exactly one unique value of the first (number, CPF, tag) and differs
		// in the others. The expected key therefore names the one constraint hit.
		error("uq_users_user_number", 1, user("Dup two", 401, "40200000000", "DUP402", hierarchy));
		error("uq_users_cpf", 1, user("Dup three", 403, "40100000000", "DUP403", hierarchy));
		error("uq_cards_tag_id", 1, user("Dup four", 404, "40400000000", "DUP401", hierarchy));
		ok(1, group("Duplicates"));
		error("uq_groups_name", 1, group("Duplicates"));
		User missing = new User();
		// 9999 is an id no test creates.
		missing.setUserId(9999);
		error("ipass.user.removed.table", 19, missing);
		Controller gone = new Controller();
		gone.setControllerId(9999);
		error("ipass.controller.removed.table", 19, gone);
		Vehicle vehicle = new Vehicle();
		vehicle.setVehicleId(9999);
		error("ipass.vehicle.removed.table", 19, vehicle);
	}

	@Test
	void listsAreFilteredByTheSession() throws Exception {
		Controller own = controller("127.0.1.1", 11, 3);
		Operator maria = operator("maria", "bWFyaWE=");
		maria.setName("Maria");
		// One log type and no controllers: the lists below show only those for this session.
		maria.setLevelId(1);
		LogType valid = new LogType();
		valid.setTypeId(3);
		maria.setTypes(new ArrayList<LogType>(List.of(valid)));
		maria.setControllers(new ArrayList<Controller>());
		ok(1, maria);
		try (Client client = login("maria", "maria")) {
			Package controllers = call(client, 2, new Controller());
			assertTrue(((List<?>) controllers.getObject()).isEmpty());
			List<?> types = (List<?>) call(client, 2, new LogType()).getObject();
			assertEquals(1, types.size());
			assertEquals(3, ((LogType) types.get(0)).getTypeId().intValue());
		} finally {
			reconnectAdmin();
		}
		assertTrue(list(2, new Controller()).contains(own));
		// The admin is not filtered by the types given above and sees all eleven.
		assertEquals(11, list(2, new LogType()).size());
	}

	@Test
	void deleteUserFromControllersControllerByIpAndNextNumber() throws Exception {
		// Command 10 answers the next free user number as a Long.
		long next = (Long) ok(10, null).getObject();
		User user = (User) ok(1, user("Next", (int) next, "10100000000", "NEXT1", hierarchy("Next"))).getObject();
		// The next number follows the highest stored one: if next is 802, storing user 802 makes
		// it 803, and deleting that user makes it 802 again.
		assertEquals(next + 1, ok(10, null).getObject());
		User filter = new User();
		filter.setUserId(user.getUserId());
		// Command 18 deletes the user. Repeating it answers the removed key, and a non-user object
		// is refused.
		ok(18, filter);
		assertTrue(list(2, filter).isEmpty());
		error("ipass.user.removed.table", 18, filter);
		assertEquals(TypeResponseEnum.ERROR, call(admin, 18, group("Not a user")).getType());
		assertEquals(next, ok(10, null).getObject());

		Controller controller = controller("127.0.2.1", 21, 3);
		Controller byIp = new Controller();
		byIp.setIp("127.0.2.1");
		// Command 39 answers the id of the controller with that IP; an unknown IP answers the key
		// below.
		assertEquals(controller.getControllerId(), ok(39, byIp).getObject());
		byIp.setIp("127.0.2.99");
		error("ipass.controller.exist", 39, byIp);
	}

	@Test
	void reportsAnswerTheStoredRows() throws Exception {
		Group group = (Group) ok(1, group("Reported")).getObject();
		Controller controller = controller("127.0.3.1", 31, 3);
		Hierarchy hierarchy = hierarchy("Reported", controller);
		User user = user("Reported", 301, "30100000000", "REP301", hierarchy);
		user.setGroups(new ArrayList<Group>(List.of(group)));
		user = (User) ok(1, user).getObject();
		// user_id takes the user's number 301, as logs are matched by number.
		DatabaseFixture.execute("insert into logs (log_date, type_id, controller_id, user_id) values (now(), 3, "
				+ controller.getControllerId() + ", 301)");
		Visit visit = new Visit();
		visit.setDescription("Reported visit");
		// The visit runs from 10 to 20 minutes ahead.
		visit.setPreviewStart(new Timestamp(System.currentTimeMillis() + 600000));
		visit.setPreviewEnd(new Timestamp(System.currentTimeMillis() + 1200000));
		visit.setResponsableId(user.getUserId());
		visit.setVisitUser(user);
		user.setPreviewStart(visit.getPreviewStart());
		user.setPreviewEnd(visit.getPreviewEnd());
		ok(1, visit);

		// One group, hierarchy, controller and user were made, so each report holds exactly one
		// row.
		assertEquals(1, rows(11, group));
		assertEquals(1, rows(13, hierarchy));
		assertEquals(1, rows(14, controller));
		Report byUser = new Report();
		byUser.setFilter(user);
		assertEquals(1, list(15, byUser).size());
		Map<String, Object> params = new HashMap<String, Object>();
		// A window of one hour either side of now covers the log inserted with now().
		params.put("beginDate", new Date(System.currentTimeMillis() - 3600000));
		params.put("endDate", new Date(System.currentTimeMillis() + 3600000));
		params.put("ireport", false);
		params.put("controller", controller);
		assertEquals(1, rows(17, params));
		assertEquals(1, rows(42, params));
		// the count of a user's logs is taken as the list is: by the user's number
		params.put("user", user);
		Report logs = new Report();
		logs.setFilter(params);
		logs = (Report) ok(17, logs).getObject();
		// countRegister is private and is read through reflection.
		Field count = Report.class.getDeclaredField("countRegister");
		count.setAccessible(true);
		// The reply's filter holds the rows.
		assertEquals(1, ((List<?>) logs.getFilter()).size());
		assertEquals(1, count.get(logs));
	}

	private static int rows(int command, Object filter) throws Exception {
		Report report = new Report();
		report.setFilter(filter);
		return ((List<?>) ((Report) ok(command, report).getObject()).getFilter()).size();
	}

	@Test
	void monitoringReceivesTheControllersStatus() throws Exception {
		Operator operator = new Operator();
		operator.setOperatorId(1);
		// The reply to 21 is not awaited; the status arrives as a push of command 44.
		admin.send(21, operator);
		// the status of the session's controllers, among them the one the database held at the start
		List<Integer> ids = new ArrayList<Integer>();
		// StatusControllers' private field is read through reflection.
		Field controller = StatusControllers.class.getDeclaredField("controller");
		controller.setAccessible(true);
		for (Object status : (List<?>) admin.await(p -> p.getCommand() == 44).getObject()) {
			ids.add(((Controller) controller.get(status)).getControllerId());
		}
		// Only controller 90 is sure to be there; the others depend on which tests ran first.
		assertTrue(ids.contains(90), ids.toString());
		assertEquals(TypeResponseEnum.SUCCESS, call(admin, 22, operator).getType());
	}

	@Test
	void openDoorsChecksPinTimezoneHolidayAndAccessMode() throws Exception {
		Controller controller = controller("127.0.4.1", 41, 3);
		User user = (User) ok(1, user("Door", 501, "50100000000", "DOOR501", hierarchy("Door", controller))).getObject();
		SwitchDoor open = new SwitchDoor();
		open.setController(controller);
		open.setUser(user);
		user.setHierarchiesControllers(links(controller));
		user.setPassword(9999);
		// PIN 9999 differs from the 1234 the user was stored with.
		assertEquals("ipass.switchDoor.access.denied", call(admin, 41, open).getKeyMsg());
		user.setPassword(1234);
		// its link's timezone closed every day, then open every day but not on holidays, today one
		DatabaseFixture.execute("insert into timezones (timezone_id, name, code, holiday, sunday_start, monday_start, tuesday_start, wednesday_start, "
				+ "thursday_start, friday_start, saturday_start, sunday_end, monday_end, tuesday_end, wednesday_end, thursday_end, friday_end, saturday_end) "
				+ "values (41, 'Closed', 41, false, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)");
		DatabaseFixture.execute("update users_controllers set timezone_id = 41 where user_id = " + user.getUserId());
		assertEquals("ipass.switchDoor.timezone", call(admin, 41, open).getKeyMsg());
		// Start -1 and end 1440 (24 × 60) cover every minute of the day.
		DatabaseFixture.execute("update timezones set sunday_start = -1, monday_start = -1, tuesday_start = -1, wednesday_start = -1, thursday_start = -1, "
				+ "friday_start = -1, saturday_start = -1, sunday_end = 1440, monday_end = 1440, tuesday_end = 1440, wednesday_end = 1440, "
				+ "thursday_end = 1440, friday_end = 1440, saturday_end = 1440 where timezone_id = 41");
		Calendar today = Calendar.getInstance();
		// Calendar.MONTH counts from 0 (January is 0), and the holiday is stored that way.
		DatabaseFixture.execute("insert into holidays (day, month) values (" + today.get(Calendar.DAY_OF_MONTH) + ", " + today.get(Calendar.MONTH) + ")");
		assertEquals("ipass.switchDoor.holiday", call(admin, 41, open).getKeyMsg());
		// Removes every holiday, so the next checks pass the holiday rule.
		DatabaseFixture.execute("delete from holidays");
		user.setAccessModeMifare(0);
		assertEquals("ipass.switchDoor.accessmode", call(admin, 41, open).getKeyMsg());
		user.setAccessModeMifare(2);
		Package accepted = call(admin, 41, open);
		assertEquals(TypeResponseEnum.SUCCESS, accepted.getType());
		assertEquals("ipass.switchDoor.password.success", accepted.getKeyMsg());
		// no controller connected: the controller layer answers with an error
		assertEquals(TypeResponseEnum.ERROR, admin.read().getType());
	}

	@Test
	void synchronizingWhatNoControllerCanTakeAnswersWithoutCommunicationAlone() throws Exception {
		Controller unplugged = new Controller();
		unplugged.setControllerId(90);
		// the custom hierarchies: one with no users, one whose user is on the unplugged controller
		Hierarchy spare = new Hierarchy(null, "Spare", true);
		spare.setHierarchiesControllers(links(unplugged));
		ok(1, spare);
		Hierarchy docked = new Hierarchy(null, "Docked", true);
		docked.setHierarchiesControllers(links(unplugged));
		docked = (Hierarchy) ok(1, docked).getObject();
		ok(1, user("Docked", 801, "80100000000", "DOCK801", docked));
		Package done = synchronize("hierarchy", new Hierarchy(null, null, true));
		assertEquals(TypeResponseEnum.ERROR, done.getType());
		assertEquals("controller.without.communication", done.getKeyMsg());
		// The reply lists the controllers that could not be reached.
		assertTrue(((List<?>) done.getObject()).contains(unplugged), String.valueOf(done.getObject()));

		assertEquals("controller.without.communication", synchronize("controller", unplugged).getKeyMsg());
		// once the next request is answered the synchronization's request is done: no timeout
		// is left to send an error later
		ok(32, null);
		// The delegate's field is static, hence get(null). A null timer means no timeout is
		// pending.
		Field bi = ControllerCommandDelegate.class.getDeclaredField("_synchronizeBI");
		Field timer = SynchronizeBI.class.getDeclaredField("_timer");
		bi.setAccessible(true);
		timer.setAccessible(true);
		assertNull(timer.get(bi.get(null)));
	}

	/** Sends a synchronization by one of its fields and reads its result. */
	private static Package synchronize(String by, Object what) throws Exception {
		Synchronize synchronize = new Synchronize();
		// Picks the Synchronize field by its private name: "hierarchy" or "controller".
		Field field = Synchronize.class.getDeclaredField(by);
		field.setAccessible(true);
		field.set(synchronize, what);
		admin.send(23, synchronize);
		// The result comes as command 27, not as the 23 that was sent.
		return admin.await(reply -> reply.getCommand() == 27);
	}

	@Test
	void pingAndEcho() throws Exception {
		ok(32, null);
		Group group = group("Echo");
		assertEquals("Echo", ((Group) ok(33, group).getObject()).getName());
		assertEquals("Echo", ((Group) ok(50, group).getObject()).getName());
		// an object of a class the protocol does not carry is not read: the connection ends
		try (Client client = new Client("127.0.0.18")) {
			client.send(33, new File("echo"));
			// File is serializable, yet the server refuses the class and closes the connection, so
			// reading fails.
			assertThrows(IOException.class, client::read);
		}
		// 99 is no command and is answered with an error.
		assertEquals(TypeResponseEnum.ERROR, call(admin, 99, group).getType());
	}

	@Test
	void controllersJoinTheFreeHierarchy() throws Exception {
		Hierarchy free = new Hierarchy();
		// Hierarchy 99999 is the free one: a new controller joins it and is linked to its users
		// until the controller is deleted.
		free.setHierarchyId(99999);
		User user = (User) ok(1, user("Free", 601, "60100000000", "FREE601", free)).getObject();
		Controller controller = controller("127.0.6.1", 61, 3);
		assertTrue(freeControllers().contains(controller.getControllerId()));
		assertTrue(controllersOf(user).contains(controller.getControllerId()));
		ok(3, controller);
		assertTrue(!freeControllers().contains(controller.getControllerId()));
		assertTrue(!controllersOf(user).contains(controller.getControllerId()));
	}

	private static List<Integer> freeControllers() throws Exception {
		HierarchiesController filter = new HierarchiesController();
		filter.getPk().setHierarchyId(99999);
		return controllerIds(filter);
	}

	@Test
	void updatingAHierarchyRebuildsTheUsersAccess() throws Exception {
		Controller first = controller("127.0.7.1", 71, 3);
		Controller second = controller("127.0.7.2", 72, 3);
		Hierarchy hierarchy = hierarchy("Rebuilt", first);
		User user = (User) ok(1, user("Rebuilt", 701, "70100000000", "REB701", hierarchy)).getObject();
		assertEquals(List.of(first.getControllerId()), controllersOf(user));
		hierarchy.setHierarchiesControllers(links(first, second));
		// The first controller is marked REMOVED and the second is new. The user is left with the
		// second only.
		hierarchy.getHierarchiesControllers().get(0).setMoficationStatus(HierarchyStatusEnum.REMOVED);
		ok(4, hierarchy);
		assertEquals(List.of(second.getControllerId()), controllersOf(user));
	}
}
