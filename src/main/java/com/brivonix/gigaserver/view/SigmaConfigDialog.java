/*
 * Builds the modal Sigma server settings window: an upper form with a title, a choice between an
 * IP and a DNS address (two radios in one group, each paired with a text field), a port field and
 * company, account and partition fields; a table panel below; and save and cancel buttons at the
 * bottom. Every widget is created lazily by its getter, so each getter both builds and caches its
 * component and the getters may be called in any order. A single SigmaConfigDialogControl serves
 * as window, radio and button listener. It is requested first in init, and creating it fills the
 * fields from the saved properties file before the panels place them. The dialog only lays out
 * widgets; reading, validating and writing the values happen in the control.
 */
package com.brivonix.gigaserver.view;

import com.brivonix.giga.custom.ui.IntegerJTextFieldGiga;
import com.brivonix.giga.custom.ui.JLabelGiga;
import com.brivonix.giga.custom.ui.JLabelTitleGiga;
import com.brivonix.giga.custom.ui.JPanelSaveCancelGiga;
import com.brivonix.giga.custom.ui.JRadioButtonGiga;
import com.brivonix.giga.custom.ui.JScrollPaneGiga;
import com.brivonix.giga.custom.ui.JTextFieldGiga;
import com.brivonix.giga.custom.ui.render.GigaContantsUI;
import com.brivonix.gigaserver.view.table.IDSigmaTable;
import com.brivonix.gigaserver.view.table.IDSigmaTableModel;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.TextFieldSize;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class SigmaConfigDialog extends JDialog {

	private static final long serialVersionUID = 5110488615612689337L;

	private JPanel _panelSigmaConfig = null;
	
	private JLabelTitleGiga _labelTitlePanelSigma = null;
	/**
	 * The two radios share _buttonGroupConnection, so selecting one deselects the other. Through
	 * the control, the selected radio decides which of _fieldIP and _fieldDNS is enabled.
	 */
	private JRadioButtonGiga _radioDNS = null;
	private JTextFieldGiga _fieldDNS = null;
	private JRadioButtonGiga _radioIP = null;
	private JTextFieldGiga _fieldIP = null;
	private ButtonGroup _buttonGroupConnection = null;
	private IntegerJTextFieldGiga _fieldPort = null;
	private JLabelGiga _labelPort = null;
	private IntegerJTextFieldGiga _fieldCompany = null;
	private JLabelGiga _labelCompany = null;
	/**
	 * Backs getFieldAccount: save writes its text under the account key, and loadFields fills it
	 * from that key.
	 */
	private JTextFieldGiga _fieldIdAugeServer = null;
	private JLabelGiga _labelAccount = null;
	private JTextFieldGiga _fieldPartition = null;
	private JLabelGiga _labelPartition = null;
	private JPanelSaveCancelGiga _saveCancelGiga = null;
	
	
	/**
	 * Single listener instance for this dialog, created on demand by getSigmaConfigDialogControl
	 * and reused by every widget that registers it.
	 */
	private SigmaConfigDialogControl _sigmaConfigDialogControl = null;


    private JPanel _panelTable = null;
    private JScrollPaneGiga _scrollPane = null;
    private IDSigmaTable _table = null;
	
	
	/**
	 * Opens the dialog on its own; because the dialog is modal, setVisible does not return until
	 * the control disposes it.
	 */
	public static void main(String args[]) {
		SigmaConfigDialog dialog = new SigmaConfigDialog();
		dialog.setVisible(true);
	}
	

	/**
	 * All setup happens in init; every widget field stays null until its getter first runs.
	 */
	public SigmaConfigDialog() {
		super();
		init();
	}

	
	private void init() {
		// Asking for the control before anything else makes it load the saved settings, which
		// builds the fields and radios before the panels below place them.
		addWindowListener( getSigmaConfigDialogControl() );
		setModal(true);
		// The size is fixed at 515 by 620 and the dialog is not resizable, so the layout weights
		// below only divide this fixed area.
		setSize(515, 620);
        setResizable(false);
        // windowClosing reaches the control, which asks for confirmation and disposes the dialog
        // on its own.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        setLocationRelativeTo(null);
        setTitle(BundleUtil.getString("ipass.menu.sigma"));
        
		// layout
        getContentPane().setBackground(GigaContantsUI.BACKGROUND);
		setLayout(new GridBagLayout());

		// Painel Configurações Simga
		GridBagConstraints gbc = new GridBagConstraints();
		// One constraints object is reused for all three rows, and each row overrides only gridy,
		// the weights and the insets, so fill BOTH and gridx 0 carry through.
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.insets = new Insets(20, 20, 10, 20);
		add(getPanelSigmaConfig(), gbc);

		// Painel Tabela
		gbc.gridy = 1;
		gbc.weightx = 1;
		// Only the table row has vertical weight 1, while the first row keeps the default weighty
		// 0, so the table takes all spare height and the form keeps its preferred height.
		gbc.weighty = 1;
		gbc.insets = new Insets(0, 20, 20 , 20);
		add(getPanelTable(), gbc);

		// Botões salvar e cancelar
		gbc.gridy = 2;
		// Resetting weighty to 0 keeps the button row at its preferred height, while weightx 1 and
		// fill BOTH still apply from the rows above.
		gbc.weighty = 0;
		gbc.insets = new Insets(0, 20, 20, 20);
		add(getSaveCancelGiga(), gbc);
	}
	
	
	/**
	 * This method initializes _panelSigmaConfig	
	 * 	
	 */
	public JPanel getPanelSigmaConfig() {
		if (_panelSigmaConfig == null) {
			_panelSigmaConfig = new JPanel();
			_panelSigmaConfig.setLayout(new GridBagLayout());
			_panelSigmaConfig.setBackground(GigaContantsUI.BACKGROUND_PANEL);
			
            // The constraints are changed cell by cell, so a value set for one cell stays in force
            // until it is changed again. If a reset is left out, such as setting gridwidth back to
            // 1 after a spanning field, the next cell spans as well.
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(10, 10, 0, 10);
            gbc.fill = GridBagConstraints.BOTH;
            // *****************  LINE 0  ******************
            gbc.gridx = 0;
            gbc.gridy = 0;
            // The grid has four columns, 0 to 3, all used by the IP row; the title spans three of
            // them.
            gbc.gridwidth = 3;
            _panelSigmaConfig.add(getLabelTitlePanelSigma(), gbc);
            // *****************  LINE 1  ******************
            gbc.gridy = 1;
            gbc.gridwidth = 1;
            // On the IP row the weights are 0.1 for the radio, 0.9 for the IP field, 0.02 for the
            // port label and 0.7 for the port field, so almost all extra width goes to the two
            // text fields.
            gbc.weightx = 0.1;
            gbc.insets = new Insets(10, 10, 0, 0);
            _panelSigmaConfig.add(getRadioIP(), gbc);
            gbc.gridx = 1;
            gbc.weightx = 0.90;
            gbc.insets = new Insets(10, 0, 0, 0);
            _panelSigmaConfig.add(getFieldIP(), gbc);
            gbc.gridx = 2;
            gbc.weightx = 0.02;
            gbc.insets = new Insets(10, 10, 0, 0);
            _panelSigmaConfig.add(getLabelPort(), gbc);
            gbc.gridx = 3;
            gbc.weightx = 0.70;
            gbc.insets = new Insets(10, 0, 0, 10);
            _panelSigmaConfig.add(getFieldPort(), gbc);
            // *****************  LINE 2 ******************
            gbc.gridx = 0;
            gbc.gridy = 2; 
            gbc.weightx = 0.1;
            gbc.insets = new Insets(10, 10, 10, 0);
            _panelSigmaConfig.add(getRadioDNS(), gbc);  
            gbc.gridx = 1;
            // The DNS field spans columns 1 to 3, covering the width that the IP row divides among
            // the IP field, the port label and the port field.
            gbc.gridwidth = 3;
            gbc.weightx = 0.90;
            gbc.insets = new Insets(10, 0, 10, 10);
            _panelSigmaConfig.add(getFieldDNS(), gbc);
            // *****************  LINE 3 ******************
            gbc.gridwidth = 1;
            gbc.weightx = 0.1;
            gbc.gridx = 0;
            gbc.gridy = 3;
            gbc.insets = new Insets(0, 10, 10, 0);
            _panelSigmaConfig.add(getLabelCompany(), gbc);
            gbc.gridwidth = 3;
            gbc.weightx = 0.9;
            gbc.gridx = 1;
            gbc.insets = new Insets(0, 0, 10, 10);
            _panelSigmaConfig.add(getFieldCompany(), gbc);
            // *****************  LINE 4 ******************
            gbc.gridwidth = 1;
            gbc.weightx = 0.1;
            gbc.gridx = 0;
            gbc.gridy = 4;
            gbc.insets = new Insets(0, 10, 10, 0);
            _panelSigmaConfig.add(getLabelAccount(), gbc);
            gbc.gridwidth = 3;
            gbc.weightx = 0.9;
            gbc.gridx = 1;
            gbc.insets = new Insets(0, 0, 10, 10);
            _panelSigmaConfig.add(getFieldAccount(), gbc);
            // *****************  LINE 5 ******************
            gbc.gridwidth = 1;
            gbc.weightx = 0.1;
            gbc.gridx = 0;
            gbc.gridy = 5;
            // The last row gets a 20-pixel bottom inset instead of 10, which leaves a wider margin
            // under the final field.
            gbc.insets = new Insets(0, 10, 20, 0);
            _panelSigmaConfig.add(getLabelPartition(), gbc);
            gbc.gridwidth = 3;
            gbc.weightx = 0.9;
            gbc.gridx = 1;
            gbc.insets = new Insets(0, 0, 20, 10);
            _panelSigmaConfig.add(getFieldPartition(), gbc);
		}
		return _panelSigmaConfig;
	}

	/**
	 * This method initializes _labelTitlePanelSigma	
	 * 	
	 */
	public JLabelTitleGiga getLabelTitlePanelSigma() {
		if (_labelTitlePanelSigma == null) {
			_labelTitlePanelSigma = new JLabelTitleGiga();
			_labelTitlePanelSigma.setText(BundleUtil.getString("ipass.sigma.server.panel.title"));
		}
		return _labelTitlePanelSigma;
	}

	/**
	 * This method initializes _saveCancelGiga	
	 * 	
	 */
	public JPanelSaveCancelGiga getSaveCancelGiga() {
		if (_saveCancelGiga == null) {
			_saveCancelGiga = new JPanelSaveCancelGiga();
			// Both buttons report to the same control, which tells them apart by their action
			// command.
			_saveCancelGiga.getButtonCancel().addActionListener(getSigmaConfigDialogControl());
			_saveCancelGiga.getButtonSave().addActionListener(getSigmaConfigDialogControl());
		}
		return _saveCancelGiga;
	}
	
	/**
	 * This method initializes _radioDNS	
	 * 	
	 */
	public JRadioButtonGiga getRadioDNS() {
		if (_radioDNS == null) {
			_radioDNS = new JRadioButtonGiga();
			// The control's actionPerformed matches this command to call radioDNS, so the command
			// here and the string there must stay identical.
			_radioDNS.setActionCommand("DNS");
			// Because the group is fetched through its lazy getter, the radios can be built in
			// either order and still end up in one group.
			getButtonGroupConnection().add(_radioDNS);
			_radioDNS.addActionListener( getSigmaConfigDialogControl() );
		}
		return _radioDNS;
	}
	
	/**
	 * This method initializes _fieldDNS	
	 * 	
	 */
	public JTextFieldGiga getFieldDNS() {
		if (_fieldDNS == null) {
			_fieldDNS = new JTextFieldGiga();
			// Unlike the IP, company, account and partition fields, this field keeps its default
			// document and gets no TextFieldSize.
			_fieldDNS.setLabelRadioComponent( getRadioDNS() );
		}
		return _fieldDNS;
	}
	
	/**
	 * This method initializes _radioIP	
	 * 	
	 */
	public JRadioButtonGiga getRadioIP() {
		if (_radioIP == null) {
			_radioIP = new JRadioButtonGiga();
			// The control matches this command to call radioIP, which enables this field and
			// clears both address fields.
			_radioIP.setActionCommand("IP");
			getButtonGroupConnection().add(_radioIP);
			_radioIP.addActionListener( getSigmaConfigDialogControl() );
		}
		return _radioIP;
	}
	
	/**
	 * This method initializes _fieldIP	
	 * 	
	 */
	public JTextFieldGiga getFieldIP() {
		if (_fieldIP == null) {
			_fieldIP = new JTextFieldGiga();
			_fieldIP.setLabelRadioComponent( getRadioIP() );
			// Replaces the default document with a TextFieldSize built with 15; the company,
			// account and partition fields use 6, 4 and 3.
			_fieldIP.setDocument(new TextFieldSize(15));			
		}
		return _fieldIP;
	}
	
	/**
	 * This method initializes _buttonGroupConnection	
	 * 	
	 */
	public ButtonGroup getButtonGroupConnection() {
		if (_buttonGroupConnection == null) {
			_buttonGroupConnection = new ButtonGroup();
		}
		return _buttonGroupConnection;
	}


	/**
	 * This method initializes _fieldPort	
	 * 	
	 */
	public IntegerJTextFieldGiga getFieldPort() {
		if (_fieldPort == null) {
			// Built with 5 through the IntegerJTextFieldGiga constructor, whereas the company
			// field uses the no-argument constructor and then a TextFieldSize of 6.
			_fieldPort = new IntegerJTextFieldGiga(5);
			_fieldPort.setLabelComponent( getLabelPort() );
		}
		return _fieldPort;
	}


	/**
	 * This method initializes _labelPort	
	 * 	
	 */
	public JLabelGiga getLabelPort() {
		if (_labelPort == null) {
			_labelPort = new JLabelGiga();
			_labelPort.setText(BundleUtil.getString("ipass.sigma.server.label.port"));
		}
		return _labelPort;
	}


	/**
	 * This method initializes _fieldCompany	
	 * 	
	 * 	@return com.brivonix.giga.custom.ui.IntegerJTextFieldGiga	
	 */
	public IntegerJTextFieldGiga getFieldCompany() {
		if (_fieldCompany == null) {
			_fieldCompany = new IntegerJTextFieldGiga();
			_fieldCompany.setDocument(new TextFieldSize(6));
			_fieldCompany.setLabelComponent( getLabelCompany() );
		}
		return _fieldCompany;
	}


	/**
	 * This method initializes _labelCompany	
	 * 	
	 */
	public JLabelGiga getLabelCompany() {
		if (_labelCompany == null) {
			_labelCompany = new JLabelGiga();
			_labelCompany.setText(BundleUtil.getString("ipass.sigma.server.label.company"));
		}
		return _labelCompany;
	}

	/**
	 * This method initializes _fieldIdAugeServer	
	 * 	
	 */
	public JTextFieldGiga getFieldAccount() {
		if (_fieldIdAugeServer == null) {
			_fieldIdAugeServer = new JTextFieldGiga();
			_fieldIdAugeServer.setDocument(new TextFieldSize(4));
			_fieldIdAugeServer.setLabelComponent( getLabelAccount() );
		}
		return _fieldIdAugeServer;
	}


	/**
	 * This method initializes _labelAccount	
	 * 	
	 */
	public JLabelGiga getLabelAccount() {
		if (_labelAccount == null) {
			_labelAccount = new JLabelGiga();
			_labelAccount.setText(BundleUtil.getString("ipass.sigma.server.label.account"));
		}
		return _labelAccount;
	}

	/**
	 * This method initializes _fieldPartition	
	 * 	
	 */
	public JTextFieldGiga getFieldPartition() {
		if (_fieldPartition == null) {
			_fieldPartition = new JTextFieldGiga();
			_fieldPartition.setDocument(new TextFieldSize(3));
			_fieldPartition.setLabelComponent( getLabelPartition() );
		}
		return _fieldPartition;
	}

	/**
	 * This method initializes _labelPartition	
	 * 	
	 */
	public JLabelGiga getLabelPartition() {
		if (_labelPartition == null) {
			_labelPartition = new JLabelGiga();
			_labelPartition.setText(BundleUtil.getString("ipass.sigma.server.label.partition"));
		}
		return _labelPartition;
	}
	
    /**
     * This method initializes _panelTable
     * 
     * 
     */
    public JPanel getPanelTable() {
        if (_panelTable == null) {
            _panelTable = new JPanel();
            GridBagLayout gridBagLayout = new GridBagLayout();
            _panelTable.setLayout(gridBagLayout);
            _panelTable.setBackground(GigaContantsUI.BACKGROUND_PANEL);
            _panelTable.setBorder(GigaContantsUI.MARGIN_BORDER);
            GridBagConstraints gbcTable = new GridBagConstraints();
            gbcTable.anchor = GridBagConstraints.EAST;
            gbcTable.fill = GridBagConstraints.BOTH;
            gbcTable.insets = new Insets(0, 0, 10, 0);
            gbcTable.gridx = 0;
            // Row 0 is left empty, so the scroll pane is the only cell. With both weights at 1 and
            // fill BOTH, it fills the panel inside its border.
            gbcTable.gridy = 1;
            gbcTable.weightx = 1;
            gbcTable.weighty = 1;
            _panelTable.add(getScrollPane(), gbcTable);
        }
        return _panelTable;

    }
	
    public JScrollPaneGiga getScrollPane() {
        if (_scrollPane == null) {
            // The scroll pane is built around the table, so the first call here also builds the
            // table and its model.
            _scrollPane = new JScrollPaneGiga(getTable());
        }
        return _scrollPane;
    }

    public IDSigmaTable getTable() {
        if (_table == null) {
            // Each dialog gets its own model instance, created together with the table.
            IDSigmaTableModel model = new IDSigmaTableModel();
            _table = new IDSigmaTable(model);
        }
        return _table;
    }
    
    public SigmaConfigDialogControl getSigmaConfigDialogControl() {
        // One control per dialog: the window listener, the radio buttons and the save/cancel
        // buttons must all share this instance, which also loads the saved values once when it is
        // created. It loads them only once stored here, as loading builds the radio buttons, which
        // ask for it.
        if (_sigmaConfigDialogControl == null) {
            // Passing the dialog lets the control reach every widget through the dialog's getters.
            _sigmaConfigDialogControl = new SigmaConfigDialogControl(this);
            _sigmaConfigDialogControl.loadFields();
        }
        return _sigmaConfigDialogControl;
    }

}
