package com.brivonix.giga.custom.ui;

import com.brivonix.gigautil.util.TextFieldSize;

import javax.swing.UIManager;

/**
 * Text field that takes digits only. The length cap lives in the document (TextFieldSize), so a
 * later setDocument replaces it; the digit check is on typed and pasted text and stays.
 */
public class IntegerJTextFieldGiga extends JTextFieldGiga {

	private static final long serialVersionUID = 1L;

	public IntegerJTextFieldGiga() {
		super();
	}

	public IntegerJTextFieldGiga(int maxDigits) {
		super();
		setDocument(new TextFieldSize(maxDigits));
	}

	@Override
	public void replaceSelection(String content) {
		// Null content only deletes the selection, so it is passed through.
		if (content != null) {
			for (int i = 0; i < content.length(); i++) {
				// Character.isDigit also accepts non-ASCII digits. One bad character rejects the
				// whole paste, with a beep.
				if (!Character.isDigit(content.charAt(i))) {
					UIManager.getLookAndFeel().provideErrorFeedback(this);
					return;
				}
			}
		}
		super.replaceSelection(content);
	}
}
