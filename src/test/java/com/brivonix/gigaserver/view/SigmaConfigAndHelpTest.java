package com.brivonix.gigaserver.view;

import static com.brivonix.gigaserver.view.DynDnsTest.edt;
import static com.brivonix.gigaserver.view.DynDnsTest.show;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivonix.giga.custom.ui.render.GigaContantsUI;
import com.brivonix.giga.database.DatabaseFixture;
import com.brivonix.gigaserver.ServerFixture;
import com.brivonix.gigaserver.communication.controllers.SocketContainer;
import com.brivonix.gigaserver.view.table.IDSigmaTableModel;
import com.brivonix.gigautil.util.BundleUtil;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Sigma settings dialog and the help manual, as the server window's toolbar opens them. */
class SigmaConfigAndHelpTest {
	/**
	 * Relative to the working directory; it is deleted once all tests have run.
	 */
	private static final File CONFIG = new File("config/sigmaConfig.properties");
	private static MainPanel panel;

	@BeforeAll
	static void window() throws Exception {
		// One server window serves every test in this class.
		panel = ServerFixture.window();
		String insert = "insert into controllers(name, ip, model, controller_type, ip_port, number_controller, reader) values ";
		// A two-reader proximity controller, a vehicle controller with three doors, a biometric one.
		DatabaseFixture.execute(insert + "('Lobby', '10.1.0.1', 3, 0, 5001, 7, true)");
		DatabaseFixture.execute(insert + "('Garage', '10.1.0.2', 1, 0, 5002, 12, true)");
		DatabaseFixture.execute(insert + "('Lab', '10.1.0.3', 2, 1, 5003, 3, true)");
		// Three doors with addresses 1 to 3 for the controller numbered 12.
		DatabaseFixture.execute("insert into doors(controller_id, name, address) select controller_id, 'Gate ' || a, a"
				+ " from controllers, generate_series(1, 3) a where number_controller = 12");
		SocketContainer.getInstance().loadAllControllers();
	}

	@AfterAll
	static void stop() {
		ServerFixture.stop();
		CONFIG.delete();
	}

	@Test
	void dialogLoadsSavesAndListsTheSigmaIdOfEveryReaderAndDoor() throws Exception {
		// Written before the dialog opens, because the dialog reads the file when it is created.
		Files.write(CONFIG.toPath(), Arrays.asList("ipass.sigma.address=10.0.0.5", "ipass.sigma.port=5050", "ipass.sigma.company=1",
				"ipass.sigma.account=ACC1", "ipass.sigma.partition=P1"));
		SigmaConfigDialog dialog = show(new SigmaConfigDialog());
		assertTrue(dialog.getRadioIP().isSelected());
		assertEquals("10.0.0.5", dialog.getFieldIP().getText());
		assertEquals("ACC1", dialog.getFieldAccount().getText());
		IDSigmaTableModel model = dialog.getTable().getTableModel();
		List<String> rows = new ArrayList<String>();
		for (int row = 0; row < model.getRowCount(); row++) {
			rows.add(model.getValueAt(row, 0) + " " + model.getValueAt(row, 1));
		}
		// The ids follow number_controller times 100 plus reader or door: 7 gives 701 and 702, 12
		// gives 1201 to 1203, and biometric controller 3 gives only 300.
		assertEquals(Arrays.asList("701 Lobby - In (Proximity)", "702 Lobby - Out (Proximity)", "1201 Gate 1 (Vehicle)",
				"1202 Gate 2 (Vehicle)", "1203 Gate 3 (Vehicle)", "300 Lab - Out (Biometric)"), rows);
		edt(() -> {
			dialog.getRadioDNS().doClick();
			dialog.getFieldDNS().setText("sigma-server.example");
			dialog.getFieldPort().setText("5051");
		});
		// Started before the save click, because saving shows a modal message.
		var shown = ServerFixture.answer(JOptionPane.OK_OPTION, 1);
		edt(() -> dialog.getSaveCancelGiga().getButtonSave().doClick());
		assertEquals(Arrays.asList(BundleUtil.getMsg("ipass.msg.change.sigma.server")), shown.get());
		assertFalse(dialog.isShowing());
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(CONFIG)) {
			saved.load(in);
		}
		assertEquals("sigma-server.example", saved.getProperty("ipass.sigma.address"));
		assertEquals("5051", saved.getProperty("ipass.sigma.port"));
		// Settings the dialog does not show, such as the partition, are kept on save.
		assertEquals("P1", saved.getProperty("ipass.sigma.partition"));
	}

	@Test
	void saveRefusesAnInvalidIpOrAnEmptyAddressAndClosingOrCancelAsksBeforeDiscarding() throws Exception {
		Files.write(CONFIG.toPath(), Arrays.asList("ipass.sigma.address=10.0.0.5", "ipass.sigma.port=5050"));
		byte[] before = Files.readAllBytes(CONFIG.toPath());
		SigmaConfigDialog dialog = show(new SigmaConfigDialog());
		// 256 is out of range for an IPv4 octet.
		edt(() -> dialog.getFieldIP().setText("10.0.0.256"));
		var shown = ServerFixture.answer(JOptionPane.OK_OPTION, 1);
		edt(() -> dialog.getSaveCancelGiga().getButtonSave().doClick());
		assertEquals(Arrays.asList(BundleUtil.getMsg("ipass.msg.invalid.ip")), shown.get());
		edt(() -> dialog.getRadioDNS().doClick());
		shown = ServerFixture.answer(JOptionPane.OK_OPTION, 1);
		edt(() -> dialog.getSaveCancelGiga().getButtonSave().doClick());
		// No message is expected here; the refusal shows as the DNS radio turning to the error
		// colour.
		shown.cancel(false);
		assertEquals(GigaContantsUI.ERROR, dialog.getRadioDNS().getForeground());
		// Neither refused save changed the file.
		assertArrayEquals(before, Files.readAllBytes(CONFIG.toPath()));
		shown = ServerFixture.answer(JOptionPane.NO_OPTION, 1);
		edt(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
		assertEquals(Arrays.asList(BundleUtil.getMsg("ipass.msg.confirmCancel")), shown.get());
		// Answering No to the discard question keeps the dialog open.
		assertTrue(dialog.isShowing());
		ServerFixture.answer(JOptionPane.YES_OPTION, 1);
		edt(() -> dialog.getSaveCancelGiga().getButtonCancel().doClick());
		assertFalse(dialog.isShowing());
	}

	@Test
	void helpButtonAndF1ShowManualNotFoundWhereTheDesktopCannotOpenIt() throws Exception {
		// the manual they open ships with the program; this display has no viewer for it
		assertTrue(Files.readString(Path.of(BundleUtil.getString("ipass.manual.filePath")), StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
		String notFound = BundleUtil.getMsg("ipass.manual.fileNotFound");
		JButton help = ServerFixture.find(ServerFixture.find(panel, JToolBar.class), JButton.class, BundleUtil.getMsg("ipass.btn.help.tooltip"));
		// Two messages are expected: one from the button and one from F1.
		var shown = ServerFixture.answer(JOptionPane.OK_OPTION, 2);
		edt(help::doClick);
		MainFrame frame = (MainFrame) SwingUtilities.getWindowAncestor(panel);
		KeyEvent f1 = new KeyEvent(frame, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED);
		edt(() -> {
			// F1 is handed straight to the frame's key listeners, so no focus is needed.
			for (KeyListener listener : frame.getKeyListeners()) {
				listener.keyPressed(f1);
			}
		});
		assertEquals(Arrays.asList(notFound, notFound), shown.get());
	}
}
