/*
 * Plain text document that refuses any insertion which would push its total length past a fixed
 * cap and beeps instead. The frame gives each input field one, which bounds what can be typed or
 * pasted.
 */
package com.ellefen.jdbc.db2packagemanager;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

class CharacterLimitedDocument extends PlainDocument
{
        // Constructor
	public CharacterLimitedDocument(int maxCharacters1)
	{
		maxCharacters = maxCharacters1;
	}

	/**
	 * A too-long insertion is dropped whole, not truncated: with a cap of 4 and "200" present,
	 * inserting "12" gives 3 + 2 = 5 > 4, so nothing is added. A null or empty string returns
	 * without any change.
	 */
	public void insertString(int offset, String string, AttributeSet attributeSet ) throws BadLocationException
	{
		if(string == null || (string.length() == 0)) return;

		if(this.getLength() + string.length() > maxCharacters)
		{
		    Toolkit.getDefaultToolkit().beep();
		    return;
		}
	        super.insertString(offset,string,attributeSet);
	}

	private int maxCharacters;
}
