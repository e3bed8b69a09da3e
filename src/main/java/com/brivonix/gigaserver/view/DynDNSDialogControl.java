/*
 * Backs the dynamic DNS settings dialog: it fills the dialog's fields from
 * config/dynDNSConfig.properties, switches which fields are editable as the server combo changes,
 * and validates and writes them back on save. The _gigaDNS flag set by itemStateChanged decides
 * which group of fields save() requires: host, user, password and interval, or email and domain.
 * loadFieldsAndActions must run first, since it fills the combo whose selected index is what gets
 * stored. After a successful write, the dialog's DynDnsUpdater is woken so it can react to the new
 * settings, and the dialog is closed.
 */
package com.brivonix.gigaserver.view;

import com.brivonix.giga.custom.util.ValidatorCommonUtil;
import com.brivonix.gigaserver.main.DynDnsUpdater;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.CommonGuiUtil;
import com.brivonix.gigautil.util.CriptoPwdUtil;
import com.brivonix.gigautil.util.Log;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JOptionPane;

public class DynDNSDialogControl implements ActionListener, ItemListener, WindowListener {

	/**
	 * Dialog whose fields are read and written; every method goes through it.
	 */
	private DynDNSDialog _dialog = null;
	private String[] _servers = null;
	CriptoPwdUtil pwdUtil = new CriptoPwdUtil();
	/**
	 * True while the selected server is the one whose name matches the bundle entry for GigaDNS;
	 * set only in itemStateChanged.
	 */
	private boolean _gigaDNS = false;

	public DynDNSDialogControl(DynDNSDialog dialog) {
		_dialog = dialog;
	}

	/**
	 * Verifica os dados da tela, e os grava no config/dynDNSConfig.properties
	 */
	private void save() {
		// Each failed check clears this flag, so several error dialogs can appear in one call but
		// nothing is written.
		boolean save = true;
		if (!_gigaDNS) {
			if (_dialog.getFieldHost().getText().trim().isEmpty() || _dialog.getFieldUsername().getText().trim().isEmpty() || _dialog.getFieldPassword().getPassword().length == 0
					|| _dialog.getFieldInterval().getText().trim().isEmpty()) {

				JOptionPane.showMessageDialog(_dialog, BundleUtil.getMsg("ipass.error.fields"), BundleUtil.getMsg("ipass.title.error"), JOptionPane.ERROR_MESSAGE);
				save = false;
			}
		} else {
			if (_dialog.getFieldEmail().getText().trim().isEmpty() || _dialog.getFieldDomain().getText().trim().isEmpty()) {
				JOptionPane.showMessageDialog(_dialog, BundleUtil.getMsg("ipass.error.fields"), BundleUtil.getMsg("ipass.title.error"), JOptionPane.ERROR_MESSAGE);
				save = false;
			} else {
				// Only one leading dash is stripped, and the field is rewritten trimmed, e.g. "
				// -abc12 " becomes "abc12", which then passes the length check below.
				if (_dialog.getFieldDomain().getText().trim().charAt(0) == '-') {
					_dialog.getFieldDomain().setText(_dialog.getFieldDomain().getText().trim().substring(1));
				}
				// Needs at least 5 characters after trimming, so "ab.c" is rejected and focus is
				// moved back to the field.
				if (_dialog.getFieldDomain().getText().trim().length() < 5) {
					JOptionPane.showMessageDialog(_dialog, BundleUtil.getString("ipass.dns.dialog.validate.domain.qntchars"), BundleUtil.getMsg("ipass.title.error"),
							JOptionPane.ERROR_MESSAGE);
					ValidatorCommonUtil.focus(_dialog.getFieldDomain());
					save = false;
				}
			}
		}

		if (save) {

			int minInterval = Integer.parseInt(BundleUtil.getString("ipass.ddns.min.interval"));
			int interval;
			try {
				// A non-numeric entry such as "abc" becomes 0, so it fails any positive minimum
				// below.
				interval = Integer.parseInt(_dialog.getFieldInterval().getText().trim());
			} catch (NumberFormatException e) {
				interval = 0;
			}

			// Below the bundle minimum, or not a number, the field is reset to that minimum and
			// nothing is written; the user must press save again.
			if (interval < minInterval) {
				JOptionPane.showMessageDialog(_dialog, BundleUtil.getMsg("ipass.ddns.min.interval.message", new Object[] { minInterval }), BundleUtil.getMsg("ipass.title.error"),
						JOptionPane.ERROR_MESSAGE);
				_dialog.getFieldInterval().setText(String.valueOf(minInterval));
				return;
			}

			Properties config = new Properties();
			String dynDNSConfig = "config/dynDNSConfig.properties";
			File file = new File(dynDNSConfig);

			config.setProperty("host", _dialog.getFieldHost().getText());
			config.setProperty("user", _dialog.getFieldUsername().getText());
			// Only the password is passed through the encrypt call before it is stored; load()
			// reverses it with decrypt.
			config.setProperty("pass", pwdUtil.encrypt(new String(_dialog.getFieldPassword().getPassword())));
			config.setProperty("interval", String.valueOf(interval));
			// The server is stored as its position in the combo, not its name, so reordering the
			// bundle list changes which server a saved file points to.
			config.setProperty("server", String.valueOf(_dialog.getComboServers().getSelectedIndex()));
			config.setProperty("email", _dialog.getFieldEmail().getText());
			config.setProperty("domain", _dialog.getFieldDomain().getText());
			// An IP is stored only when no domain is set; it comes from the label, or from a fresh
			// lookup when the label text is null.
			if (_dialog.getFieldDomain().getText().isEmpty()) {
				String ip = _dialog.getLabelActualIP().getText();
				if (ip == null) {
					ip = getExternalIP();
				}

				if (ip == null) {
					JOptionPane.showMessageDialog(_dialog, BundleUtil.getMsg("ipass.ddns.noip"), BundleUtil.getMsg("ipass.title.error"), JOptionPane.ERROR_MESSAGE);
					// Leaves without writing anything, and the wait cursor has not yet been set.
					return;
				} else {
					config.setProperty("ip", ip);
				}
			}

			_dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			try {
				if (!file.exists())
					file.createNewFile();

				// The whole properties file is replaced by the keys set above.
				config.store(new FileOutputStream(dynDNSConfig), "");

				// GigaDNS
				String GIGADNS = BundleUtil.getString("ipass.ddns.servers.gigaddns");
				// The notice is shown after the file is written, so it does not affect whether the
				// save succeeds.
				if (_dialog.getComboServers().getSelectedItem().equals(GIGADNS))
					JOptionPane.showMessageDialog(null, BundleUtil.getMsg("ipass.ddns.giga.email"), BundleUtil.getMsg("ipass.label.warning"), JOptionPane.INFORMATION_MESSAGE);

				// notifica o DynDNSUpdater(thread) sobre a mudança de cinfigurações
				DynDnsUpdater dynDnsUpdater = _dialog.getDynDnsUpdater();
				// Calling notify requires holding the updater's monitor; it wakes one thread
				// waiting on that object.
				synchronized (dynDnsUpdater) {
					dynDnsUpdater.notify();
				}

				// The dialog is closed before the success message, so that message has no parent
				// window.
				_dialog.dispose();
				JOptionPane.showMessageDialog(null, BundleUtil.getMsg("ipass.ddns.configuration.success"), BundleUtil.getMsg("ipass.label.success"), JOptionPane.INFORMATION_MESSAGE);
			} catch (FileNotFoundException e) {
				Log.LOGGER.error(e);
				JOptionPane.showMessageDialog(_dialog, BundleUtil.getMsg("ipass.ddns.configuration.error"), BundleUtil.getMsg("ipass.title.error"), JOptionPane.ERROR_MESSAGE);
			} catch (IOException e) {
				Log.LOGGER.error(e);
				JOptionPane.showMessageDialog(_dialog, BundleUtil.getMsg("ipass.ddns.configuration.error"), BundleUtil.getMsg("ipass.title.error"), JOptionPane.ERROR_MESSAGE);
			}
			_dialog.setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Cancela confirma a ação
	 */
	private void cancel() {
		// The dialog is closed only on a yes answer; any other answer leaves it open with its
		// edits.
		int response = CommonGuiUtil.confirm("ipass.msg.confirmCancel", "ipass.title.warning");
		if (response == JOptionPane.YES_OPTION) {
			_dialog.dispose();
		}

	}

	/**
	 * Busca os servidores, e carrega os dados contidos em config/dynDNSConfig.properties
	 */
	public void loadFieldsAndActions() {
		// Servidores
		_servers = BundleUtil.getString("ipass.ddns.servers.org").split(";");
		// Each server name from the semicolon-separated bundle entry becomes one combo item, in
		// bundle order.
		for (String server : _servers) {
			_dialog.getComboServers().addItem(server);
		}

		// Carrega dados
		Properties config = new Properties();
		String dynDNSConfig = "config/dynDNSConfig.properties";
		File file = new File(dynDNSConfig);
		try {

			// A missing file is created empty, so the load below succeeds and the empty branch
			// fills in defaults.
			if (!file.exists())
				file.createNewFile();

			config.load(new FileInputStream(dynDNSConfig));

			if (config.isEmpty()) {
				_dialog.getFieldHost().setText("");
				_dialog.getFieldUsername().setText("");

				_dialog.getFieldPassword().setText("");

				_dialog.getFieldInterval().setText("");

				_dialog.getComboServers().setSelectedIndex(0);

				_dialog.getFieldEmail().setText("");

				_dialog.getFieldDomain().setText("");

				_dialog.getLabelActualIP().setText("");
			} else {
				// A missing or non-numeric "server" value throws NumberFormatException and an
				// out-of-range index throws IllegalArgumentException; both are subclasses caught
				// here and fall back to the first server. Selected first, as selecting fires
				// itemStateChanged, which resets the interval the fields below fill in.
				try {
					_dialog.getComboServers().setSelectedIndex(Integer.parseInt(config.getProperty("server")));
				} catch (IllegalArgumentException e) {
					_dialog.getComboServers().setSelectedIndex(0);
				}
				_dialog.getFieldHost().setText(config.getProperty("host"));
				_dialog.getFieldUsername().setText(config.getProperty("user"));
				_dialog.getFieldPassword().setText(pwdUtil.decrypt(config.getProperty("pass")));

				_dialog.getFieldInterval().setText(config.getProperty("interval"));

				_dialog.getFieldEmail().setText(config.getProperty("email"));

				_dialog.getFieldDomain().setText(config.getProperty("domain"));
			}

			// Runs on every load, whether or not a file existed, and blocks until the lookup
			// finishes or fails.
			_dialog.getLabelActualIP().setText(getExternalIP());

		} catch (IOException e) {
			Log.LOGGER.error(e);
		}
	}

	/**
	 * Reads the first line of the lookup page and keeps the text between "Address:" and the next
	 * "<". Any exception is logged; if the read fails, null is returned, and if the split fails,
	 * line keeps the value it held at that point.
	 */
	private String getExternalIP() {
		String line = null;
		try {
			URL url = new URL("http://checkip.dyndns.org/");
			InputStreamReader in = new InputStreamReader(url.openStream());
			BufferedReader buff = new BufferedReader(in);

			line = buff.readLine();
			line = line.split("Address:")[1].trim();
			line = line.split("<")[0].trim();
		} catch (MalformedURLException e) {
			Log.LOGGER.error(e);
		} catch (IOException e) {
			Log.LOGGER.error(e);
		} catch (Exception e) {
			Log.LOGGER.error(e);
		}

		return line;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// GigaDNS
		String GIGADNS = BundleUtil.getString("ipass.ddns.servers.gigaddns");
		final int GIGADNS_MINUTES = 120;
		// The combo fires DESELECTED for the old item and SELECTED for the new one; only SELECTED
		// events change the form.
		if (e.getItem().equals(GIGADNS) && e.getStateChange() == ItemEvent.SELECTED) {

			_dialog.getFieldHost().setEnabled(false);
			_dialog.getFieldUsername().setEnabled(false);
			_dialog.getFieldPassword().setEnabled(false);
			_dialog.getFieldInterval().setEnabled(false);
			// The interval is fixed at 120 minutes and locked here, so save() still applies the
			// bundle minimum to it.
			_dialog.getFieldInterval().setText(String.valueOf(GIGADNS_MINUTES));
			_dialog.getLabelMinutes().setEnabled(false);

			_dialog.getFieldEmail().setEnabled(true);
			_dialog.getFieldDomain().setEnabled(true);

			// The unused credentials are cleared, so a GigaDNS save stores them as empty strings.
			_dialog.getFieldHost().setText("");
			_dialog.getFieldUsername().setText("");
			_dialog.getFieldPassword().setText("");

			_gigaDNS = true;

		} else if (e.getStateChange() == ItemEvent.SELECTED) {

			_dialog.getFieldHost().setEnabled(true);
			_dialog.getFieldUsername().setEnabled(true);
			_dialog.getFieldPassword().setEnabled(true);
			_dialog.getFieldInterval().setEnabled(true);
			// Each switch to another server resets the interval to 5 minutes, overwriting whatever
			// was typed.
			_dialog.getFieldInterval().setText("5");
			_dialog.getLabelMinutes().setEnabled(true);

			_dialog.getFieldEmail().setEnabled(false);
			_dialog.getFieldDomain().setEnabled(false);

			_dialog.getFieldEmail().setText("");
			_dialog.getFieldDomain().setText("");

			_gigaDNS = false;
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Events from anything other than a JButton are ignored; the action command picks save or
		// cancel.
		if (e.getSource() instanceof JButton) {
			String actionCommand = ((JButton) e.getSource()).getActionCommand();
			if (actionCommand.equals("SAVE")) {
				save();
			}

			if (actionCommand.equals("CANCEL")) {
				cancel();
			}
		}
	}

	@Override
	public void windowClosing(WindowEvent e) {
		// Closing the window asks for the same confirmation as the cancel button.
		cancel();
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

}
