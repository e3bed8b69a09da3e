package com.brivonix.gigaserver.control;

import com.brivonix.giga.connection.ConnectionFactory;
import com.brivonix.giga.main.InitRestore;
import com.brivonix.gigaserver.util.RestoreDatabaseStructure;
import com.brivonix.gigaserver.view.MainPanel;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.Log;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Modal dialog that replaces the ipass database with a backup file the user picks: it stops the
 * server, drops and creates the database, restores the file, upgrades the restored schema to the
 * current version and logs the operator out. The constructor shows the dialog.
 */
public class RestoreDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final MainPanel _mainPanel;
	/**
	 * Opens in the scheduled backup folder.
	 */
	private final JFileChooser _chooser = new JFileChooser(BundleUtil.getString("ipass.scheduledBackup.backupPath"));

	public RestoreDialog(MainPanel mainPanel) {
		_mainPanel = mainPanel;
		setTitle(BundleUtil.getString("ipass.restore.title"));
		setModal(true);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		_chooser.setFileFilter(new FileNameExtensionFilter(BundleUtil.getString("ipass.backup.filefilter"), "backup"));
		_chooser.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				if (JFileChooser.APPROVE_SELECTION.equals(event.getActionCommand())) {
					restore(_chooser.getSelectedFile());
				} else {
					setVisible(false);
				}
			}
		});
		add(_chooser);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	private void restore(File file) {
		// Any answer other than Yes, including closing the box, returns with the chooser still
		// open.
		if (JOptionPane.showConfirmDialog(this, BundleUtil.getMsg("ipass.restore.confirm", new Object[] { file.getAbsolutePath() }),
				BundleUtil.getMsg("ipass.title.confirm"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
			return;
		}
		// Hidden first, since the chooser is not needed while the restore runs.
		setVisible(false);
		_mainPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			// stop() only acts while the server runs; the login may still hold the shared connection.
			_mainPanel.stop(true);
			// Closed before the drop, because a database with open sessions cannot be dropped.
			ConnectionFactory.getInstance().closeConnection();
			// Read now and kept, because checkDBVersion needs it after the database has been
			// recreated.
			String password = ConnectionFactory.getInstance().getDataBasePassword();
			// The steps run in this order. A failure stops at that step and leaves the database as
			// it is then, possibly dropped or empty.
			RestoreDatabaseStructure.drop();
			RestoreDatabaseStructure.create();
			RestoreDatabaseStructure.restore(file);
			// Brings a backup from an older version up to the current schema.
			new InitRestore().checkDBVersion(password);
			_mainPanel.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(_mainPanel, BundleUtil.getMsg("ipass.restore.success"),
					BundleUtil.getString("ipass.title.success"), JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
			// Reset here too, so the wait cursor never outlives a failure.
			_mainPanel.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(_mainPanel, BundleUtil.getMsg("ipass.restore.error", new Object[] { e.getMessage() }),
					BundleUtil.getMsg("ipass.title.error"), JOptionPane.ERROR_MESSAGE);
		}
		// Runs after success and after failure, so the operator always logs in again against
		// whatever database now exists.
		_mainPanel.logout();
	}
}
