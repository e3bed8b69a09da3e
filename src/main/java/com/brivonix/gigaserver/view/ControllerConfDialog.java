package com.brivonix.gigaserver.view;

import com.brivonix.gigaserver.business.commands.ControllerConfigBI;
import com.brivonix.gigaserver.exception.CommandPayloadException;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.ControllerDefVal;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Setting;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Modal dialog with one text field per controller configuration field (ControllerDefVal). It
 * shows the defaults overwritten by the values the controller reported, sends the fields the
 * operator changed and can clear all the controller's logs.
 */
public class ControllerConfDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final ControllerConfigBI _configBI;
	/**
	 * Insertion order follows the table, so save walks and validates the fields in the order they
	 * appear on screen.
	 */
	private final Map<Integer, JTextField> _fields = new LinkedHashMap<Integer, JTextField>();
	/* Text each field was last loaded with, to find what the operator changed. */
	private final Map<Integer, String> _loaded = new HashMap<Integer, String>();
	private final Map<Integer, ControllerDefVal> _defs = new HashMap<Integer, ControllerDefVal>();

	/**
	 * Does not show itself. The caller loads values first, and closing disposes the dialog.
	 */
	public ControllerConfDialog(ControllerConfigBI configBI) {
		_configBI = configBI;
		setTitle(BundleUtil.getString("ipass.label.controller.config") + " - " + configBI.returnController().getName());
		setModal(true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// 8 columns hold four label/field pairs per row.
		JPanel grid = new JPanel(new GridLayout(0, 8, 5, 3));
		grid.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		for (ControllerDefVal def : ControllerDefVal.getDefaults()) {
			int id = idOf(def);
			// Fields wider than 4 bytes, such as the MAC (6) and the texts (16), get a wider box.
			JTextField field = new JTextField(def.getSize() > 4 ? 12 : 8);
			_fields.put(id, field);
			_defs.put(id, def);
			grid.add(new JLabel(BundleUtil.getString("ipass.controller.config.field", new Object[] { id }), JLabel.RIGHT));
			grid.add(field);
		}
		JButton save = new JButton(BundleUtil.getString("ipass.controller.config.save"));
		save.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				save();
			}
		});
		JButton cleanLogs = new JButton(BundleUtil.getString("ipass.controller.config.cleanlogs"));
		cleanLogs.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				cleanLogs();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cleanLogs);
		buttons.add(save);
		JScrollPane scroll = new JScrollPane(grid);
		scroll.getVerticalScrollBar().setUnitIncrement(16);
		add(scroll, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		setSize(1000, 600);
		setLocationRelativeTo(null);
	}

	/**
	 * Enables only the fields that apply to the model.
	 */
	public void loadDisabled(int model) {
		for (Map.Entry<Integer, JTextField> entry : _fields.entrySet()) {
			// A field is enabled only if its list holds the model as text, for example "3".
			// Disabled fields are never sent.
			entry.getValue().setEnabled(_defs.get(entry.getKey()).getDisable().contains(String.valueOf(model)));
		}
	}

	/**
	 * Loaded texts count as unchanged, so untouched defaults are not sent. Call this before
	 * setModifiedValues so the reported values overwrite the defaults.
	 */
	public void loadDeafaultFields() {
		for (Map.Entry<Integer, ControllerDefVal> entry : _defs.entrySet()) {
			load(entry.getKey(), entry.getValue().getDefVal());
		}
	}

	/**
	 * Shows the values the controller reported as differing from the defaults.
	 */
	public void setModifiedValues(List<Setting> settings) {
		for (Setting s : settings) {
			int id = s.getCmd().intValue();
			// A value with an IP/MAC text is a text field. Id 36 is shown as upper-case hex, e.g.
			// 255 as "FF".
			if (s.getIpMac() != null) {
				load(id, s.getIpMac());
			} else {
				load(id, id == 36 ? Long.toHexString(s.getVal()).toUpperCase() : String.valueOf(s.getVal()));
			}
		}
	}

	private void load(int id, String text) {
		JTextField field = _fields.get(id);
		// Ids with no field are ignored.
		if (field != null) {
			field.setText(text);
			_loaded.put(id, text);
		}
	}

	/**
	 * Sends the enabled fields whose text changed since they were loaded.
	 */
	private void save() {
		List<Setting> settings = new ArrayList<Setting>();
		for (Map.Entry<Integer, JTextField> entry : _fields.entrySet()) {
			int id = entry.getKey();
			String text = entry.getValue().getText().trim();
			// Comparison uses trimmed text, so adding only surrounding spaces is not a change.
			if (!entry.getValue().isEnabled() || text.equals(_loaded.get(id))) {
				continue;
			}
			Setting setting = toSetting(id, text);
			// The first invalid field stops the save, and nothing at all is sent.
			if (setting == null) {
				entry.getValue().requestFocusInWindow();
				JOptionPane.showMessageDialog(this, BundleUtil.getMsg("ipass.controller.config.invalid", new Object[] { id }),
						BundleUtil.getMsg("ipass.title.error"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			settings.add(setting);
		}
		if (settings.isEmpty()) {
			JOptionPane.showMessageDialog(this, BundleUtil.getMsg("ipass.controller.config.unchanged"),
					BundleUtil.getMsg("ipass.title.warning"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			// On success the sent texts become the new baseline. On failure the old baseline
			// stays, so the same changes are sent again next time.
			if (_configBI.configureControllerPayload(settings)) {
				for (Setting s : settings) {
					_loaded.put(s.getCmd(), _fields.get(s.getCmd()).getText().trim());
				}
				success("ipass.controller.config.saved");
			} else {
				error(BundleUtil.getMsg("ipass.controller.command.configpayload.error"));
			}
		} catch (CommandPayloadException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
			error(e.getMessage());
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * The setting for a field's text, or null if the text does not fit the field: IPs (3,
	 * 177-179), the MAC (176) and texts up to 16 bytes (182-184) go as text, 36 as a hex number,
	 * the rest as decimal numbers of the field's size. Ids 40-103 are shown divided by 100, as
	 * the reply handler reads them, and are sent multiplied by 100.
	 */
	private Setting toSetting(int id, String text) {
		Setting setting = new Setting();
		setting.setCmd(id);
		setting.setModified(true);
		if (id == 3 || (id >= 177 && id <= 179)) {
			setting.setIpMac(text);
			return text.matches("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)") ? setting : null;
		}
		if (id == 176) {
			// Separators may be ':' or '-', e.g. "00-1A-2B-3C-4D-5E". The hex digits are stored in
			// upper case.
			setting.setIpMac(text.toUpperCase());
			return text.matches("\\p{XDigit}{2}([:-]\\p{XDigit}{2}){5}") ? setting : null;
		}
		if (id >= 182 && id <= 184) {
			setting.setIpMac(text);
			// The limit counts bytes in the platform charset, not characters.
			return text.getBytes().length <= 16 ? setting : null;
		}
		try {
			// Example: id 50 with "12" gives 1200. Id 36 with "FF" gives 255.
			long value = id == 36 ? Long.parseLong(text, 16) : Long.parseLong(text) * (id >= 40 && id <= 103 ? 100 : 1);
			setting.setVal(value);
			// The value must fit the field's width: size 1 allows 0-255, and size 2 allows up to
			// 65535, so ids 40-103 accept up to 655.
			return value >= 0 && value < 1L << (8 * _defs.get(id).getSize()) ? setting : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private void cleanLogs() {
		// Any answer but Yes cancels, including closing the box.
		if (JOptionPane.showConfirmDialog(this, BundleUtil.getMsg("ipass.controller.config.cleanlogs.confirm"),
				BundleUtil.getMsg("ipass.title.confirm"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			if (_configBI.cleanAllLogs()) {
				success("ipass.controller.config.cleanlogs.done");
			} else {
				error(BundleUtil.getMsg("ipass.controller.config.cleanlogs.error"));
			}
		} catch (CommandPayloadException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
			error(e.getMessage());
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
	}

	private void success(String key) {
		JOptionPane.showMessageDialog(this, BundleUtil.getMsg(key), BundleUtil.getString("ipass.title.success"), JOptionPane.INFORMATION_MESSAGE);
	}

	private void error(String msg) {
		JOptionPane.showMessageDialog(this, msg, BundleUtil.getMsg("ipass.title.error"), JOptionPane.ERROR_MESSAGE);
	}

	private static int idOf(ControllerDefVal def) {
		// For example, "_36" gives 36.
		return Integer.parseInt(def.getIdField().substring(1));
	}
}
