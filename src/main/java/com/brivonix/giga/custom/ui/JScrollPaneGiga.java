package com.brivonix.giga.custom.ui;

import com.brivonix.giga.custom.ui.render.GigaContantsUI;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * Scroll pane whose empty area has the panel background.
 */
public class JScrollPaneGiga extends JScrollPane {

	private static final long serialVersionUID = 1L;

	public JScrollPaneGiga(Component view) {
		super(view);
		// The viewport paints the area below short content, so its background is set rather than
		// the pane's.
		getViewport().setBackground(GigaContantsUI.BACKGROUND_PANEL);
	}
}
