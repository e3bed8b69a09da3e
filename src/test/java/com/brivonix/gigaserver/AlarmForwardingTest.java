package com.brivonix.gigaserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenlalin.sigmawebservices.webservices.EventoRecebido;

import com.brivonix.giga.database.DatabaseFixture;
import com.brivonix.gigaserver.business.CommandHandler;
import com.brivonix.gigaserver.control.EmailSigmaHandler;
import com.brivonix.gigaserver.control.FilterEmailSingleton;
import com.brivonix.gigaserver.view.MainPanel;
import com.brivonix.gigautil.enumerator.LogSeverityEnum;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.vo.Doors;
import com.brivonix.gigautil.vo.Expression;
import com.brivonix.gigautil.vo.Group;
import com.brivonix.gigautil.vo.Log;
import com.brivonix.gigautil.vo.LogMonitor;
import com.brivonix.gigautil.vo.LogType;
import com.brivonix.gigautil.vo.Rule;
import com.brivonix.gigautil.vo.Smtp;
import com.brivonix.gigautil.vo.User;
import com.brivonix.gigautil.vo.Vehicle;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.SigmaService;

/**
 * Alarm rules and the forwarding of stored logs by e-mail (GreenMail) and to Sigma (the stand-in),
 * and the event history of the monitoring clients. Logs are stored as LogHandler stores what a
 * controller sends: CommandHandler.create(log).
 */
class AlarmForwardingTest {

	/**
	 * Shared by all tests; tests that swap the mail server or the Sigma account set them back
	 * before they end.
	 */
	private static MailServer mail;
	private static SigmaService sigma;
	private static MainPanel panel;

	@BeforeAll
	static void start() throws Exception {
		mail = new MailServer();
		// The port matches ipass.sigma.port in sigmaConfig.
		sigma = SigmaService.publish(5050);
		panel = ServerFixture.started();
		sigmaConfig("A1");
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		// A 20x20 PNG as Ana's photo, so her alarm mails carry the image part checked by its
		// Content-ID.
		ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", photo);
		// Logs carry user numbers 101 to 104 for users 1 to 4. Group 1 holds Bruno and Dora, and
		// vehicle 1 is Carla's. Controller 10 has doors 1 (Hall) and 2 (Garage).
		for (String sql : new String[] {
				"update operators set email = 'admin@example.com' where operator_id = 1",
				"insert into operators (operator_id, user_name, email, name, level_id) values (2, 'watch', 'watch@example.com', 'Watch', 1)",
				"insert into operators_types values (2, 500)",
				"insert into controllers (controller_id, name, ip, model, controller_type, number_controller, reader) values (10, 'Gate', '127.0.0.1', 3, 0, 7, true)",
				"insert into controllers (controller_id, name, ip, model, controller_type, number_controller, reader) values (11, 'Exit', '127.0.0.2', 2, 1, 8, false)",
				"insert into doors (door_id, controller_id, name, address) values (1, 10, 'Hall', 1), (2, 10, 'Garage', 2)",
				"insert into users (user_id, user_number, name, type, tel) values (1, 101, 'Ana', 'Staff', '555'), (2, 102, 'Bruno', 'Staff', ''), (3, 103, 'Carla', 'Guest', ''), (4, 104, 'Dora', 'Guest', '')",
				"insert into groups (group_id, name) values (1, 'Team')",
				"insert into users_groups values (2, 1), (4, 1)",
				"insert into vehicles (vehicle_id, user_id, number_plate, model, color) values (1, 3, 'ABC1234', 'Beetle', 'Blue')",
				"insert into users_photos (user_id, photo) values (1, decode('" + hex(photo.toByteArray()) + "', 'hex'))" }) {
			DatabaseFixture.execute(sql);
		}
		try (ServerFixture.Client client = new ServerFixture.Client()) {
			// Alarm mails go through the stored SMTP settings, so these must point at GreenMail
			// before any rule fires.
			assertEquals(TypeResponseEnum.SUCCESS, client.call(1, MailJobsTest.settings("localhost")).getType());
		}
	}

	@AfterAll
	static void stop() throws Exception {
		ServerFixture.stop();
		sigma.stop();
		mail.close();
		// Removes the config files the tests wrote, so later runs start without them.
		MailJobsTest.CONFIG.delete();
		new java.io.File("config/sigmaConfig.properties").delete();
	}

	@Test
	void rulesAreLoadedAndReloadedOnEveryChange() throws Exception {
		try (ServerFixture.Client client = new ServerFixture.Client()) {
			Expression expression = (Expression) client.call(1, expression(rule(true, false, r -> r.setUsers(one(User.class, "UserId", 1))))).getObject();
			Rule rule = expression.getRules().get(0);
			assertTrue(FilterEmailSingleton.getInstance().getRulesUsers().get(rule.getRuleId()).contains(1));

			rule.setUsers(new ArrayList<User>());
			rule.setGroups(one(Group.class, "GroupId", 1));
			// After the update the rule is keyed by groups only: its user entry must be gone from
			// the singleton.
			Rule updated = ((Expression) client.call(4, expression).getObject()).getRules().get(0);
			assertFalse(FilterEmailSingleton.getInstance().getRulesUsers().containsKey(updated.getRuleId()));
			assertTrue(FilterEmailSingleton.getInstance().getRulesGroups().get(updated.getRuleId()).contains(1));

			client.call(3, expression);
			assertTrue(FilterEmailSingleton.getInstance().getExpressionsList().stream().noneMatch(e -> e.getId().equals(expression.getId())));
		}
	}

	@Test
	void aMatchingLogIsMailedWithItsPhotosAndSentToSigma() throws Exception {
		try (ServerFixture.Client client = new ServerFixture.Client()) {
			Expression expression = (Expression) client.call(1, expression(rule(true, true, r -> r.setLogTypes(one(LogType.class, "TypeId", 96))))).getObject();
			// GreenMail and the Sigma stub keep everything across tests, so each check counts from
			// the size seen before.
			int events = sigma.events().size();
			int mails = mail.inbox("admin@example.com").size();
			store(101, 96, 10, 1);
			MimeMessage sent = mail.await("admin@example.com", mails + 1);
			assertEquals("[admin@example.com]", Arrays.toString(sent.getAllRecipients()));
			assertTrue(sent.getSubject().contains("Ana") && sent.getSubject().contains("Gate"));
			MimeMultipart parts = (MimeMultipart) sent.getContent();
			String html = GreenMailUtil.getBody(parts.getBodyPart(0));
			assertTrue(html.contains("cid:image-id") && html.contains("Ana") && html.contains("555"));
			assertEquals("image-id", parts.getBodyPart(1).getHeader("Content-ID")[0]);

			EventoRecebido event = waitForEvent(events);
			// Log type 96 is sent padded to four digits.
			assertEquals("0096", event.getCodigo());
			assertEquals("701", event.getAuxiliar());
			assertEquals("Ana", event.getDescricaoReceptora());
			assertEquals("A1", event.getIdCentral());
			// Company 12 and partition P1 come from sigmaConfig.
			assertEquals(12, event.getEmpresa());
			assertEquals("P1", event.getParticao());
			// The expression is deleted so its rule cannot fire on later tests' logs.
			client.call(3, expression);
		}
	}

	/**
	 * Each rule against a log it matches and one it does not: users, else groups, else vehicles;
	 * doors; log types; severities; way out. The log that must not match goes first; the handler
	 * works in order, so once the matching log's mail is in, the other one was passed over.
	 */
	@Test
	void forwardingFollowsEachRuleCriterion() throws Exception {
		// Each case is a rule's criteria, then a hit and a miss log as user number, type,
		// controller id and door.
		List<Object[]> cases = List.of(
				new Object[] { (Consumer<Rule>) r -> r.setUsers(one(User.class, "UserId", 1)), new int[] { 101, 3, 10, 1 }, new int[] { 102, 3, 10, 1 } },
				new Object[] { (Consumer<Rule>) r -> r.setGroups(one(Group.class, "GroupId", 1)), new int[] { 102, 3, 10, 1 }, new int[] { 101, 3, 10, 1 } },
				new Object[] { (Consumer<Rule>) r -> r.setVehicles(one(Vehicle.class, "VehicleId", 1)), new int[] { 103, 3, 10, 1 }, new int[] { 101, 3, 10, 1 } },
				new Object[] { (Consumer<Rule>) r -> { r.setUsers(one(User.class, "UserId", 1)); r.setGroups(one(Group.class, "GroupId", 1)); }, new int[] { 101, 3, 10, 1 }, new int[] { 102, 3, 10, 1 } },
				new Object[] { (Consumer<Rule>) r -> r.setDoors(one(Doors.class, "DoorId", 2)), new int[] { 101, 3, 10, 2 }, new int[] { 102, 3, 10, 1 } },
				new Object[] { (Consumer<Rule>) r -> r.setDoors(one(Doors.class, "DoorId", 2)), new int[] { 101, 3, 10, 2 }, new int[] { 102, 3, 11, 2 } },
				new Object[] { (Consumer<Rule>) r -> r.setLogTypes(one(LogType.class, "TypeId", 96)), new int[] { 101, 96, 10, 1 }, new int[] { 102, 3, 10, 1 } },
				new Object[] { (Consumer<Rule>) r -> r.setSeverities(List.of(LogSeverityEnum.HIGH)), new int[] { 101, 500, 10, 1 }, new int[] { 102, 3, 10, 1 } },
				new Object[] { (Consumer<Rule>) r -> r.setWay(2), new int[] { 101, 3, 11, 1 }, new int[] { 102, 3, 10, 1 } });
		try (ServerFixture.Client client = new ServerFixture.Client()) {
			for (Object[] c : cases) {
				@SuppressWarnings("unchecked")
				Expression expression = (Expression) client.call(1, expression(rule(true, false, (Consumer<Rule>) c[0]))).getObject();
				int[] hit = (int[]) c[1];
				int[] miss = (int[]) c[2];
				int mails = mail.inbox("admin@example.com").size();
				store(miss[0], miss[1], miss[2], miss[3]);
				store(hit[0], hit[1], hit[2], hit[3]);
				String subject = mail.await("admin@example.com", mails + 1).getSubject();
				assertTrue(subject.contains(DatabaseFixture.column("select name from users where user_number = " + hit[0]).get(0)), subject);
				client.call(3, expression);
			}
			// with no rule left, nothing is sent
			int events = sigma.events().size();
			int mails = mail.inbox("admin@example.com").size();
			store(101, 96, 10, 1);
			// Absence cannot be awaited; a mail slower than this would go unnoticed.
			Thread.sleep(3000);
			assertEquals(mails, mail.inbox("admin@example.com").size());
			assertEquals(events, sigma.events().size());
		}
	}

	/** An expression without rules, then one whose rule matches the user but not the type. */
	@Test
	void expressionsThatDoNotFireLeaveTheNextOnesChecked() throws Exception {
		try (ServerFixture.Client client = new ServerFixture.Client()) {
			Expression none = expression(rule(true, false, r -> { }));
			// The list from expression() is mutable, so the rule can be removed to store an
			// expression with no rules.
			none.getRules().clear();
			none = (Expression) client.call(1, none).getObject();
			Expression partly = (Expression) client.call(1, expression(rule(true, false, r -> {
				r.setUsers(one(User.class, "UserId", 1));
				r.setLogTypes(one(LogType.class, "TypeId", 500));
			}))).getObject();
			Expression match = (Expression) client.call(1, expression(rule(true, false, r -> r.setUsers(one(User.class, "UserId", 1))))).getObject();
			int mails = mail.inbox("admin@example.com").size();
			store(101, 3, 10, 1);
			assertTrue(mail.await("admin@example.com", mails + 1).getSubject().contains("Ana"));
			for (Expression e : List.of(none, partly, match)) {
				client.call(3, e);
			}
		}
	}

	@Test
	void aLogQueuedWhileTheHandlerWaitsIsSent() throws Exception {
		try (ServerFixture.Client client = new ServerFixture.Client()) {
			Expression expression = (Expression) client.call(1, expression(rule(false, true, r -> r.setUsers(one(User.class, "UserId", 2))))).getObject();
			EmailSigmaHandler handler = new EmailSigmaHandler();
			Thread worker = new Thread(handler);
			// As a daemon, the handler thread cannot keep the JVM alive if stopping it fails.
			worker.setDaemon(true);
			worker.start();
			// Once the thread is WAITING, the log below arrives while the handler is blocked,
			// which is the case under test.
			ServerFixture.until(() -> worker.getState() == Thread.State.WAITING, 10);
			int events = sigma.events().size();
			handler.addLog(log(102, 3, 10, 1));
			assertEquals("Bruno", waitForEvent(events).getDescricaoReceptora());
			handler.stopEmailSigmaHandler();
			client.call(3, expression);
		}
	}

	/** The SMTP settings move to a plain submission port with STARTTLS and no SSL. */
	@Test
	void alarmMailsFollowNewSettingsWithStartTls() throws Exception {
		try (ServerFixture.Client client = new ServerFixture.Client()) {
			Expression expression = (Expression) client.call(1, expression(rule(true, false, r -> r.setUsers(one(User.class, "UserId", 2))))).getObject();
			mail.close();
			mail = new MailServer("smtp", 3025);
			try {
				// Compared with settings(), port 3025 with the two flags swapped: per the comment
				// above, STARTTLS on and SSL off.
				Smtp plain = new Smtp("localhost", MailServer.SENDER, "secret", "3025", "true", "false", MailServer.SENDER, false);
				assertEquals(TypeResponseEnum.SUCCESS, client.call(1, plain).getType());
				store(102, 3, 10, 1);
				// The new server starts with an empty inbox, so one mail is enough.
				assertTrue(mail.await("admin@example.com", 1).getSubject().contains("Bruno"));
			} finally {
				mail.close();
				mail = new MailServer();
				assertEquals(TypeResponseEnum.SUCCESS, client.call(1, MailJobsTest.settings("localhost")).getType());
				client.call(3, expression);
			}
		}
	}

	/** With the vehicles table unreadable, the mail still goes out and the history answers an error. */
	@Test
	void anUnreadableVehicleTableFailsTheHistoryButNotTheMail() throws Exception {
		try (ServerFixture.Client client = new ServerFixture.Client()) {
			Rule team = rule(true, false, r -> r.setGroups(one(Group.class, "GroupId", 1)));
			// Only enabled rules feed the history, which must read vehicles.
			team.setRuleEnabled(true);
			Expression expression = (Expression) client.call(1, expression(team)).getObject();
			// Renaming the table makes every read of vehicles fail until the finally renames it
			// back.
			DatabaseFixture.execute("alter table vehicles rename to vehicles_away");
			try {
				int mails = mail.inbox("admin@example.com").size();
				store(102, 3, 10, 1);
				assertTrue(mail.await("admin@example.com", mails + 1).getSubject().contains("Bruno"));
				LogMonitor filter = new LogMonitor();
				filter.setExpressionId(expression.getId());
				assertEquals(TypeResponseEnum.ERROR, client.call(2, filter).getType());
			} finally {
				DatabaseFixture.execute("alter table vehicles_away rename to vehicles");
				client.call(3, expression);
			}
		}
	}

	@Test
	void aMailThatFailsDoesNotStopSigmaNorLaterMails() throws Exception {
		try (ServerFixture.Client client = new ServerFixture.Client()) {
			Expression expression = (Expression) client.call(1, expression(rule(true, true, r -> r.setUsers(one(User.class, "UserId", 4))))).getObject();
			// With the server closed the mail cannot be delivered; the Sigma event must still
			// arrive.
			mail.close();
			int events = sigma.events().size();
			store(104, 3, 10, 1);
			waitForEvent(events);
			mail = new MailServer();
			store(104, 3, 10, 1);
			assertTrue(mail.await("admin@example.com", 1).getSubject().contains("Dora"));
			client.call(3, expression);
		}
	}

	@Test
	void aSigmaRefusalShowsOnTheConsole() throws Exception {
		try (ServerFixture.Client client = new ServerFixture.Client()) {
			Expression expression = (Expression) client.call(1, expression(rule(false, true, r -> r.setUsers(one(User.class, "UserId", 3))))).getObject();
			// With an empty account the stub answers with a refusal, which the console must show.
			sigmaConfig("");
			int events = sigma.events().size();
			store(103, 3, 10, 1);
			assertEquals("", waitForEvent(events).getIdCentral());
			JTextArea console = ServerFixture.find(panel, JTextArea.class);
			ServerFixture.until(() -> console.getText().contains("Sigma response: " + BundleUtil.getMsg("ipass.sigma.nack")), 5);
			sigmaConfig("A1");
			client.call(3, expression);
		}
	}

	@Test
	void mainSendsItsSampleEventToSigma() throws Exception {
		int events = sigma.events().size();
		EmailSigmaHandler.main(new String[0]);
		EventoRecebido event = waitForEvent(events);
		assertEquals("0096", event.getCodigo());
		assertEquals("701", event.getAuxiliar());
		assertEquals(BundleUtil.getString("ipass.email.unknown.user"), event.getDescricaoReceptora());
	}

	@Test
	void eventHistoryListsTheLogsOfEachEnabledRuleOrAll() throws Exception {
		// Dora on controller 10 door 2 and Ana on controller 11 door 1, both with type 130.
		store(104, 130, 10, 2);
		store(101, 130, 11, 1);
		try (ServerFixture.Client client = new ServerFixture.Client()) {
			Rule dora = rule(false, false, r -> r.setGroups(one(Group.class, "GroupId", 1)));
			dora.setRuleEnabled(true);
			dora.setLogTypes(one(LogType.class, "TypeId", 130));
			Expression byRule = (Expression) client.call(1, expression(dora)).getObject();
			// Log user ids hold user numbers, so Dora shows as 104.
			assertEquals(Set.of("104"), history(client, byRule, "getUserId"));
			// a second enabled rule adds its own logs
			Rule ana = rule(false, false, r -> r.setUsers(one(User.class, "UserId", 1)));
			ana.setRuleEnabled(true);
			ana.setLogTypes(one(LogType.class, "TypeId", 130));
			Expression both = expression(dora);
			both.getRules().add(ana);
			both = (Expression) client.call(1, both).getObject();
			assertEquals(Set.of("104", "101"), history(client, both, "getUserId"));
			client.call(3, both);

			// This rule is not enabled, so the history holds every stored log, including those of
			// earlier tests.
			Expression none = (Expression) client.call(1, expression(rule(false, false, r -> r.setUsers(one(User.class, "UserId", 1))))).getObject();
			assertEquals(new HashSet<String>(DatabaseFixture.column("select log_id from logs")), history(client, none, "getLogId"));
			client.call(3, byRule);
			client.call(3, none);
		}
	}

	/**
	 * Calls the named getter on each returned log and keeps the results as strings, so they
	 * compare with database columns.
	 */
	private static Set<String> history(ServerFixture.Client client, Expression expression, String field) throws Exception {
		LogMonitor filter = new LogMonitor();
		filter.setExpressionId(expression.getId());
		Set<String> values = new HashSet<String>();
		for (Object o : (Collection<?>) client.call(2, filter).getObject()) {
			values.add(String.valueOf(Log.class.getMethod(field).invoke(((LogMonitor) o).getLog())));
		}
		return values;
	}

	/** Stores a log as LogHandler stores one read from a controller. */
	private static void store(int userNumber, int type, int controllerId, int door) {
		assertEquals(TypeResponseEnum.SUCCESS, ((Package) new CommandHandler().create(log(userNumber, type, controllerId, door))).getType());
	}

	private static Log log(int userNumber, int type, int controllerId, int door) {
		Log log = new Log();
		log.setLogDate(new Timestamp(System.currentTimeMillis()));
		log.setUserId(userNumber);
		log.setTypeId(type);
		log.setControllerId(controllerId);
		// The model matches the rows inserted for controllers 10 and 11.
		log.setModel(controllerId == 10 ? 3 : 2);
		byte[] doors = new byte[8];
		// Door n sets one bit, high bit first: door 1 gives byte 0 = 0x80, door 2 gives 0x40, door
		// 9 gives byte 1 = 0x80. Only doors 1 to 64 fit.
		doors[(door - 1) / 8] = (byte) (0x80 >> (door - 1) % 8);
		log.setDoors(doors);
		return log;
	}

	private static EventoRecebido waitForEvent(int before) throws Exception {
		ServerFixture.until(() -> sigma.events().size() > before, 20);
		// Returns the first event that arrived after the count taken before.
		return sigma.events().get(before);
	}

	private static void sigmaConfig(String account) throws Exception {
		Properties config = new Properties();
		config.setProperty("ipass.sigma.address", "sigma-server.example");
		config.setProperty("ipass.sigma.port", "5050");
		config.setProperty("ipass.sigma.partition", "P1");
		config.setProperty("ipass.sigma.company", "12");
		config.setProperty("ipass.sigma.account", account);
		try (FileOutputStream out = new FileOutputStream("config/sigmaConfig.properties")) {
			config.store(out, null);
		}
	}

	private static Expression expression(Rule rule) {
		Expression expression = new Expression();
		expression.setType(0);
		// A mutable list, since tests clear it or add rules to it.
		expression.setRules(new ArrayList<Rule>(List.of(rule)));
		return expression;
	}

	/**
	 * Every criterion starts as an empty list, way 0, and the rule disabled; the consumer runs
	 * last, so it overrides these.
	 */
	private static Rule rule(boolean email, boolean toSigma, Consumer<Rule> criteria) {
		Rule rule = new Rule();
		rule.setEmailEnabled(email);
		rule.setSigmaEnabled(toSigma);
		rule.setRuleEnabled(false);
		rule.setWay(0);
		rule.setUsers(new ArrayList<User>());
		rule.setGroups(new ArrayList<Group>());
		rule.setVehicles(new ArrayList<Vehicle>());
		rule.setDoors(new ArrayList<Doors>());
		rule.setLogTypes(new ArrayList<LogType>());
		rule.setSeverities(new ArrayList<LogSeverityEnum>());
		criteria.accept(rule);
		return rule;
	}

	/** A list of one value object with the id, as the client's choice lists send it. */
	private static <T> List<T> one(Class<T> type, String idProperty, int id) {
		try {
			T item = type.getConstructor().newInstance();
			// The setter must take a Number; the int is boxed to Integer.
			type.getMethod("set" + idProperty, Number.class).invoke(item, id);
			return new ArrayList<T>(List.of(item));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (byte b : bytes) {
			// %x on a negative byte adds 256, so -1 is written as ff.
			s.append(String.format("%02x", b));
		}
		return s.toString();
	}
}
