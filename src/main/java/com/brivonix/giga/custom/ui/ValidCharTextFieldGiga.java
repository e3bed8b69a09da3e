package com.brivonix.giga.custom.ui;

import com.brivonix.gigautil.util.TextFieldSize;

import javax.swing.UIManager;

/**
 * Text field that takes only the given characters, up to maxLength. The length cap lives in the
 * document (TextFieldSize), so a later setDocument replaces it; the character check stays.
 */
public class ValidCharTextFieldGiga extends JTextFieldGiga {

	private static final long serialVersionUID = 1L;

	private String _validChars;

	public ValidCharTextFieldGiga(String validChars, int maxLength) {
		super();
		// Must not be null, since replaceSelection calls indexOf on it for every typed character.
		_validChars = validChars;
		setDocument(new TextFieldSize(maxLength));
	}

	@Override
	public void replaceSelection(String content) {
		if (content != null) {
			for (int i = 0; i < content.length(); i++) {
				// The check is case-sensitive: with "ABC", "a" is rejected. One bad character
				// drops the whole paste.
				if (_validChars.indexOf(content.charAt(i)) < 0) {
					UIManager.getLookAndFeel().provideErrorFeedback(this);
					return;
				}
			}
		}
		super.replaceSelection(content);
	}
}
