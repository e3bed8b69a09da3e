package com.brivonix.giga.custom.ui;

import com.brivonix.giga.custom.ui.render.GigaContantsUI;

import javax.swing.JTextField;

/**
 * Text field that knows its label or radio button, so ValidatorCommonUtil can mark it.
 */
public class JTextFieldGiga extends JTextField {

	private static final long serialVersionUID = 1L;

	/**
	 * Either link may be null. Validation colours each one that is set.
	 */
	private JLabelGiga _labelComponent = null;
	private JRadioButtonGiga _labelRadioComponent = null;

	public JTextFieldGiga() {
		super();
		setFont(GigaContantsUI.FONT);
	}

	public JLabelGiga getLabelComponent() {
		return _labelComponent;
	}

	public void setLabelComponent(JLabelGiga labelComponent) {
		_labelComponent = labelComponent;
	}

	public JRadioButtonGiga getLabelRadioComponent() {
		return _labelRadioComponent;
	}

	/**
	 * Lets a radio button stand in for the label.
	 */
	public void setLabelRadioComponent(JRadioButtonGiga labelRadioComponent) {
		_labelRadioComponent = labelRadioComponent;
	}
}
