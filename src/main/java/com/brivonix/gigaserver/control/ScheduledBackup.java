package com.brivonix.gigaserver.control;

import com.brivonix.giga.custom.ui.JPanelSaveCancelGiga;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.vo.Backup;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormatSymbols;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Modal dialog that shows and edits the automatic backup schedule in backup.properties: daily,
 * weekly on a weekday or monthly on a day, at an hour. The constructor shows the dialog.
 */
public class ScheduledBackup extends JDialog {

	private static final long serialVersionUID = 1L;

	private final JRadioButton _daily = new JRadioButton(BundleUtil.getString("ipass.backup.schedule.daily"));
	private final JRadioButton _weekly = new JRadioButton(BundleUtil.getString("ipass.backup.schedule.weekly"));
	private final JRadioButton _monthly = new JRadioButton(BundleUtil.getString("ipass.backup.schedule.monthly"));
	/* Index = ipass.scheduledBackup.type (0 daily, 1 weekly, 2 monthly). */
	private final JRadioButton[] _types = { _daily, _weekly, _monthly };
	private final ButtonGroup _group = new ButtonGroup();
	/* Index = Calendar.DAY_OF_WEEK (1 = Sunday); index 0 is the empty choice. */
	private final JComboBox<String> _dayOfWeek = new JComboBox<String>(new DateFormatSymbols().getWeekdays());
	/* Index = day of the month, or hour + 1; index 0 is the empty choice. */
	private final JComboBox<String> _dayOfMonth = new JComboBox<String>();
	private final JComboBox<String> _hour = new JComboBox<String>();

	/**
	 * Field initializers have run before this body, so the setVisible(true) at the end can call
	 * load() safely. The dialog is modal, so the constructor returns only once the dialog is
	 * hidden.
	 */
	public ScheduledBackup() {
		setTitle(BundleUtil.getString("ipass.backup.title.scheduled"));
		setModal(true);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		// The empty first entry makes index 0 mean "not chosen", so a day's index equals the day
		// and an hour's index is hour + 1.
		_dayOfMonth.addItem("");
		_hour.addItem("");
		for (int i = 1; i <= 31; i++) {
			_dayOfMonth.addItem(String.valueOf(i));
		}
		for (int i = 0; i < 24; i++) {
			// For example, index 1 is "00:00" and index 24 is "23:00".
			_hour.addItem(String.format("%02d:00", i));
		}
		JPanel grid = new JPanel(new GridLayout(0, 2, 10, 5));
		grid.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		for (JRadioButton radio : _types) {
			_group.add(radio);
			radio.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					enableDays();
				}
			});
		}
		grid.add(_daily);
		grid.add(new JLabel());
		grid.add(_weekly);
		grid.add(_dayOfWeek);
		grid.add(_monthly);
		grid.add(_dayOfMonth);
		grid.add(new JLabel(BundleUtil.getString("ipass.backup.schedule.hour")));
		grid.add(_hour);
		JLabel path = new JLabel(BundleUtil.getString("ipass.backup.path", new Object[] { BundleUtil.getString("ipass.scheduledBackup.backupPath") }));
		path.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		JPanelSaveCancelGiga buttons = new JPanelSaveCancelGiga();
		buttons.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		buttons.getButtonSave().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				save();
			}
		});
		buttons.getButtonCancel().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				setVisible(false);
			}
		});
		add(path, BorderLayout.NORTH);
		add(grid, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		pack();
		setResizable(false);
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/**
	 * Loads the saved schedule each time the dialog opens.
	 */
	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			load();
		}
		super.setVisible(visible);
	}

	private void load() {
		Backup backup = ScheduledBackupRoutine.getPropertiesValues();
		// Cleared first, so a stored type outside 0-2 leaves no radio selected.
		_group.clearSelection();
		if (backup != null && backup.getType() >= 0 && backup.getType() < _types.length) {
			_types[backup.getType()].setSelected(true);
		}
		select(_dayOfWeek, backup == null ? 0 : backup.getDayOfWeek());
		select(_dayOfMonth, backup == null ? 0 : backup.getDayOfMonth());
		// A stored hour of 0-23 goes to index 1-24. Anything else falls back to the empty entry.
		select(_hour, backup == null ? 0 : backup.getHourOfDay() + 1);
		enableDays();
	}

	private static void select(JComboBox<String> combo, int index) {
		// setSelectedIndex throws IllegalArgumentException out of range, so a bad stored value
		// shows the empty choice instead.
		combo.setSelectedIndex(index >= 0 && index < combo.getItemCount() ? index : 0);
	}

	private void enableDays() {
		_dayOfWeek.setEnabled(_weekly.isSelected());
		_dayOfMonth.setEnabled(_monthly.isSelected());
	}

	private void save() {
		// -1 means no type is selected.
		int type = _daily.isSelected() ? 0 : _weekly.isSelected() ? 1 : _monthly.isSelected() ? 2 : -1;
		// The hour is always required. The weekday is required only for weekly, and the month day
		// only for monthly.
		if (type < 0 || _hour.getSelectedIndex() == 0 || (type == 1 && _dayOfWeek.getSelectedIndex() == 0)
				|| (type == 2 && _dayOfMonth.getSelectedIndex() == 0)) {
			JOptionPane.showMessageDialog(this, BundleUtil.getMsg("ipass.backup.schedule.incomplete"),
					BundleUtil.getMsg("ipass.title.warning"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		Backup backup = new Backup();
		backup.setType(type);
		// Turns index 1-24 back into hour 0-23.
		backup.setHourOfDay(_hour.getSelectedIndex() - 1);
		// Days the type does not use are still written, as the routine parses all four values.
		backup.setDayOfWeek(Math.max(_dayOfWeek.getSelectedIndex(), 1));
		backup.setDayOfMonth(Math.max(_dayOfMonth.getSelectedIndex(), 1));
		if (ScheduledBackupRoutine.saveProperties(backup)) {
			// The dialog is hidden only on success. On a failed write it stays open so the
			// operator can try again.
			setVisible(false);
			JOptionPane.showMessageDialog(this, BundleUtil.getMsg("ipass.backup.schedule.saved"),
					BundleUtil.getString("ipass.title.success"), JOptionPane.INFORMATION_MESSAGE);
		} else {
			JOptionPane.showMessageDialog(this, BundleUtil.getMsg("ipass.backup.schedule.error"),
					BundleUtil.getMsg("ipass.title.error"), JOptionPane.ERROR_MESSAGE);
		}
	}
}
