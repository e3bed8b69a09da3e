package com.brivonix.gigaserver.control;

import static com.brivonix.giga.database.DatabaseFixture.column;
import static com.brivonix.giga.database.DatabaseFixture.execute;
import static com.brivonix.gigaserver.ServerFixture.all;
import static com.brivonix.gigaserver.ServerFixture.answer;
import static com.brivonix.gigaserver.ServerFixture.await;
import static com.brivonix.gigaserver.ServerFixture.find;
import static com.brivonix.gigaserver.ServerFixture.showing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivonix.giga.connection.ConnectionFactory;
import com.brivonix.giga.custom.ui.JPanelSaveCancelGiga;
import com.brivonix.gigaserver.ServerFixture;
import com.brivonix.gigaserver.util.RestoreDatabaseStructure;
import com.brivonix.gigaserver.view.MainPanel;
import com.brivonix.gigautil.exception.DatabaseException;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.ParserUtil;
import com.brivonix.gigautil.vo.Backup;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The window's backup, schedule and restore dialogs, opened as their toolbar buttons open them on
 * the started server, and the scheduled backup run.
 */
class BackupRestoreTest {

	static final Path SCHEDULE = Path.of("backup.properties");
	static final File FOLDER = new File(BundleUtil.getString("ipass.scheduledBackup.backupPath"));
	static byte[] schedule;
	static MainPanel panel;

	@BeforeAll
	static void start() throws Exception {
		// The file is read before the server starts and written back after it stops, because the
		// schedule test overwrites it.
		schedule = Files.readAllBytes(SCHEDULE);
		FOLDER.mkdirs();
		panel = ServerFixture.started();
	}

	@AfterAll
	static void stop() throws Exception {
		ServerFixture.stop();
		Files.write(SCHEDULE, schedule);
	}

	@Test
	void manualBackupRestoresIntoAChangedDatabase() throws Exception {
		execute("insert into hierarchies (name) values ('Backed up')");
		// The backup holds version 303, and after the restore the upgrade must bring it to 304,
		// which is checked at the end.
		execute("select setval('version', 303)");
		File file = new File(FOLDER, "manual backup.backup");
		// The dialog is opened by invokeLater because it may not return until it closes.
		SwingUtilities.invokeLater(panel::getManualBkpDialog);
		choose(ManualBackup.class, file);
		assertEquals(BundleUtil.getMsg("ipass.backup.success", new Object[] { file.getAbsolutePath() }), answer(0));

		execute("update hierarchies set name = 'Changed' where name = 'Backed up'");
		// threads of the servers earlier test classes started in this JVM may have left a connection
		execute("select pg_terminate_backend(pid) from pg_stat_activity where datname = 'ipass' and pid <> pg_backend_pid()");
		SwingUtilities.invokeLater(panel::getRestoreDialog);
		choose(RestoreDialog.class, file);
		// The first prompt confirms the restore.
		answer(JOptionPane.YES_OPTION);
		assertEquals(BundleUtil.getMsg("ipass.restore.success"), answer(0));
		assertEquals(List.of("Backed up"), column("select name from hierarchies where name in ('Backed up', 'Changed')"));
		// and brought to the current version
		assertEquals(List.of("304"), column("select last_value from version"));
	}

	/** A restore over tables that exist: pg_restore writes far more error lines than a pipe holds. */
	@Test
	void restoreWritingManyErrorLinesEndsWithTheFirst() throws Exception {
		// Three hundred tables give more pg_restore error lines than a pipe buffer holds, so
		// output read only after the process ends would hang, and the timeout below turns that
		// into a failure.
		execute("do $$ begin for i in 1..300 loop execute format('create table spare%s (id integer primary key)', i); end loop; end $$");
		File file = new File(FOLDER, "spare tables.backup");
		// Only the spare tables are dumped, so restoring them collides with tables that still
		// exist.
		ProcessBuilder pb = new ProcessBuilder("pg_dump.exe", "--username", "postgres", "--format", "c", "--table", "spare*", "--file", file.getPath(), "ipass");
		// PGPASSWORD keeps pg_dump from prompting for the password.
		pb.environment().put("PGPASSWORD", ConnectionFactory.getInstance().getDataBasePassword());
		assertEquals(0, pb.start().waitFor());
		try {
			DatabaseException e = assertTimeoutPreemptively(Duration.ofSeconds(60),
					() -> assertThrows(DatabaseException.class, () -> RestoreDatabaseStructure.restore(file)));
			assertTrue(e.getMessage().startsWith("pg_restore: "), e.getMessage());
		} finally {
			// The tables are dropped in finally so they never stay behind for later tests.
			execute("do $$ begin for i in 1..300 loop execute format('drop table spare%s', i); end loop; end $$");
		}
	}

	@Test
	void backupFailureShowsTheToolsFirstErrorLine() throws Exception {
		// A folder that does not exist makes pg_dump fail.
		File file = new File("/no such folder/x.backup");
		SwingUtilities.invokeLater(panel::getManualBkpDialog);
		ManualBackup dialog = choose(ManualBackup.class, file);
		String msg = answer(0);
		assertTrue(msg.startsWith(BundleUtil.getMsg("ipass.backup.error", new Object[] { "pg_dump: " })) && msg.contains(file.getPath()), msg);
		SwingUtilities.invokeLater(() -> dialog.setVisible(false));
	}

	@Test
	void scheduledRunWritesTheDatedBackup() throws Exception {
		// This is the name the routine writes: today's date with slashes turned into underscores.
		File file = new File(FOLDER, ParserUtil.getStrDate(new Date()).replace('/', '_') + "_Auge.backup");
		// Deleting first keeps a file from an earlier run from passing without the routine writing
		// it.
		file.delete();
		new ScheduledBackupRoutine().processBackup();
		// "--file -" sends the restored SQL to standard output, and it is read before waitFor so a
		// full pipe cannot stall the process.
		Process p = new ProcessBuilder("pg_restore.exe", "--data-only", "--table", "hierarchies", "--file", "-", file.getPath()).start();
		String sql = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor());
		assertTrue(sql.contains("99999\tHierarquia Livre"), sql);
	}

	@Test
	void scheduleIsSavedAndShownAgain() throws Exception {
		SwingUtilities.invokeLater(panel::getTaskBkpDialog);
		ScheduledBackup dialog = await(() -> showing(ScheduledBackup.class));
		List<JRadioButton> types = all(dialog, JRadioButton.class);
		@SuppressWarnings("rawtypes")
		List<JComboBox> combos = all(dialog, JComboBox.class); // day of week, day of month, hour
		JButton save = find(dialog, JPanelSaveCancelGiga.class).getButtonSave();
		SwingUtilities.invokeAndWait(() -> {
			// This combination is refused as incomplete, but the hour index 15 set here stays
			// selected.
			types.get(2).doClick();
			combos.get(1).setSelectedIndex(0);
			combos.get(2).setSelectedIndex(15);
		});
		SwingUtilities.invokeLater(save::doClick);
		assertEquals(BundleUtil.getMsg("ipass.backup.schedule.incomplete"), answer(0));

		SwingUtilities.invokeAndWait(() -> {
			types.get(1).doClick();
			// Calendar.TUESDAY is 3, and hour index 15 is saved as hour 14, which gives "1 3 14".
			combos.get(0).setSelectedIndex(Calendar.TUESDAY);
		});
		SwingUtilities.invokeLater(save::doClick);
		assertEquals(BundleUtil.getMsg("ipass.backup.schedule.saved"), answer(0));
		Backup saved = ScheduledBackupRoutine.getPropertiesValues();
		assertEquals("1 3 14", saved.getType() + " " + saved.getDayOfWeek() + " " + saved.getHourOfDay());

		// the same dialog opens again: what it shows then comes from the saved file
		SwingUtilities.invokeAndWait(() -> {
			// The controls are reset so the checks below pass only if reopening loads the saved
			// file.
			types.get(0).doClick();
			combos.get(0).setSelectedIndex(0);
			combos.get(2).setSelectedIndex(0);
		});
		SwingUtilities.invokeLater(panel::getTaskBkpDialog);
		await(() -> showing(ScheduledBackup.class));
		assertTrue(types.get(1).isSelected());
		assertEquals(List.of(Calendar.TUESDAY, 15), List.of(combos.get(0).getSelectedIndex(), combos.get(2).getSelectedIndex()));
		SwingUtilities.invokeLater(() -> dialog.setVisible(false));
	}

	/** Picks the file in the showing dialog's chooser, as its approve button does. */
	static <T extends JDialog> T choose(Class<T> type, File file) throws Exception {
		T dialog = await(() -> showing(type));
		JFileChooser chooser = find(dialog, JFileChooser.class);
		// invokeLater keeps a modal message shown by the approved action from blocking the test
		// thread, and answer then reads that message.
		SwingUtilities.invokeLater(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		return dialog;
	}
}
