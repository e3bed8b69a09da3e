package com.brivonix.gigaserver.view;

import static com.brivonix.gigaserver.ServerFixture.all;
import static com.brivonix.gigaserver.ServerFixture.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivonix.giga.connection.ConnectionFactory;
import com.brivonix.giga.database.DatabaseFixture;
import com.brivonix.gigaserver.ServerFixture;
import com.brivonix.gigaserver.communication.controllers.SocketContainer;
import com.brivonix.gigaserver.main.RunnerServer;
import com.brivonix.gigaserver.util.LoginDialog;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.CriptoPwdUtil;
import com.brivonix.gigautil.vo.Operator;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.ControllerDevice;

/**
 * The server window's jobs as RunnerServer joins them: start, log in, auto-login and auto-start,
 * start and stop the server, log out, exit; and the rules they rest on.
 */
class ServerWindowTest {

	/**
	 * Every window left open is disposed so the next test starts with none; a server window's main
	 * panel is stopped first with stop(true).
	 */
	@AfterEach
	void close() {
		ServerFixture.stop();
		for (Window w : Window.getWindows()) {
			if (w instanceof MainFrame) {
				((MainFrame) w).getMainPanel().stop(true);
			}
			w.dispose();
		}
	}

	static JButton startButton(MainPanel panel) {
		// The start/stop button is taken as the first component of the panel in the SOUTH of the
		// main panel's BorderLayout, so moving it breaks every helper below.
		return (JButton) ((JPanel) ((BorderLayout) panel.getLayout()).getLayoutComponent(BorderLayout.SOUTH)).getComponent(0);
	}

	static String icon(MainPanel panel) {
		// An ImageIcon made from a file name keeps that name as its description, which is why the
		// tests compare it with paths such as images/play.png.
		return ((ImageIcon) startButton(panel).getIcon()).getDescription();
	}

	static boolean menuEnabled(MainPanel panel) {
		// The logged-in toolbar: start enabled, Logout shown and Login hidden; any one of them off
		// counts as logged out.
		return startButton(panel).isEnabled() && panel.getButtonLogout().isVisible() && !panel.getButtonLogin().isVisible();
	}

	/** Clicks the start/stop button as a user does; returns the message of a dialog it shows, answered with its first button. */
	static String click(MainPanel panel) throws Exception {
		// The answering thread starts before the click because invokeAndWait returns only after
		// doClick, and doClick does not return while a modal dialog is open.
		CompletableFuture<String> msg = CompletableFuture.supplyAsync(() -> ServerFixture.answer(0));
		SwingUtilities.invokeAndWait(startButton(panel)::doClick);
		// When no dialog shows, this gives null, as the tests that assert null on a start rely on.
		return msg.get(35, TimeUnit.SECONDS);
	}

	/**
	 * Clicks Login, types the name and password and presses OK, as a user does; returns the message
	 * of the dialog that answers (after which the login screen is cancelled), or null when the login
	 * screen closes by itself.
	 */
	static String login(MainPanel panel, String user, String password) throws Exception {
		CompletableFuture<String> msg = CompletableFuture.supplyAsync(() -> {
			try {
				// The login screen is modal and opened by the Login click below, so this thread
				// waits for it to show.
				LoginDialog dialog = ServerFixture.await(() -> ServerFixture.showing(LoginDialog.class));
				List<JButton> buttons = all(dialog, JButton.class);
				SwingUtilities.invokeAndWait(() -> {
					find(dialog, JTextField.class).setText(user);
					find(dialog, JPasswordField.class).setText(password);
				});
				// invokeLater, not invokeAndWait: OK may open a modal message that would block
				// this thread until it is answered.
				SwingUtilities.invokeLater(buttons.get(1)::doClick);
				// FALSE when the login screen closes by itself, TRUE when a message shows over it;
				// null keeps waiting.
				if (!ServerFixture.await(() -> !dialog.isShowing() ? Boolean.FALSE : ServerFixture.optionPane() != null ? Boolean.TRUE : null)) {
					return null;
				}
				// The message is modal over the login screen, so it is answered before the screen
				// is cancelled.
				String message = ServerFixture.answer(0);
				// buttons.get(1) is pressed as OK and buttons.get(0) as cancel, so these helpers
				// rely on the dialog's button order.
				SwingUtilities.invokeLater(buttons.get(0)::doClick);
				return message;
			} catch (Exception e) {
				// The supplier cannot throw checked exceptions; get() hands this on wrapped in an
				// ExecutionException.
				throw new IllegalStateException(e);
			}
		});
		// This returns only once the modal login screen is closed, which the thread started above
		// does.
		SwingUtilities.invokeAndWait(panel.getButtonLogin()::doClick);
		return msg.get(35, TimeUnit.SECONDS);
	}

	/** Closes the window as by its close box; returns the message of the dialog it shows, answered with the given button. */
	static String closeWindow(MainFrame frame, int option) throws Exception {
		CompletableFuture<String> msg = CompletableFuture.supplyAsync(() -> ServerFixture.answer(option));
		// WINDOW_CLOSING is the event the close box sends, so the frame's own closing handler
		// runs.
		SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		return msg.get(35, TimeUnit.SECONDS);
	}

	/**
	 * A full TLS handshake on the configured port; it throws when nothing listens or the default
	 * trust store does not accept the server's key.
	 */
	static void handshake() throws Exception {
		try (SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket("localhost",
				Integer.parseInt(BundleUtil.getString("ipass.socketserver.port")))) {
			socket.startHandshake();
		}
	}

	@Test
	void startShowsTheControllersOfTheDatabase() throws Exception {
		DatabaseFixture.recreate();
		DatabaseFixture.execute("insert into controllers (name, ip, model, ip_port, number_controller) values ('Front door', '127.0.0.1', 3, 15001, 1)");
		RunnerServer.main(new String[0]);
		MainFrame frame = ServerFixture.showing(MainFrame.class);
		MainPanel panel = frame.getMainPanel();
		ControllerTableModel model = (ControllerTableModel) find(panel, ControllerTable.class).getModel();
		assertEquals(1, model.getRowCount());
		assertEquals("Front door", model.getValueAt(0, 1));
		// The start log reports how many controllers were loaded, here 1.
		assertTrue(find(panel, JTextArea.class).getText().contains(BundleUtil.getMsg("ipass.dispatcher.load.size", new Object[] {1})));
		// Before a login the start button stays disabled and Login is offered.
		assertFalse(startButton(panel).isEnabled());
		assertTrue(panel.getButtonLogin().isVisible());
	}

	@Test
	void propertiesNotFoundOrEmptyShowTheError() throws Exception {
		File dir = new File("../target/no-properties");
		// listFiles gives null while the directory does not exist yet.
		for (File f : dir.listFiles() == null ? new File[0] : dir.listFiles()) {
			f.delete();
		}
		dir.mkdirs();
		// The first run, in an empty directory, reports the missing file and leaves all three
		// properties files behind, empty.
		String missing = runAlone(dir);
		assertTrue(missing.contains("dialog: Arquivo de Properties n"), missing);
		for (String name : new String[] {"ipass", "msg", "backup"}) {
			assertEquals(0, new File(dir, name + ".properties").length());
		}
		String empty = runAlone(dir);
		// The second run finds the files but empty, which gives another message and no login.
		assertTrue(empty.contains("dialog: Arquivos de Properties n"), empty);
		assertFalse(empty.contains("logged in"), empty);
		// only the missing file is made: the others keep their settings
		Files.writeString(new File(dir, "ipass.properties").toPath(), "ipass.version=3.4\n");
		Files.writeString(new File(dir, "msg.properties").toPath(), "ipass.title.error=Error\n");
		new File(dir, "backup.properties").delete();
		assertTrue(runAlone(dir).contains("dialog: Arquivo de Properties n"));
		assertEquals("ipass.version=3.4\n", Files.readString(new File(dir, "ipass.properties").toPath()));
		assertEquals("ipass.title.error=Error\n", Files.readString(new File(dir, "msg.properties").toPath()));
		assertTrue(new File(dir, "backup.properties").exists());
	}

	@Test
	void logsInAsAdmin() throws Exception {
		MainPanel panel = ServerFixture.window();
		assertNull(login(panel, "admin", "admin"));
		assertTrue(menuEnabled(panel));
		assertTrue(find(panel, ControllerTable.class).isEnabled());
	}

	@Test
	void wrongPasswordShowsTheOperatorError() throws Exception {
		MainPanel panel = ServerFixture.window();
		assertEquals(BundleUtil.getMsg("ipass.msg.operatorError"), login(panel, "admin", "nimda"));
		assertFalse(startButton(panel).isEnabled());
		assertTrue(panel.getButtonLogin().isVisible());
	}

	@Test
	void onlyLevelOneMayLogIn() throws Exception {
		MainPanel panel = ServerFixture.window();
		DatabaseFixture.execute("insert into levels (level_id, name) values (2, 'Guard')");
		DatabaseFixture.execute("insert into operators (user_name, password, name, level_id) values ('guard', '"
				+ new CriptoPwdUtil().encrypt("guard") + "', 'Guard', 2)");
		assertEquals(BundleUtil.getMsg("ipass.msg.onlyAdminOperator"), login(panel, "guard", "guard"));
		assertFalse(startButton(panel).isEnabled());
	}

	@Test
	void autoStartLogsInStartsAndExitsWithZero() throws Exception {
		DatabaseFixture.recreate();
		ConnectionFactory.getInstance().closeConnection();
		Path dir = Path.of("../target/autostart");
		Files.createDirectories(dir.resolve("config"));
		Files.writeString(dir.resolve("ipass.properties"),
				Files.readString(Path.of("ipass.properties")).replace("ipass.autostart.enable=false", "ipass.autostart.enable=true"));
		Files.copy(Path.of("msg.properties"), dir.resolve("msg.properties"), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(Path.of("backup.properties"), dir.resolve("backup.properties"), StandardCopyOption.REPLACE_EXISTING);
		if (!Files.exists(dir.resolve("images"))) {
			// The child runs in dir and loads its icons by relative path, so images must be
			// reachable from there.
			Files.createSymbolicLink(dir.resolve("images"), Path.of("images").toAbsolutePath());
		}
		String out = runAlone(dir.toFile());
		for (String line : new String[] {"logged in: true", "logout laid out: true", "handshake ok", "dialog: " + BundleUtil.getMsg("ipass.server.exit.confirm"), "Server Stopped."}) {
			assertTrue(out.contains(line), out);
		}
		// exit 0 means the window's own exit ended the process before main reached System.exit(2).
		assertTrue(out.endsWith("exit 0"), out);
	}

	@Test
	void startOpensTheSslSocketAndConnectsTheControllers() throws Exception {
		ControllerDevice device = new ControllerDevice(0, 1, 3, 1, 1, Long.parseLong(BundleUtil.getString("ipass.encrypt.seed")));
		device.start();
		try {
			MainPanel panel = ServerFixture.window();
			DatabaseFixture.execute("insert into controllers (name, ip, model, ip_port, number_controller) values ('Front door', '127.0.0.1', 3, "
					+ device.getPort() + ", 1)");
			// Controllers are loaded from the database, so the new row counts only after this
			// reload.
			SocketContainer.getInstance().loadAllControllers();
			new LoginDialog(panel, true).autoLogin();
			// A start that succeeds shows no dialog.
			assertNull(click(panel));
			handshake();
			assertEquals("images/stop.png", icon(panel));
			assertTrue(SocketContainer.getInstance().isServerConnected());
			// Waits until the first dispatcher reports status 1.
			assertEquals(1, ServerFixture.await(() -> SocketContainer.getInstance().getAllDispatchers().get(0).getConnectionStatus() == 1 ? 1 : null));
		} finally {
			device.close();
		}
	}

	@Test
	void startFailsOnATakenPort() throws Exception {
		MainPanel panel = ServerFixture.window();
		new LoginDialog(panel, true).autoLogin();
		// Holding the server's port makes its bind fail; the button keeps the play icon.
		try (ServerSocket taken = new ServerSocket(Integer.parseInt(BundleUtil.getString("ipass.socketserver.port")))) {
			assertEquals(BundleUtil.getMsg("ipass.startService.error"), click(panel));
		}
		assertEquals("images/play.png", icon(panel));
	}

	/** The live timer threads (visit validation, scheduled backup...). */
	static long timers() {
		// Timer threads are of the JDK's package-private TimerThread class, so they are matched by
		// class name.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().equals("java.util.TimerThread")).count();
	}

	@Test
	void stopAsksThenClosesSocketSessionsAndDatabase() throws Exception {
		// Counted before the start, so that after the stop the count can be checked to come back
		// to it.
		long timers = timers();
		MainPanel panel = ServerFixture.started();
		Connection db = ConnectionFactory.getInstance().getConnection();
		try (ServerFixture.Client client = new ServerFixture.Client()) {
			Operator admin = new Operator();
			admin.setUserName("admin");
			admin.setPassword("admin");
			assertEquals(TypeResponseEnum.SUCCESS, client.call(0, admin).getType());
			// Stopping asks for confirmation first; the first button confirms it.
			assertEquals(BundleUtil.getMsg("ipass.server.stop.confirm"), click(panel));
			// The live session's connection is closed by the stop.
			assertThrows(Exception.class, client::read);
		}
		assertThrows(Exception.class, ServerWindowTest::handshake);
		assertTrue(db.isClosed());
		assertEquals("images/play.png", icon(panel));
		// the start's timers end with it
		ServerFixture.until(() -> timers() == timers, 10);
	}

	@Test
	void logoutDisablesTheMenuAndExitIsRefused() throws Exception {
		MainPanel panel = ServerFixture.window();
		new LoginDialog(panel, true).autoLogin();
		SwingUtilities.invokeAndWait(panel.getButtonLogout()::doClick);
		assertFalse(menuEnabled(panel));
		assertTrue(panel.getButtonLogin().isVisible());
		MainFrame frame = (MainFrame) SwingUtilities.getWindowAncestor(panel);
		// After a logout, closing the window is refused with a message and the frame stays
		// displayable.
		assertEquals(BundleUtil.getMsg("ipass.server.exit.not.login"), closeWindow(frame, 0));
		assertTrue(frame.isDisplayable());
	}

	/** Runs {@link #main} in its own process with the given working directory; its output ends with its exit status. */
	static String runAlone(File dir) throws Exception {
		// Same JVM and class path as this test; the temporary directory is the run's directory,
		// and the hosts file is passed on.
		List<String> cmd = new ArrayList<String>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Djava.io.tmpdir=" + dir.getAbsolutePath() + "/",
				"-Dlog4j.configuration=log4j.properties", "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file")));
		// Makes sure the key store properties are set before they are copied to the child.
		ServerFixture.keyStore();
		// The child's server and its handshake() use the same key and trust stores as this test.
		for (String key : new String[] {"keyStore", "keyStorePassword", "trustStore", "trustStorePassword"}) {
			cmd.add("-Djavax.net.ssl." + key + "=" + System.getProperty("javax.net.ssl." + key));
		}
		cmd.add(ServerWindowTest.class.getName());
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		// Reads until the child closes its output, so waitFor comes only after the child has ended
		// or nearly so.
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(5, TimeUnit.SECONDS));
		return out + "exit " + p.exitValue();
	}

	/**
	 * RunnerServer as a user starts it, in a process of its own: every message dialog is printed
	 * and answered with its first button; if the window shows, it prints whether it is logged in,
	 * whether the toolbar shows its Logout button and whether a TLS client gets through, then
	 * closes the window as by its close box.
	 */
	public static void main(String[] args) throws Exception {
		// Answers every message dialog for the whole run; as a daemon it does not keep the process
		// alive.
		Thread watcher = new Thread(() -> {
			while (true) {
				try {
					JOptionPane pane = ServerFixture.await(ServerFixture::optionPane);
					if (pane != null) {
						System.out.println("dialog: " + pane.getMessage());
						// Setting the value closes the pane's dialog; 0 is its first button.
						SwingUtilities.invokeAndWait(() -> pane.setValue(0));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		watcher.setDaemon(true);
		watcher.start();
		RunnerServer.main(args);
		// Null when start-up stops before the window shows, as with missing properties files.
		MainFrame frame = ServerFixture.showing(MainFrame.class);
		if (frame != null) {
			System.out.println("logged in: " + frame.getMainPanel()._isLogin);
			JButton logout = frame.getMainPanel().getButtonLogout();
			System.out.println("logout laid out: " + (ServerFixture.await(() -> logout.getWidth() > 0 ? logout : null) != null));
			try {
				handshake();
				System.out.println("handshake ok");
			} catch (Exception e) {
				System.out.println("handshake failed: " + e);
			}
			// invokeLater, because closing opens a modal confirmation that only the watcher
			// answers.
			SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
			// Gives the window's exit time to end the process; if it does not, exit status 2
			// reports that.
			Thread.sleep(30000);
		}
		System.exit(2);
	}
}
