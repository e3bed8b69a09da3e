package com.brivonix.gigautil.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document that refuses any insert that would make the text longer than maxLength.
 */
public class TextFieldSize extends PlainDocument {

	private static final long serialVersionUID = 1L;

	private int _maxLength;

	public TextFieldSize(int maxLength) {
		super();
		_maxLength = maxLength;
	}

	@Override
	public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
		// An insert that would pass the limit is dropped whole, not cut down, so a long paste adds
		// nothing. A null string is ignored.
		if (str != null && getLength() + str.length() <= _maxLength) {
			super.insertString(offset, str, attr);
		}
	}
}
