package com.brivonix.gigaserver.communication.controllers;

import static com.brivonix.gigaserver.ServerFixture.all;
import static com.brivonix.gigaserver.ServerFixture.answer;
import static com.brivonix.gigaserver.ServerFixture.find;
import static com.brivonix.gigaserver.ServerFixture.showing;
import static com.brivonix.gigaserver.ServerFixture.until;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.brivonix.giga.database.DatabaseFixture;
import com.brivonix.gigaserver.ServerFixture;
import com.brivonix.gigaserver.ServerFixture.Client;
import com.brivonix.gigaserver.view.ControllerConfDialog;
import com.brivonix.gigaserver.view.ControllerTable;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.vo.LogMonitor;
import com.brivonix.gigautil.vo.NotifyVO;
import com.brivonix.gigautil.vo.Operator;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.ControllerDevice;

/**
 * The controller jobs against stand-in devices, with the server window started as its start button
 * starts it and a monitoring client: controller 1 biometric, 2 mifare with a reader (its row names
 * the host), 3 registered as RFID while the device is a vehicle controller.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ControllerJobsTest {

	private static final long SEED = Long.parseLong(BundleUtil.getString("ipass.encrypt.seed"));
	/**
	 * The 20 and 3 passed here are read back from the database as "20/3" in the first test, and 12
	 * and 1 below as "12/1".
	 */
	private static final ControllerDevice BIO = new ControllerDevice(0, 1, 2, 20, 3, SEED);
	private static final ControllerDevice MIFARE = new ControllerDevice(0, 2, 3, 12, 1, SEED);
	/**
	 * This device is registered below with a model it does not report, so validation rejects it
	 * and it stays offline.
	 */
	private static final ControllerDevice WRONG = new ControllerDevice(0, 3, 1, 20, 1, SEED);
	private static final String ONLINE = BundleUtil.getMsg("ipass.controller.online");
	private static final String OFFLINE = BundleUtil.getMsg("ipass.controller.offline");

	private static Container panel;
	private static ControllerTable table;
	private static Client client;

	@BeforeAll
	static void start() throws Exception {
		// Starting an hour off lets the first test see the server bring the device clock to within
		// five seconds.
		BIO.setClockOffsetSeconds(-3600);
		for (ControllerDevice device : List.of(BIO, MIFARE, WRONG)) {
			device.start();
		}
		// The ports exist only after start(), so the devices must start before the rows that name
		// them are inserted.
		panel = ServerFixture.started(
				String.format("insert into controllers (controller_id, name, ip, dns, model, ip_port, number_controller, reader) values "
						+ "(1, 'Hall', '127.0.0.1', null, 2, %d, 1, false), (2, 'Garage', 'localhost', null, 3, %d, 2, true), "
						+ "(3, 'Gate', null, 'localhost', 4, %d, 3, false)", BIO.getPort(), MIFARE.getPort(), WRONG.getPort()),
				"insert into doors (controller_id, name, address) values (1, 'In', 1), (2, 'In', 1)",
				"insert into operators_controllers (operator_id, controller_id) values (1, 1), (1, 2), (1, 3)",
				"insert into users (user_id, user_number, name) values (100, 7, 'Visitor')",
				"insert into visits (visit_id, status) values (100, 2)",
				"insert into users_visits (visit_id, user_id) values (100, 100)");
		table = find(panel, ControllerTable.class);
		client = new Client();
		Operator admin = new Operator();
		admin.setUserName("admin");
		admin.setPassword("admin");
		client.send(0, admin);
		// The Operator from the server's login reply, not the local one, is sent back as command
		// 21 before any test awaits a pushed package.
		client.send(21, client.await(p -> p.getObject() instanceof Operator).getObject());
	}

	@AfterAll
	static void stop() throws Exception {
		client.close();
		ServerFixture.stop();
		for (ControllerDevice device : List.of(BIO, MIFARE, WRONG)) {
			device.close();
		}
	}

	@Test
	@Order(1)
	void connectValidatesStoresVersionsAndSetsTheClock() throws Exception {
		until(() -> ONLINE.equals(status(1)) && ONLINE.equals(status(2)), 20);
		// The offset was -3600 at start, so it shrinks only if the server set the clock.
		until(() -> Math.abs(BIO.getClockOffsetSeconds()) < 5, 20);
		assertEquals(List.of("20/3", "12/1"),
				DatabaseFixture.column("select version_firmware || '/' || version_hardware from controllers where controller_id < 3 order by controller_id"));
		// Controller 3 never goes online, so only the console line proves its validation was tried
		// and refused.
		until(() -> console().contains(BundleUtil.getMsg("ipass.controller.validate.invalid", new Object[] { 3 })), 20);
		assertEquals(OFFLINE, status(3));
	}

	@Test
	@Order(2)
	void aKilledControllerGoesOfflineRaisesTheAlarmAndComesBack() throws Exception {
		// a killed process's socket is closed by the system
		BIO.close();
		until(() -> OFFLINE.equals(status(1)), 20);
		// The alarm arrives as a command 6 push naming controller 1.
		LogMonitor alarm = (LogMonitor) client.await(p -> p.getCommand() == 6 && ((LogMonitor) p.getObject()).getLog().getTypeId() == 500).getObject();
		assertEquals(1, alarm.getController().getControllerId());
		BIO.start();
		// This wait is longer than the one for going offline, because the server has to reconnect
		// on its own.
		until(() -> ONLINE.equals(status(1)), 90);
	}

	@Test
	@Order(3)
	void logsAreStoredRemovedAndPushedToMonitoringClients() throws Exception {
		MIFARE.addLog(7, 3, 1);
		LogMonitor log = (LogMonitor) client.await(p -> p.getCommand() == 6 && ((LogMonitor) p.getObject()).getLog().getTypeId() == 3).getObject();
		assertEquals(List.of(2, 7), List.of(log.getController().getControllerId(), log.getUser().getUserNumber()));
		// the mifare controller has a reader
		assertTrue(client.await(p -> p.getCommand() == 9).getObject() instanceof NotifyVO);
		// The server removes each log from the device once it is stored, so the count falls to
		// zero.
		until(() -> MIFARE.getLogCount() == 0, 10);
		assertEquals(List.of("3 2 7"), DatabaseFixture.column("select type_id || ' ' || controller_id || ' ' || user_id from logs"));
		// User 7 is on visit 100, and storing the log is what sets the visit's start.
		assertEquals(List.of("true"), DatabaseFixture.column("select (real_start is not null)::text from visits"));
	}

	@Test
	@Order(4)
	void configurationIsReadWrittenBackAndReadAgainAndLogsCleared() throws Exception {
		// Column 6 of a controller row opens its configuration dialog, column 7 the boot loader
		// and column 5 stop or start.
		click(1, 6);
		// the window's event thread is free while the settings are read
		SwingUtilities.invokeAndWait(() -> assertNull(showing(ControllerConfDialog.class)));
		ControllerConfDialog dialog = ServerFixture.await(() -> showing(ControllerConfDialog.class));
		assertEquals("192.168.0.100", field(dialog, 3).getText());
		JTextField field = field(dialog, 10);
		assertEquals("0", field.getText());
		SwingUtilities.invokeAndWait(() -> field.setText("5"));
		press(dialog, BundleUtil.getString("ipass.controller.config.save"));
		assertEquals(BundleUtil.getMsg("ipass.controller.config.saved"), answer(JOptionPane.OK_OPTION));
		// The saved value reaches the device as a single byte.
		assertArrayEquals(new byte[] { 5 }, BIO.getConfig(10));

		// logs kept while polling pauses are cleared on the device
		SocketContainer.getInstance().getDispatcherByController(1).setIsEnroll(true);
		// This gives the dispatcher time to pause polling; otherwise the log added next could be
		// read and removed before the clean.
		Thread.sleep(1000);
		BIO.addLog(7, 3, 1);
		press(dialog, BundleUtil.getString("ipass.controller.config.cleanlogs"));
		assertEquals(BundleUtil.getMsg("ipass.controller.config.cleanlogs.confirm"), answer(JOptionPane.YES_OPTION));
		assertEquals(BundleUtil.getMsg("ipass.controller.config.cleanlogs.done"), answer(JOptionPane.OK_OPTION));
		// Polling is paused, so only the clean can have emptied the device.
		assertEquals(0, BIO.getLogCount());
		SwingUtilities.invokeAndWait(dialog::dispose);

		// A new dialog reads the field from the device, so "5" proves the write reached it.
		click(1, 6);
		ControllerConfDialog again = ServerFixture.await(() -> showing(ControllerConfDialog.class));
		assertEquals("5", field(again, 10).getText());
		SwingUtilities.invokeAndWait(again::dispose);
	}

	@Test
	@Order(5)
	void bootLoaderIsSentAfterItsConfirmation() throws Exception {
		click(2, 7);
		assertEquals(BundleUtil.getMsg("ipass.msg.bootLoader.confirm"), answer(JOptionPane.YES_OPTION));
		assertEquals(BundleUtil.getMsg("ipass.controller.command.bootLoader.sent"), answer(JOptionPane.OK_OPTION));
	}

	@Test
	@Order(6)
	void theActionColumnStopsAndStartsOneController() throws Exception {
		click(2, 5);
		// the console line is appended after the status changes
		until(() -> OFFLINE.equals(status(2)) && console().contains(BundleUtil.getMsg("ipass.controller.user.stop", new Object[] { "localhost", MIFARE.getPort() })), 10);
		// Stopping one controller leaves the others connected.
		assertEquals(ONLINE, status(1));
		click(2, 5);
		until(() -> ONLINE.equals(status(2)), 20);
	}

	/** The status column of the controller with this number, as the table shows it. */
	private static String status(int number) {
		return (String) table.getModel().getValueAt(row(number), 4);
	}

	private static int row(int number) {
		for (int row = 0; row < table.getModel().getRowCount(); row++) {
			// Rows are matched by the number in column 0, not by position.
			if (((Number) table.getModel().getValueAt(row, 0)).intValue() == number) {
				return row;
			}
		}
		throw new AssertionError("no row for controller " + number);
	}

	private static String console() {
		return find(panel, JTextArea.class).getText();
	}

	/** A left click on a cell of the controller table, on the event thread. */
	private static void click(int number, int column) {
		// This uses invokeLater, not invokeAndWait, because a click may open a modal dialog that
		// would block the caller until it closed.
		SwingUtilities.invokeLater(() -> {
			table.changeSelection(row(number), column, false, false);
			// The event's point (1, 1) names no particular row, so the selection is set just
			// before it.
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false));
		});
	}

	private static void press(Container dialog, String text) {
		for (AbstractButton button : all(dialog, AbstractButton.class)) {
			if (text.equals(button.getText())) {
				// This is posted for the same reason as the click, since a button may show a modal
				// message.
				SwingUtilities.invokeLater(button::doClick);
				return;
			}
		}
		fail("no button " + text);
	}

	/** The text field after the label of a configuration field. */
	private static JTextField field(Container dialog, int id) {
		String label = BundleUtil.getString("ipass.controller.config.field", new Object[] { id });
		for (JLabel l : all(dialog, JLabel.class)) {
			if (label.equals(l.getText())) {
				List<Component> row = List.of(l.getParent().getComponents());
				// The field must be the component right after its label in the same container;
				// anything placed between them breaks this lookup.
				return (JTextField) row.get(row.indexOf(l) + 1);
			}
		}
		throw new AssertionError("no field " + id);
	}
}
