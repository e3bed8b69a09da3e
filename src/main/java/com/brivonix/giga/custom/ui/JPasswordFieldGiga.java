package com.brivonix.giga.custom.ui;

import com.brivonix.giga.custom.ui.render.GigaContantsUI;

import javax.swing.JPasswordField;

/**
 * Password field in the standard font that knows its label.
 */
public class JPasswordFieldGiga extends JPasswordField {

	private static final long serialVersionUID = 1L;

	/**
	 * Null when no label is linked.
	 */
	private JLabelGiga _labelComponent = null;

	public JPasswordFieldGiga() {
		super();
		setFont(GigaContantsUI.FONT);
	}

	public JLabelGiga getLabelComponent() {
		return _labelComponent;
	}

	/**
	 * ValidatorCommonUtil takes only JTextFieldGiga, so callers colour this label themselves.
	 */
	public void setLabelComponent(JLabelGiga labelComponent) {
		_labelComponent = labelComponent;
	}
}
