/*
 * Swing plain-text document that rejects, with a beep, any insertion that would take its length
 * past a fixed limit.
 */
package com.ellefen.jdbc.licensetool;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class CharacterLimitedDocument extends PlainDocument {
	private static String footprint = "$Revision: #1 $";
	private int maxCharacters;

	public CharacterLimitedDocument(int maxChars) {
		maxCharacters = maxChars;
	}

	@Override
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		if ((str == null) || (str.length() == 0)) {
			return;
		}
		// The whole insert is dropped, not truncated: with limit 8 and length 6, pasting 3
		// characters inserts nothing.
		if ((getLength() + str.length()) > maxCharacters) {
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		super.insertString(offs, str, a);
	}
}
