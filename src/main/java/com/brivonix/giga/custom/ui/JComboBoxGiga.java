package com.brivonix.giga.custom.ui;

import com.brivonix.giga.custom.ui.render.GigaContantsUI;

import javax.swing.JComboBox;

/**
 * Combo box of texts in the standard font.
 */
public class JComboBoxGiga extends JComboBox<String> {

	private static final long serialVersionUID = 1L;

	public JComboBoxGiga() {
		super();
		setFont(GigaContantsUI.FONT);
		// Same background as the panels that use BACKGROUND_PANEL.
		setBackground(GigaContantsUI.BACKGROUND_PANEL);
	}
}
