package com.brivonix.giga.custom.ui;

import com.brivonix.giga.custom.ui.render.GigaContantsUI;
import com.brivonix.gigautil.util.BundleUtil;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Right-aligned row with a save and a cancel button; listeners tell them apart by the action
 * commands "SAVE" and "CANCEL".
 */
public class JPanelSaveCancelGiga extends JPanel {

	private static final long serialVersionUID = 1L;

	private JButton _buttonSave = null;
	private JButton _buttonCancel = null;

	public JPanelSaveCancelGiga() {
		// 10 px horizontal gap, which also applies at the panel edges. No vertical gap.
		super(new FlowLayout(FlowLayout.RIGHT, 10, 0));
		setBackground(GigaContantsUI.BACKGROUND);
		add(getButtonSave());
		add(getButtonCancel());
	}

	/**
	 * Created on the first call, so the constructor and callers share one button. Listeners are
	 * added on it.
	 */
	public JButton getButtonSave() {
		if (_buttonSave == null) {
			_buttonSave = new JButton(BundleUtil.getString("ipass.label.ok"));
			_buttonSave.setFont(GigaContantsUI.FONT);
			// Listeners compare this command, not the label, because the label comes from the
			// bundle and changes with the language.
			_buttonSave.setActionCommand("SAVE");
		}
		return _buttonSave;
	}

	public JButton getButtonCancel() {
		if (_buttonCancel == null) {
			_buttonCancel = new JButton(BundleUtil.getString("ipass.label.cancel"));
			_buttonCancel.setFont(GigaContantsUI.FONT);
			_buttonCancel.setActionCommand("CANCEL");
		}
		return _buttonCancel;
	}
}
