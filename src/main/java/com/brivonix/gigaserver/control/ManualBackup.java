package com.brivonix.gigaserver.control;

import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.util.ParserUtil;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Modal dialog that asks for a file and writes a one-off backup of the ipass database to it, with
 * the pg_dump command of the scheduled backup. The constructor shows the dialog.
 */
public class ManualBackup extends JDialog {

	private static final long serialVersionUID = 1L;

	private final JFileChooser _chooser = new JFileChooser();

	public ManualBackup() {
		setTitle(BundleUtil.getString("ipass.backup.manual.title"));
		setModal(true);
		// The dialog is hidden rather than disposed, so it can be shown again with the same
		// chooser.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		_chooser.setDialogType(JFileChooser.SAVE_DIALOG);
		_chooser.setFileFilter(new FileNameExtensionFilter(BundleUtil.getString("ipass.backup.filefilter"), "backup"));
		_chooser.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Cancel, or any other chooser command, just hides the dialog.
				if (JFileChooser.APPROVE_SELECTION.equals(event.getActionCommand())) {
					backup(_chooser.getSelectedFile());
				} else {
					setVisible(false);
				}
			}
		});
		add(_chooser);
		pack();
		setLocationRelativeTo(null);
		// Modal, so the constructor does not return until the dialog is hidden.
		setVisible(true);
	}

	/**
	 * Proposes the scheduled backup's folder and today's file name each time the dialog opens.
	 */
	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// Slashes in the date would be read as folder separators, so they become underscores.
			_chooser.setSelectedFile(new File(BundleUtil.getString("ipass.scheduledBackup.backupPath"),
					ParserUtil.getStrDate(new Date()).replace('/', '_') + "_Auge.backup").getAbsoluteFile());
		}
		super.setVisible(visible);
	}

	private void backup(File file) {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			// Runs on the event thread, so the dialog stays up with a wait cursor until the dump
			// ends.
			ScheduledBackupRoutine.backup(file.getAbsolutePath());
			setVisible(false);
			JOptionPane.showMessageDialog(this, BundleUtil.getMsg("ipass.backup.success", new Object[] { file.getAbsolutePath() }),
					BundleUtil.getString("ipass.title.success"), JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception e) {
			// On failure the dialog stays open, so another file can be picked.
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
			JOptionPane.showMessageDialog(this, BundleUtil.getMsg("ipass.backup.error", new Object[] { e.getMessage() }),
					BundleUtil.getMsg("ipass.title.error"), JOptionPane.ERROR_MESSAGE);
		} finally {
			// Resets the cursor on both success and failure.
			setCursor(Cursor.getDefaultCursor());
		}
	}
}
