package com.brivonix.giga.custom.ui;

import com.brivonix.giga.custom.ui.render.GigaContantsUI;

import javax.swing.JLabel;

/**
 * Label in the standard font and colour; fields point at it so validation can mark it.
 */
public class JLabelGiga extends JLabel {

	private static final long serialVersionUID = 1L;

	public JLabelGiga() {
		this(null);
	}

	public JLabelGiga(String text) {
		super(text);
		setFont(GigaContantsUI.FONT);
		// ValidatorCommonUtil switches this between ERROR and FOREGROUND, so those two colours
		// must stay distinct.
		setForeground(GigaContantsUI.FOREGROUND);
	}
}
