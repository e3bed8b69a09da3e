package com.brivonix.giga.custom.ui;

import com.brivonix.giga.custom.ui.render.GigaContantsUI;

import javax.swing.JLabel;

/**
 * Section title label: bold and slightly larger than JLabelGiga.
 */
public class JLabelTitleGiga extends JLabel {

	private static final long serialVersionUID = 1L;

	public JLabelTitleGiga() {
		// Null text leaves the label empty until setText is called.
		this(null);
	}

	public JLabelTitleGiga(String text) {
		super(text);
		// TITLE_FONT is bold and 14 points, against FONT's 12.
		setFont(GigaContantsUI.TITLE_FONT);
		setForeground(GigaContantsUI.FOREGROUND);
	}
}
