package com.brivonix.giga.custom.ui;

import com.brivonix.giga.custom.ui.render.GigaContantsUI;

import javax.swing.JRadioButton;

/**
 * Radio button in the standard font on the panel background.
 */
public class JRadioButtonGiga extends JRadioButton {

	private static final long serialVersionUID = 1L;

	public JRadioButtonGiga() {
		super();
		setFont(GigaContantsUI.FONT);
		// A JTextFieldGiga can link this button as its label, so validation recolours this
		// foreground.
		setForeground(GigaContantsUI.FOREGROUND);
		setBackground(GigaContantsUI.BACKGROUND_PANEL);
	}
}
