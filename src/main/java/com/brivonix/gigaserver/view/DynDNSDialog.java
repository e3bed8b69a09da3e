/*
 * Builds a modal, fixed-size Swing dialog with a form for dynamic DNS settings: a server combo
 * box, host, login, password, an interval in minutes, email and domain fields, and a label for
 * displaying an IP. Each component is created lazily by its getter on the first call and cached in
 * its field, so init() lays out the form just by calling the getters. One DynDNSDialogControl,
 * also created on demand, is registered as the window listener, the combo box item listener and
 * the action listener of the save and cancel buttons. After the layout is built, the constructor
 * asks that control to load the fields and actions. The DynDnsUpdater passed in is only stored
 * here and handed out through getDynDnsUpdater().
 */
package com.brivonix.gigaserver.view;

import com.brivonix.giga.custom.ui.IntegerJTextFieldGiga;
import com.brivonix.giga.custom.ui.JComboBoxGiga;
import com.brivonix.giga.custom.ui.JLabelGiga;
import com.brivonix.giga.custom.ui.JLabelTitleGiga;
import com.brivonix.giga.custom.ui.JPanelSaveCancelGiga;
import com.brivonix.giga.custom.ui.JPasswordFieldGiga;
import com.brivonix.giga.custom.ui.JTextFieldGiga;
import com.brivonix.giga.custom.ui.ValidCharTextFieldGiga;
import com.brivonix.giga.custom.ui.render.GigaContantsUI;
import com.brivonix.gigaserver.main.DynDnsUpdater;
import com.brivonix.gigautil.util.BundleUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class DynDNSDialog extends JDialog {

	private static final long serialVersionUID = 3880061881803082075L;
	/**
	 * Form panel built once by getPanelProfile(); every field row is added to it in that single
	 * pass.
	 */
	private JPanel _panelData = null;
	private JLabelTitleGiga _titleLabel = null;

	private JLabelGiga _labelServer = null;
	private JComboBoxGiga _comboServers = null;

	private JLabelGiga _labelHost = null;
	private JTextFieldGiga _fieldHost = null;

	private JLabelGiga _labelUsername = null;
	private JTextFieldGiga _fieldUsername = null;

	private JLabelGiga _labelPassword = null;
	private JPasswordFieldGiga _fieldPassword = null;

	private JLabelGiga _labelInterval = null;
	private IntegerJTextFieldGiga _fieldInterval = null;
	private JLabelGiga _labelMinutes = null;

	private JLabelGiga _labelEmail = null;
	private JTextFieldGiga _fieldEmail = null;

	private JLabelGiga _labelDomain = null;
	private ValidCharTextFieldGiga _fieldDomain = null;

	/**
	 * Fixed text label placed in column 3 of the domain row, to the right of the domain field.
	 */
	private JLabelGiga _labelDomainGigaDNS = null;

	private JLabelGiga _labelExternalIp = null;
	private JLabelGiga _labelActualIP = null;

	/**
	 * Shared by getPanelButtons() and getPanelButtoms(): whichever runs first creates the panel,
	 * and only getPanelButtoms() attaches the control to its buttons.
	 */
	private JPanelSaveCancelGiga _panelButtons = null;

	/**
	 * Single control instance that receives window, item and button events; created lazily by
	 * getControl().
	 */
	private DynDNSDialogControl _control = null;
	
	private DynDnsUpdater _dynDnsUpdater;

	/**
	 * Sets up the window before init() so the dialog already has its size when it is centred, and
	 * builds the components before the control loads their contents.
	 */
	public DynDNSDialog(final DynDnsUpdater dynDnsUpdater) {
		_dynDnsUpdater = dynDnsUpdater;
		setTitle(BundleUtil.getString("ipass.dns.dialog.title")); //$NON-NLS-1$
		setSize(510, 545);
		// Closing the window does nothing by itself; the close request reaches only the window
		// listeners, which include the control registered in init().
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// A null parent centres the dialog on the screen, using the 510x545 size set just above.
		setLocationRelativeTo(null);
		setModal(true);

		// Must run before loadFieldsAndActions(), since the getters called here create the
		// components the control then fills.
		init();

		getControl().loadFieldsAndActions();
	}

	private void init() {
		setResizable(false);
		// This is the first getControl() call, so the control is constructed here, before any form
		// component exists.
		addWindowListener(getControl());

		getContentPane().setBackground(GigaContantsUI.BACKGROUND);

		final GridBagLayout gridBagLayout = new GridBagLayout();
		getContentPane().setLayout(gridBagLayout);

		final GridBagConstraints gbcProfile = new GridBagConstraints();
		gbcProfile.gridx = 0;
		gbcProfile.gridy = 0;
		// With weightx 1 the form panel takes all extra horizontal space. The buttons row below
		// has weight 0, so it keeps its preferred size.
		gbcProfile.weightx = 1;
		gbcProfile.fill = GridBagConstraints.BOTH;
		gbcProfile.insets = new Insets(10, 20, 0, 20);
		getContentPane().add(getPanelProfile(), gbcProfile);

		final GridBagConstraints gbcButtons = new GridBagConstraints();
		gbcButtons.gridy = 1;
		gbcButtons.gridx = 0;
		gbcButtons.insets = new Insets(20, 20, 20, 20);
		gbcButtons.fill = GridBagConstraints.BOTH;
		// getPanelButtoms() is used here and not getPanelButtons(), because only the former
		// registers the control on the save and cancel buttons.
		getContentPane().add(getPanelButtoms(), gbcButtons);
	}

	public JPanel getPanelProfile() {
		if (_panelData == null) {
			_panelData = new JPanel();

			final GridBagLayout gridBagLayout = new GridBagLayout();
			// Four columns: label, narrow gap column, stretching column 2 and a trailing column.
			// Only column 2 takes extra width, which widens the interval and domain fields in
			// their rows.
			gridBagLayout.columnWeights = new double[] { 0, 0, 1, 0 };
			_panelData.setLayout(gridBagLayout);
			_panelData.setBackground(GigaContantsUI.BACKGROUND_PANEL);
			_panelData.setBorder(GigaContantsUI.MARGIN_BORDER);

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.anchor = GridBagConstraints.NORTH;
			// The title spans all four columns of row 0, with 20 pixels of space below it.
			gbc.gridwidth = 4;
			gbc.gridy = 0;
			gbc.gridx = 0;
			gbc.weightx = 1;
			gbc.insets = new Insets(0, 0, 20, 0);
			_panelData.add(getTitleLabel(), gbc);

			final GridBagConstraints gbcComboL = new GridBagConstraints();
			gbcComboL.anchor = GridBagConstraints.EAST;
			gbcComboL.fill = GridBagConstraints.BOTH;
			gbcComboL.insets = new Insets(0, 0, 10, 0);
			gbcComboL.gridy = 1;
			gbcComboL.gridx = 0;
			_panelData.add(getLabelServer(), gbcComboL);

			final GridBagConstraints gbcComboF = new GridBagConstraints();
			// For the plain rows, the label sits in column 0 and the field spans columns 1 to 3.
			gbcComboF.gridwidth = 3;
			gbcComboF.gridy = 1;
			gbcComboF.gridx = 1;
			gbcComboF.fill = GridBagConstraints.BOTH;
			gbcComboF.insets = new Insets(0, 0, 10, 10);
			_panelData.add(getComboServers(), gbcComboF);

			final GridBagConstraints gbcHostL = new GridBagConstraints();
			gbcHostL.anchor = GridBagConstraints.EAST;
			gbcHostL.fill = GridBagConstraints.BOTH;
			gbcHostL.insets = new Insets(0, 0, 10, 0);
			gbcHostL.gridy = 2;
			gbcHostL.gridx = 0;
			_panelData.add(getLabelHost(), gbcHostL);

			final GridBagConstraints gbcHostF = new GridBagConstraints();
			gbcHostF.insets = new Insets(0, 0, 10, 10);
			gbcHostF.fill = GridBagConstraints.BOTH;
			gbcHostF.gridwidth = 3;
			gbcHostF.gridy = 2;
			gbcHostF.gridx = 1;
			_panelData.add(getFieldHost(), gbcHostF);

			final GridBagConstraints gbcUserNameL = new GridBagConstraints();
			gbcUserNameL.anchor = GridBagConstraints.EAST;
			gbcUserNameL.fill = GridBagConstraints.BOTH;
			gbcUserNameL.insets = new Insets(0, 0, 10, 0);
			gbcUserNameL.gridy = 3;
			gbcUserNameL.gridx = 0;
			_panelData.add(getLabelUsername(), gbcUserNameL);

			final GridBagConstraints gbcUsernameF = new GridBagConstraints();
			gbcUsernameF.insets = new Insets(0, 0, 10, 10);
			gbcUsernameF.fill = GridBagConstraints.BOTH;
			gbcUsernameF.gridwidth = 3;
			gbcUsernameF.gridy = 3;
			gbcUsernameF.gridx = 1;
			_panelData.add(getFieldUsername(), gbcUsernameF);

			final GridBagConstraints gbcPasswordL = new GridBagConstraints();
			gbcPasswordL.anchor = GridBagConstraints.EAST;
			gbcPasswordL.fill = GridBagConstraints.BOTH;
			gbcPasswordL.insets = new Insets(0, 0, 10, 0);
			gbcPasswordL.gridy = 4;
			gbcPasswordL.gridx = 0;
			_panelData.add(getLabelPassword(), gbcPasswordL);

			final GridBagConstraints gbcPasswordF = new GridBagConstraints();
			gbcPasswordF.insets = new Insets(0, 0, 10, 10);
			gbcPasswordF.fill = GridBagConstraints.BOTH;
			gbcPasswordF.gridwidth = 3;
			gbcPasswordF.gridy = 4;
			gbcPasswordF.gridx = 1;
			_panelData.add(getFieldPassword(), gbcPasswordF);

			final GridBagConstraints gbcIntervalL = new GridBagConstraints();
			gbcIntervalL.anchor = GridBagConstraints.EAST;
			gbcIntervalL.fill = GridBagConstraints.BOTH;
			gbcIntervalL.insets = new Insets(0, 0, 10, 0);
			// In the interval row the label spans columns 0 and 1, so the short numeric field
			// lands in stretching column 2 and the minutes label in column 3.
			gbcIntervalL.gridwidth = 2;
			gbcIntervalL.gridy = 5;
			gbcIntervalL.gridx = 0;
			_panelData.add(getLabelInterval(), gbcIntervalL);

			final GridBagConstraints gbcIntervalF = new GridBagConstraints();
			gbcIntervalF.insets = new Insets(0, 0, 10, 0);
			gbcIntervalF.fill = GridBagConstraints.BOTH;
			gbcIntervalF.gridy = 5;
			gbcIntervalF.gridx = 2;
			_panelData.add(getFieldInterval(), gbcIntervalF);

			final GridBagConstraints gbcMinutesL = new GridBagConstraints();
			gbcMinutesL.insets = new Insets(0, 0, 10, 10);
			gbcMinutesL.fill = GridBagConstraints.BOTH;
			gbcMinutesL.gridy = 5;
			gbcMinutesL.gridx = 3;
			_panelData.add(getLabelMinutes(), gbcMinutesL);

			final GridBagConstraints gbcEmailL = new GridBagConstraints();
			gbcEmailL.anchor = GridBagConstraints.EAST;
			gbcEmailL.fill = GridBagConstraints.BOTH;
			gbcEmailL.insets = new Insets(0, 0, 10, 0);
			gbcEmailL.gridy = 6;
			gbcEmailL.gridx = 0;
			_panelData.add(getLabelEmail(), gbcEmailL);

			final GridBagConstraints gbcEmailF = new GridBagConstraints();
			gbcEmailF.insets = new Insets(0, 0, 10, 10);
			gbcEmailF.fill = GridBagConstraints.BOTH;
			gbcEmailF.gridwidth = 3;
			gbcEmailF.gridy = 6;
			gbcEmailF.gridx = 1;
			_panelData.add(getFieldEmail(), gbcEmailF);

			final GridBagConstraints gbcPathL = new GridBagConstraints();
			gbcPathL.anchor = GridBagConstraints.EAST;
			gbcPathL.fill = GridBagConstraints.BOTH;
			gbcPathL.insets = new Insets(0, 0, 10, 0);
			gbcPathL.gridy = 7;
			gbcPathL.gridx = 0;
			_panelData.add(getLabelDomain(), gbcPathL);

			final GridBagConstraints gbcPathF = new GridBagConstraints();
			gbcPathF.insets = new Insets(0, 0, 10, 0);
			gbcPathF.fill = GridBagConstraints.BOTH;
			gbcPathF.gridy = 7;
			// The domain field spans columns 1 and 2, leaving column 3 for the fixed label that
			// follows it.
			gbcPathF.gridwidth = 2;
			gbcPathF.gridx = 1;
			_panelData.add(getFieldDomain(), gbcPathF);

			final GridBagConstraints gbcPathGigaL = new GridBagConstraints();
			gbcPathGigaL.insets = new Insets(0, 0, 10, 10);
			gbcPathGigaL.fill = GridBagConstraints.BOTH;
			gbcPathGigaL.gridy = 7;
			gbcPathGigaL.gridx = 3;
			_panelData.add(getLabelDomainGigaDNS(), gbcPathGigaL);

			final GridBagConstraints gbcExternalIPL = new GridBagConstraints();
			gbcExternalIPL.anchor = GridBagConstraints.EAST;
			gbcExternalIPL.fill = GridBagConstraints.BOTH;
			gbcExternalIPL.insets = new Insets(0, 0, 10, 0);
			gbcExternalIPL.gridy = 8;
			gbcExternalIPL.gridx = 0;
			_panelData.add(getLabelExternalIp(), gbcExternalIPL);

			final GridBagConstraints gbcActualIP = new GridBagConstraints();
			gbcActualIP.insets = new Insets(0, 0, 10, 0);
			gbcActualIP.fill = GridBagConstraints.BOTH;
			gbcActualIP.gridy = 8;
			gbcActualIP.gridx = 1;
			// The IP label spans columns 1 and 2; nothing is placed in column 3 of this last row.
			gbcActualIP.gridwidth = 2;
			_panelData.add(getLabelActualIP(), gbcActualIP);
		}

		return _panelData;
	}

	public JLabelTitleGiga getTitleLabel() {
		if (_titleLabel == null) {
			// Uses the same bundle key as the window title set in the constructor, so both show
			// the same text.
			_titleLabel = new JLabelTitleGiga(BundleUtil.getString("ipass.dns.dialog.title")); //$NON-NLS-1$
		}

		return _titleLabel;
	}

	public JTextFieldGiga getFieldHost() {
		if (_fieldHost == null) {
			_fieldHost = new JTextFieldGiga();
			// getLabelHost() creates the label if needed, so the field is linked to its label
			// whichever getter is called first.
			_fieldHost.setLabelComponent(getLabelHost());
		}

		return _fieldHost;
	}

	/**
	 * Like every setter here, this only replaces the stored reference; a component already added
	 * to _panelData stays in the layout.
	 */
	public void setFieldHost(JTextFieldGiga fieldHost) {
		this._fieldHost = fieldHost;
	}

	public JTextFieldGiga getFieldUsername() {
		if (_fieldUsername == null) {
			_fieldUsername = new JTextFieldGiga();
			_fieldUsername.setLabelComponent(getLabelUsername());
		}

		return _fieldUsername;
	}

	public void setFieldUsername(JTextFieldGiga fieldUsername) {
		this._fieldUsername = fieldUsername;
	}

	public JPasswordFieldGiga getFieldPassword() {
		if (_fieldPassword == null) {
			_fieldPassword = new JPasswordFieldGiga();
			_fieldPassword.setLabelComponent(getLabelPassword());
		}

		return _fieldPassword;
	}

	public void setFieldPassword(JPasswordFieldGiga fieldPassword) {
		this._fieldPassword = fieldPassword;
	}

	public IntegerJTextFieldGiga getFieldInterval() {
		if (_fieldInterval == null) {
			_fieldInterval = new IntegerJTextFieldGiga(4);
			// The entered number is shown centred in the field.
			_fieldInterval.setHorizontalAlignment(SwingConstants.CENTER);
			_fieldInterval.setLabelComponent(getLabelInterval());
		}

		return _fieldInterval;
	}

	public void setFieldInterval(IntegerJTextFieldGiga fieldInterval) {
		this._fieldInterval = fieldInterval;
	}

	public JLabelGiga getLabelActualIP() {
		if (_labelActualIP == null) {
			// Created with no text, so it shows nothing until its text is set; drawn non-opaque in
			// the light green foreground colour.
			_labelActualIP = new JLabelGiga();
			_labelActualIP.setOpaque(false);
			_labelActualIP.setForeground(GigaContantsUI.LIGHT_GREEN);
		}
		return _labelActualIP;
	}

	public JLabelGiga getLabelExternalIp() {
		if (_labelExternalIp == null) {
			_labelExternalIp = new JLabelGiga(BundleUtil.getString("ipass.dns.dialog.externalip")); //$NON-NLS-1$
			_labelExternalIp.setOpaque(false);
		}
		return _labelExternalIp;
	}

	public void setLabelActualIP(JLabelGiga labelActualIP) {
		this._labelActualIP = labelActualIP;
	}

	public JLabelGiga getLabelServer() {
		if (_labelServer == null) {
			_labelServer = new JLabelGiga();
			// Unlike the other labels, the text is set after construction with setText.
			_labelServer.setText(BundleUtil.getString("ipass.dns.dialog.server")); //$NON-NLS-1$
		}
		return _labelServer;
	}

	public void setLabelServer(JLabelGiga labelServer) {
		this._labelServer = labelServer;
	}

	public JComboBoxGiga getComboServers() {
		if (_comboServers == null) {
			_comboServers = new JComboBoxGiga();
			// Registers the shared control for item events, so it is notified when the selection
			// in the combo box changes.
			_comboServers.addItemListener(getControl());
		}

		return _comboServers;
	}

	public void setComboServers(JComboBoxGiga comboServers) {
		this._comboServers = comboServers;
	}

	public JLabelGiga getLabelHost() {
		if (_labelHost == null) {
			_labelHost = new JLabelGiga(BundleUtil.getString("ipass.dns.dialog.host")); //$NON-NLS-1$
		}
		return _labelHost;
	}

	public void setLabelHost(JLabelGiga labelHost) {
		this._labelHost = labelHost;
	}

	public JLabelGiga getLabelUsername() {
		if (_labelUsername == null) {
			_labelUsername = new JLabelGiga(BundleUtil.getString("ipass.dns.dialog.login")); //$NON-NLS-1$
		}
		return _labelUsername;
	}

	public void setLabelUsername(JLabelGiga labelUsername) {
		this._labelUsername = labelUsername;
	}

	public JLabelGiga getLabelPassword() {
		if (_labelPassword == null) {
			_labelPassword = new JLabelGiga(BundleUtil.getString("ipass.dns.dialog.password")); //$NON-NLS-1$
		}
		return _labelPassword;
	}

	public void setLabelPassword(JLabelGiga labelPassword) {
		this._labelPassword = labelPassword;
	}

	public JLabelGiga getLabelInterval() {
		if (_labelInterval == null) {
			_labelInterval = new JLabelGiga(BundleUtil.getString("ipass.dns.dialog.verification.interval")); //$NON-NLS-1$
		}
		return _labelInterval;
	}

	public void setLabelInterval(JLabelGiga labelInterval) {
		this._labelInterval = labelInterval;
	}

	public JLabelGiga getLabelMinutes() {
		if (_labelMinutes == null) {
			_labelMinutes = new JLabelGiga(BundleUtil.getString("ipass.dns.dialog.minutes")); //$NON-NLS-1$
			// The horizontal margin border keeps the minutes text from touching the interval field
			// to its left.
			_labelMinutes.setBorder(GigaContantsUI.HORIZONTAL_MARGIN_BORDER);
		}
		return _labelMinutes;
	}

	public void setLabelMinutes(JLabelGiga labelMinutes) {
		this._labelMinutes = labelMinutes;
	}

	public JLabelGiga getLabelEmail() {
		if (_labelEmail == null) {
			_labelEmail = new JLabelGiga(BundleUtil.getString("ipass.dns.dialog.email")); //$NON-NLS-1$
		}
		return _labelEmail;
	}

	public void setLabelEmail(JLabelGiga labelEmail) {
		this._labelEmail = labelEmail;
	}

	public JTextFieldGiga getFieldEmail() {
		if (_fieldEmail == null) {
			_fieldEmail = new JTextFieldGiga();
			_fieldEmail.setLabelComponent(getLabelEmail());
		}

		return _fieldEmail;
	}

	public void setFieldEmail(JTextFieldGiga fieldEmail) {
		this._fieldEmail = fieldEmail;
	}

	public JLabelGiga getLabelDomain() {
		if (_labelDomain == null) {
			_labelDomain = new JLabelGiga(BundleUtil.getString("ipass.dns.dialog.path")); //$NON-NLS-1$
		}
		return _labelDomain;
	}

	public void setLabelDomain(JLabelGiga labelDomain) {
		this._labelDomain = labelDomain;
	}

	public ValidCharTextFieldGiga getFieldDomain() {
		if (_fieldDomain == null) {
			// Accepted characters are the ASCII letters in both cases, the digits, dot and hyphen;
			// a tooltip explains the valid characters.
			_fieldDomain = new ValidCharTextFieldGiga("QWERTYUIOPASDFGHJKLZXCVBNMqwertyuiopasdfghjklzxcvbnm1234567890.-", 50); //$NON-NLS-1$
			_fieldDomain.setToolTipText(BundleUtil.getString("ipass.dns.dialog.tooltip.domain.validchars"));
			_fieldDomain.setLabelComponent(getLabelDomain());
		}

		return _fieldDomain;
	}

	public void setFieldDomain(ValidCharTextFieldGiga fieldDomain) {
		this._fieldDomain = fieldDomain;
	}

	public JLabelGiga getLabelDomainGigaDNS() {
		if (_labelDomainGigaDNS == null) {
			_labelDomainGigaDNS = new JLabelGiga(BundleUtil.getString("ipass.dns.dialog.pathgiga")); //$NON-NLS-1$
			_labelDomainGigaDNS.setOpaque(false);
		}
		return _labelDomainGigaDNS;
	}

	public void setLabelDomainGigaDNS(JLabelGiga labelDomainGigaDNS) {
		this._labelDomainGigaDNS = labelDomainGigaDNS;
	}

	/**
	 * Creates the panel without attaching any listener; if this runs before getPanelButtoms(), the
	 * cached panel is later returned by getPanelButtoms() without its listeners.
	 */
	public JPanelSaveCancelGiga getPanelButtons() {
		if (_panelButtons == null) {
			_panelButtons = new JPanelSaveCancelGiga();
		}
		return _panelButtons;
	}

	public void setPanelButtons(JPanelSaveCancelGiga panelButtons) {
		this._panelButtons = panelButtons;
	}

	public void setPanelProfile(JPanel panelProfile) {
		this._panelData = panelProfile;
	}

	public void setTitleLabel(JLabelTitleGiga titleLabel) {
		this._titleLabel = titleLabel;
	}

	/**
	 * Creates the panel and attaches the shared control to both the save and the cancel button as
	 * their action listener; on later calls it returns the cached panel unchanged.
	 */
	public JPanel getPanelButtoms() {
		if (_panelButtons == null) {
			_panelButtons = new JPanelSaveCancelGiga();
			_panelButtons.getButtonSave().addActionListener(getControl());
			_panelButtons.getButtonCancel().addActionListener(getControl());
		}
		return _panelButtons;
	}

	/**
	 * Replaces only the stored reference; listeners already registered keep pointing to the
	 * previous control.
	 */
	public void setControl(DynDNSDialogControl control) {
		this._control = control;
	}

	/**
	 * Lazily creates the single control, passing this dialog so the control can reach its
	 * components through the getters. Every registration in this class goes through this method,
	 * so all of them share one instance unless setControl() replaces it.
	 */
	public DynDNSDialogControl getControl() {
		if (_control == null) {
			_control = new DynDNSDialogControl(this);
		}
		return _control;
	}

	/**
	 * Returns the updater given to the constructor, unchanged.
	 */
	public DynDnsUpdater getDynDnsUpdater() {
		return _dynDnsUpdater;
	}

}
