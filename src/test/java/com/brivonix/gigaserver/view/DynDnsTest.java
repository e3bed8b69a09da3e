package com.brivonix.gigaserver.view;

import static com.brivonix.gigaserver.ServerFixture.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivonix.gigaserver.ServerFixture;
import com.brivonix.gigaserver.main.DynDnsUpdater;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.CriptoPwdUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.DynDnsService;

/**
 * Dynamic DNS: the settings dialog as the window's button opens it, the updater the server start
 * runs, and the stand-in service they reach through stubs/hosts. In order, as they share the
 * settings file and the server's updater.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DynDnsTest {
	/**
	 * This path is relative to the working directory and is the same file the server's updater
	 * reads.
	 */
	private static final File CONFIG = new File("config/dynDNSConfig.properties");
	private static DynDnsService service;
	private static MainPanel panel;

	@BeforeAll
	static void start() throws Exception {
		ServerFixture.keyStore();
		service = new DynDnsService("alice", "s3cret", "alice@example.org", "home.dyndns.example", "spare.dyndns.example", "myhome");
		service.start();
		// Saved by the dialog for No-IP while the address was another one.
		write("1", "home.dyndns.example", "203.0.113.9");
		panel = ServerFixture.started();
	}

	@AfterAll
	static void stop() {
		ServerFixture.stop();
		service.stop();
		CONFIG.delete();
	}

	@Test
	@Order(1)
	void updaterStartedWithTheServerSendsTheNewAddressWithTheStoredCredentials() throws Exception {
		// Both are needed: the service record proves the send, and the file's ip proves the
		// updater wrote back the address it sent.
		until(() -> "127.0.0.1".equals(service.address("home.dyndns.example")) && "127.0.0.1".equals(read().getProperty("ip")), 20);
	}

	@Test
	@Order(2)
	void dialogShowsTheSettingsAndItsSaveWakesTheUpdater() throws Exception {
		DynDNSDialog dialog = show(new DynDNSDialog(panel.getDynDnsUpdater()));
		assertEquals(3, dialog.getComboServers().getItemCount());
		assertEquals("No-IP", dialog.getComboServers().getSelectedItem());
		assertEquals("home.dyndns.example", dialog.getFieldHost().getText());
		assertEquals("30", dialog.getFieldInterval().getText());
		// The file holds the password encrypted; the dialog shows it decrypted.
		assertEquals("s3cret", new String(dialog.getFieldPassword().getPassword()));
		assertEquals("127.0.0.1", dialog.getLabelActualIP().getText());
		edt(() -> {
			dialog.getComboServers().setSelectedItem("GigaDNS");
			dialog.getFieldEmail().setText("alice@example.org");
			dialog.getFieldDomain().setText("myhome");
		});
		// Two panes, in this order: the GigaDNS email notice, then the success.
		assertEquals(Arrays.asList(BundleUtil.getMsg("ipass.ddns.giga.email"), BundleUtil.getMsg("ipass.ddns.configuration.success")), save(dialog, 2));
		// the dialog saves no address for GigaDNS: the updater writes the one it sent
		until(() -> "127.0.0.1".equals(service.address("myhome")) && "127.0.0.1".equals(read().getProperty("ip")), 20);
		Properties saved = read();
		assertEquals("2", saved.getProperty("server"));
		// GigaDNS is saved with interval 120, even though the field showed 30.
		assertEquals("120", saved.getProperty("interval"));
		assertEquals("alice@example.org", saved.getProperty("email"));
	}

	@Test
	@Order(3)
	void gigaDnsRefusalShowsOnTheConsole() throws Exception {
		DynDNSDialog dialog = show(new DynDNSDialog(panel.getDynDnsUpdater()));
		edt(() -> {
			dialog.getComboServers().setSelectedItem("GigaDNS");
			dialog.getFieldEmail().setText("mallory@example.org");
			dialog.getFieldDomain().setText("myhome");
		});
		save(dialog, 2);
		JTextArea console = ServerFixture.find(panel, JTextArea.class);
		// The service answers badauth for an email it does not know. The ip in the file stays the
		// one sent earlier.
		until(() -> console.getText().contains("GigaDNS server message: badauth") && "127.0.0.1".equals(read().getProperty("ip")), 20);
	}

	@Test
	@Order(4)
	void saveRefusesAnEmptyFieldAShortIntervalAndAShortDomain() throws Exception {
		DynDNSDialog dialog = show(new DynDNSDialog(panel.getDynDnsUpdater()));
		edt(() -> dialog.getComboServers().setSelectedItem("DynDNS"));
		byte[] before = Files.readAllBytes(CONFIG.toPath());
		// A field of only spaces counts as empty.
		edt(() -> dialog.getFieldHost().setText(" "));
		assertEquals(Arrays.asList(BundleUtil.getMsg("ipass.error.fields")), save(dialog, 1));
		edt(() -> {
			dialog.getFieldHost().setText("home.dyndns.example");
			dialog.getFieldUsername().setText("alice");
			dialog.getFieldPassword().setText("s3cret");
			dialog.getFieldInterval().setText("4");
		});
		// An interval below 5 is refused and the field is reset to 5.
		assertEquals(Arrays.asList(BundleUtil.getMsg("ipass.ddns.min.interval.message", new Object[] { 5 })), save(dialog, 1));
		assertEquals("5", dialog.getFieldInterval().getText());
		// as a hand-edited settings file can fill it
		edt(() -> dialog.getFieldInterval().setText("5 m"));
		assertEquals(Arrays.asList(BundleUtil.getMsg("ipass.ddns.min.interval.message", new Object[] { 5 })), save(dialog, 1));
		assertEquals("5", dialog.getFieldInterval().getText());
		edt(() -> {
			dialog.getComboServers().setSelectedItem("GigaDNS");
			dialog.getFieldEmail().setText("alice@example.org");
			// This domain is refused by the dialog's domain check.
			dialog.getFieldDomain().setText("-abcd");
		});
		assertEquals(Arrays.asList(BundleUtil.getString("ipass.dns.dialog.validate.domain.qntchars")), save(dialog, 1));
		// a settings file that cannot be written
		edt(() -> dialog.getFieldDomain().setText("myhome"));
		// A directory in the file's place makes the write fail. The finally block puts the file
		// back.
		Path kept = Files.move(CONFIG.toPath(), CONFIG.toPath().resolveSibling("dynDNSConfig.kept"));
		CONFIG.mkdir();
		try {
			assertEquals(Arrays.asList(BundleUtil.getMsg("ipass.ddns.configuration.error")), save(dialog, 1));
		} finally {
			CONFIG.delete();
			Files.move(kept, CONFIG.toPath());
		}
		assertTrue(dialog.isShowing());
		// None of the refused saves changed the file.
		assertEquals(Arrays.toString(before), Arrays.toString(Files.readAllBytes(CONFIG.toPath())));
		// Cancel asks for confirmation first; this answers yes.
		ServerFixture.answer(JOptionPane.YES_OPTION, 1);
		edt(() -> dialog.getPanelButtons().getButtonCancel().doClick());
	}

	@Test
	@Order(5)
	void updaterSendsOnlyWhenTheAddressChanged() throws Exception {
		// The address already stored equals the current one, so nothing is sent.
		write("0", "spare.dyndns.example", "127.0.0.1");
		round();
		assertNull(service.address("spare.dyndns.example"));
		write("0", "spare.dyndns.example", "198.51.100.4");
		round();
		assertEquals("127.0.0.1", service.address("spare.dyndns.example"));
		assertEquals("127.0.0.1", read().getProperty("ip"));
	}

	@Test
	@Order(6)
	void updaterWaitsWhenItCannotReadItsFileOrTheAddressPage() throws Exception {
		// A directory in the file's place: the round must still reach its wait.
		Path kept = Files.move(CONFIG.toPath(), CONFIG.toPath().resolveSibling("dynDNSConfig.kept"));
		CONFIG.mkdir();
		try {
			round();
		} finally {
			CONFIG.delete();
			Files.move(kept, CONFIG.toPath());
		}
		// checkip answers with an empty page
		service.stop();
		// Port 80 is free only because the service was stopped just before.
		HttpServer blank = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		blank.createContext("/", ex -> {
			// A length of -1 sends the headers with no body.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		blank.start();
		try {
			round();
		} finally {
			blank.stop(0);
			service.start();
		}
	}

	/** Runs one round of a new updater, up to its wait for the next one, then ends it. */
	private static void round() throws Exception {
		DynDnsUpdater updater = new DynDnsUpdater();
		Thread thread = new Thread(updater);
		thread.start();
		until(() -> {
			// notify needs the updater's monitor. The thread is checked while holding it, so the
			// wake-up cannot come before the updater waits.
			synchronized (updater) {
				boolean waiting = thread.getState() == Thread.State.TIMED_WAITING;
				if (waiting) {
					// Stop comes before notify, so the woken thread ends instead of starting
					// another round.
					updater.stop();
					updater.notify();
				}
				return waiting;
			}
		}, 20);
		thread.join(10000);
	}

	/** The file as the dialog saves it for a provider (password through CriptoPwdUtil). */
	private static void write(String server, String host, String ip) throws Exception {
		Properties config = new Properties();
		config.setProperty("host", host);
		config.setProperty("user", "alice");
		// Encrypted as the dialog stores it; a plain password would not read back.
		config.setProperty("pass", new CriptoPwdUtil().encrypt("s3cret"));
		config.setProperty("interval", "30");
		config.setProperty("server", server);
		config.setProperty("email", "");
		config.setProperty("domain", "");
		config.setProperty("ip", ip);
		try (FileOutputStream out = new FileOutputStream(CONFIG)) {
			config.store(out, "");
		}
	}

	private static Properties read() throws Exception {
		Properties config = new Properties();
		try (FileInputStream in = new FileInputStream(CONFIG)) {
			config.load(in);
		}
		return config;
	}

	/** Shows a modal dialog as the window's button does, without blocking the test. */
	static <T extends java.awt.Dialog> T show(T dialog) throws Exception {
		// A modal dialog's setVisible blocks until it closes, so it runs later on the event
		// thread.
		SwingUtilities.invokeLater(() -> dialog.setVisible(true));
		until(dialog::isShowing, 20);
		return dialog;
	}

	/** Presses Save and answers the option panes it shows; gives their messages. */
	private static List<String> save(DynDNSDialog dialog, int panes) throws Exception {
		// The answers are set up before the click, because the panes block the event thread until
		// answered.
		var shown = ServerFixture.answer(JOptionPane.OK_OPTION, panes);
		edt(() -> dialog.getPanelButtons().getButtonSave().doClick());
		return shown.get();
	}

	static void edt(Runnable action) throws Exception {
		// invokeAndWait throws if called from the event thread, so this is only for the test
		// thread.
		SwingUtilities.invokeAndWait(action);
	}
}
