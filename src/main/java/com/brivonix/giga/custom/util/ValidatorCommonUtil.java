package com.brivonix.giga.custom.util;

import com.brivonix.giga.custom.ui.JTextFieldGiga;
import com.brivonix.giga.custom.ui.render.GigaContantsUI;

import java.awt.Color;

import javax.swing.JTextField;

/**
 * Form checks shared by the dialogs: focusing a field and the required-field check that colours
 * the field's label or radio button.
 */
public class ValidatorCommonUtil {

	public static void focus(JTextField field) {
		// selectAll runs even if focus is not granted, so the text is ready to be typed over.
		field.requestFocusInWindow();
		field.selectAll();
	}

	/**
	 * False when the field is blank; the linked label or radio button turns red then, and gets its
	 * normal colour back when the field is filled.
	 */
	public static boolean validateTextFieldRequired(JTextFieldGiga field) {
		// trim() makes a field of only spaces count as blank.
		boolean valid = !field.getText().trim().isEmpty();
		Color color = valid ? GigaContantsUI.FOREGROUND : GigaContantsUI.ERROR;
		if (field.getLabelComponent() != null) {
			field.getLabelComponent().setForeground(color);
		}
		if (field.getLabelRadioComponent() != null) {
			field.getLabelRadioComponent().setForeground(color);
		}
		return valid;
	}
}
