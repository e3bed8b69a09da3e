/*
 * Handles the Sigma settings dialog's events and moves its values to and from
 * config/sigmaConfig.properties. loadFields runs once, when the dialog creates this control: it
 * reads the file if present and picks IP or DNS mode depending on whether the stored address
 * passes the IP validator. A radio click switches modes by clearing both address fields, swapping
 * which field is enabled and marking the chosen label as required. Save checks the port and then
 * the selected address, and writes the five keys only when the address is accepted. Cancel and the
 * window's close button both ask for confirmation before disposing the dialog.
 */
package com.brivonix.gigaserver.view;

import com.brivonix.giga.custom.util.ValidatorCommonUtil;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.CommonGuiUtil;
import com.brivonix.gigautil.util.IPAddressValidator;
import com.brivonix.gigautil.util.Log;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

public class SigmaConfigDialogControl implements ActionListener, WindowListener {

	/**
	 * Dialog whose getters supply every widget that this control reads or writes.
	 */
	private SigmaConfigDialog _sigmaConfigDialog = null;

	/**
	 * One validator is reused by both loading and saving; a stored address opens in IP mode only
	 * if it passes this check.
	 */
	private IPAddressValidator _ipValidator = null;
		
	

	/**
	 * Construtor 
	 * @param sigmaConfigDialog
	 */
	public SigmaConfigDialogControl(JDialog sigmaConfigDialog) {
		// The argument must be a SigmaConfigDialog; any other JDialog makes this cast throw
		// ClassCastException.
		_sigmaConfigDialog = (SigmaConfigDialog) sigmaConfigDialog;
		_ipValidator = new IPAddressValidator();
	}	
	
	/**
	 * getter
	 */
	public SigmaConfigDialog getSigmaConfigDialog() {
		return _sigmaConfigDialog;
	}
		
	
	/**
	 * Método cancelar
	 */
	private void cancel() {
		// Only YES_OPTION disposes the dialog; any other returned value leaves it open with its
		// edits intact.
		int response = CommonGuiUtil.confirm("ipass.msg.confirmCancel", "ipass.title.warning");
		if(response == JOptionPane.YES_OPTION){
			getSigmaConfigDialog().dispose();
		}
	}
	
	
	public void actionPerformed(ActionEvent actionEvent) {
				
		// *****************  BUTTON  ******************
		if (actionEvent.getSource() instanceof JButton) {
			JButton button = (JButton) actionEvent.getSource();
			String actionCommand = button.getActionCommand();
			// Commands other than SAVE and CANCEL fall through both checks and are ignored.
			if (actionCommand.equals("SAVE")) {
				save();
			}
			if (actionCommand.equals("CANCEL")) {
				cancel();
			}
		}
		
		// *****************  RADIO BUTTON  ******************
		if (actionEvent.getSource() instanceof JRadioButton) {
			JRadioButton radio = (JRadioButton) actionEvent.getSource();
			String actionCommand = radio.getActionCommand();
			// IP and DNS are the action commands that the dialog sets on its two radios.
			if (actionCommand.equals("IP")) {
				radioIP();
			}
			if (actionCommand.equals("DNS")) {
				radioDNS();
			}
		}	
	}


	/**
	 * Habilita o campo DNS e desabilita o campo IP
	 */
	private void radioDNS() {		
		// Both address fields are emptied, so switching modes discards any address typed into
		// either one. The required marker then moves to the DNS label.
		getSigmaConfigDialog().getFieldDNS().setText(""); 
		getSigmaConfigDialog().getFieldIP().setText("");
		getSigmaConfigDialog().getFieldIP().setEnabled(false);
		getSigmaConfigDialog().getFieldDNS().setEnabled(true);
		getSigmaConfigDialog().getRadioIP().setText(BundleUtil.getString("ipass.label.config.connection.ip"));
		getSigmaConfigDialog().getRadioDNS().setText(BundleUtil.getString("ipass.label.config.connection.obrigatory.dns"));
	}

	/**
	 * Habilita o campo IP e desabilita o campo DNS
	 */
	private void radioIP() {
		// Mirror of radioDNS: both fields are emptied, only the IP field stays enabled, and the IP
		// label becomes the required one.
		getSigmaConfigDialog().getFieldIP().setText(""); 
		getSigmaConfigDialog().getFieldDNS().setText("");
		getSigmaConfigDialog().getFieldDNS().setEnabled(false);
		getSigmaConfigDialog().getFieldIP().setEnabled(true);
		getSigmaConfigDialog().getRadioIP().setText(BundleUtil.getString("ipass.label.config.connection.obrigatory.ip"));
		getSigmaConfigDialog().getRadioDNS().setText(BundleUtil.getString("ipass.label.config.connection.dns"));		
	}

	/**
	 * Método que salva configuração do servidor de sigma
	 */
	private void save() {
		
		// An empty port stops the save at once: the port field goes to ValidatorCommonUtil.focus,
		// and nothing is validated, written or shown.
		if ( getSigmaConfigDialog().getFieldPort().getText().isEmpty() ) {
			ValidatorCommonUtil.focus( getSigmaConfigDialog().getFieldPort() );
		} else {
			
			boolean allRight = false;
			Properties config = new Properties();
			// This is a relative path, so it resolves against the process working directory;
			// loadFields reads the same path.
			String filePath = "config/sigmaConfig.properties";
			File file = new File (filePath);
			
			// IP mode needs a non-empty field that also passes the IP validator, and failing
			// either check shows the invalid-IP error. DNS mode only needs the required-field
			// check, and this method shows no message when that check fails.
			if (getSigmaConfigDialog().getRadioIP().isSelected()) {
				if (ValidatorCommonUtil.validateTextFieldRequired(getSigmaConfigDialog().getFieldIP())
						&& _ipValidator.validate(getSigmaConfigDialog().getFieldIP().getText())) {
					allRight = true;				
					config.setProperty("ipass.sigma.address",  getSigmaConfigDialog().getFieldIP().getText());
				} else {
					JOptionPane.showMessageDialog(getSigmaConfigDialog(),
							BundleUtil.getMsg("ipass.msg.invalid.ip"),
							BundleUtil.getString("ipass.title.error"),
							JOptionPane.ERROR_MESSAGE);
				}
			} else {
				if (ValidatorCommonUtil.validateTextFieldRequired(getSigmaConfigDialog().getFieldDNS())) {
					allRight = true;		
					config.setProperty("ipass.sigma.address",  getSigmaConfigDialog().getFieldDNS().getText());
				}
			}
			
			// The other four keys are added only after the address is accepted, so a rejected
			// address writes nothing. Company, account and partition are stored even when empty.
			if (allRight) {
				config.setProperty("ipass.sigma.port",  getSigmaConfigDialog().getFieldPort().getText());
				config.setProperty("ipass.sigma.company",  getSigmaConfigDialog().getFieldCompany().getText());
				config.setProperty("ipass.sigma.account",  getSigmaConfigDialog().getFieldAccount().getText());
				config.setProperty("ipass.sigma.partition",  getSigmaConfigDialog().getFieldPartition().getText());
				
				try {
					// If the config directory does not exist, createNewFile throws IOException,
					// and the io error message is shown.
					if (!file.exists()){				
						file.createNewFile();							
					}
					
					OutputStream os = new FileOutputStream(file);
					// The output stream truncates the file, so store replaces its previous
					// contents with every key, an empty comment line and a timestamp line.
					config.store(os, "");
					
					Log.LOGGER.debug("Configuration Sigma Changed");
					CommonGuiUtil.alertSuccess(BundleUtil.getMsg("ipass.msg.change.sigma.server"),
												BundleUtil.getString("ipass.title.confirm"));
					// The dialog closes only after a successful write; after either exception it
					// stays open so the user can try again.
					getSigmaConfigDialog().dispose();
					
				} catch (FileNotFoundException e) {
					Log.LOGGER.error(e);
					JOptionPane.showMessageDialog(getSigmaConfigDialog(),
							BundleUtil.getMsg("ipass.sigma.error.file_not_found"),
							BundleUtil.getString("ipass.title.error"),
							JOptionPane.ERROR_MESSAGE);
				} catch (IOException e) {
					Log.LOGGER.error(e);
					JOptionPane.showMessageDialog(getSigmaConfigDialog(),
							BundleUtil.getMsg("ipass.sigma.error.io"),
							BundleUtil.getString("ipass.title.error"),
							JOptionPane.ERROR_MESSAGE);
				}
			}
			
		}
	}
	
	/**
	 * Carrega os campos a partir do arquivo de configuração, se existir
	 */
	public void loadFields() {		
		
		Properties config = new Properties();
		String filePath = "config/sigmaConfig.properties";
		File f = new File(filePath);
		
		if(f.exists()) {
			try {
				FileInputStream fileInputStream = new FileInputStream(filePath);
				config.load(fileInputStream);
								
				getSigmaConfigDialog().getFieldPort().setText(config.getProperty("ipass.sigma.port"));
				String address = config.getProperty("ipass.sigma.address");
				// setSelected does not fire action events, so radioIP and radioDNS do not run and
				// the loaded address is not cleared. Each branch therefore sets the field states
				// and the labels itself.
				if(_ipValidator.validate(address)) {   
					getSigmaConfigDialog().getFieldDNS().setText("");
					getSigmaConfigDialog().getFieldDNS().setEnabled(false);
					getSigmaConfigDialog().getRadioDNS().setText(BundleUtil.getString("ipass.label.config.connection.dns"));
	
					getSigmaConfigDialog().getRadioIP().setSelected(true);
					getSigmaConfigDialog().getRadioIP().setText(BundleUtil.getString("ipass.label.config.connection.obrigatory.ip"));
					getSigmaConfigDialog().getFieldIP().setText(address);
				} else {
					getSigmaConfigDialog().getFieldIP().setText("");
					getSigmaConfigDialog().getFieldIP().setEnabled(false);
					getSigmaConfigDialog().getRadioIP().setSelected(false);
					getSigmaConfigDialog().getRadioIP().setText(BundleUtil.getString("ipass.label.config.connection.ip"));
				
					getSigmaConfigDialog().getRadioDNS().setSelected(true);
					getSigmaConfigDialog().getRadioDNS().setText(BundleUtil.getString("ipass.label.config.connection.obrigatory.dns"));
					getSigmaConfigDialog().getFieldDNS().setText(address);
				}
				getSigmaConfigDialog().getFieldCompany().setText(config.getProperty("ipass.sigma.company"));
				getSigmaConfigDialog().getFieldAccount().setText(config.getProperty("ipass.sigma.account"));
				getSigmaConfigDialog().getFieldPartition().setText(config.getProperty("ipass.sigma.partition"));
				
			} catch (FileNotFoundException e) {
				Log.LOGGER.error("Exception: " + e.getMessage(), e);				
			} catch (IOException e) {
				Log.LOGGER.error("Exception: " + e.getMessage(), e);
			}
			
		} else {		
			// With no saved file, DNS mode is preselected and marked required and the IP field is
			// disabled, while the DNS field keeps its default enabled state.
			getSigmaConfigDialog().getFieldIP().setText("");
			getSigmaConfigDialog().getFieldIP().setEnabled(false);
			getSigmaConfigDialog().getRadioIP().setSelected(false);
			getSigmaConfigDialog().getRadioIP().setText(BundleUtil.getString("ipass.label.config.connection.ip"));
		
			getSigmaConfigDialog().getRadioDNS().setSelected(true);
			getSigmaConfigDialog().getRadioDNS().setText(BundleUtil.getString("ipass.label.config.connection.obrigatory.dns"));
		}
	}
	
	/**
	 * Of the WindowListener methods, only windowClosing does anything; this one and the other four
	 * are empty.
	 */
	public void windowClosed(WindowEvent windowEvent) {

	}

	public void windowOpened(WindowEvent windowEvent) {

	}

	public void windowActivated(WindowEvent windowEvent) {

	}

	public void windowIconified(WindowEvent windowEvent) {

	}

	public void windowDeactivated(WindowEvent windowEvent) {

	}

	public void windowDeiconified(WindowEvent windowEvent) {
	
	}

	/**
	 * Because the dialog uses DO_NOTHING_ON_CLOSE, any answer other than yes in cancel keeps the
	 * window open.
	 */
	public void windowClosing(WindowEvent windowEvent) {
		cancel();
	}
}
