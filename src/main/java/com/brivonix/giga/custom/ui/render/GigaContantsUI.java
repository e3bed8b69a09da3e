package com.brivonix.giga.custom.ui.render;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Colours, fonts and borders shared by the Giga Swing components and the dialogs built on them.
 */
public final class GigaContantsUI {

	/**
	 * Used for outer areas and the button row. BACKGROUND_PANEL is the lighter inner area.
	 */
	public static final Color BACKGROUND = new Color(225, 230, 235);
	public static final Color BACKGROUND_PANEL = new Color(245, 247, 250);
	public static final Color FOREGROUND = new Color(40, 40, 40);
	public static final Color LIGHT_GREEN = new Color(0, 160, 60);
	/** Colour of a label whose field failed validation. */
	public static final Color ERROR = new Color(200, 0, 0);

	/**
	 * 12 points, plain. Font.SANS_SERIF maps to the platform's sans-serif face.
	 */
	public static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	public static final Font TITLE_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 14);

	/**
	 * 10 px on every side. HORIZONTAL_MARGIN_BORDER pads only left and right, by 5.
	 */
	public static final Border MARGIN_BORDER = BorderFactory.createEmptyBorder(10, 10, 10, 10);
	public static final Border HORIZONTAL_MARGIN_BORDER = BorderFactory.createEmptyBorder(0, 5, 0, 5);

	private GigaContantsUI() {
	}
}
