package com.ellefen.jdbc.ddhybrid.base;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The localized message table, keyed by message number (BaseLocal.properties beside this class).
 */
public class BaseLocalMessages
{
	private final ResourceBundle bundle;

	public BaseLocalMessages()
	{
		bundle = ResourceBundle.getBundle("com.ellefen.jdbc.ddhybrid.base.BaseLocal");
	}

	/**
	 * Gives the text of the message number, filled from args when args is not null, or null when
	 * the table has no such number.
	 */
	public String d(int id, String[] args)
	{
		String text;
		try
		{
			text = bundle.getString(Integer.toString(id));
		}
		catch (MissingResourceException e)
		{
			return null;
		}
		return (null == args) ? text : MessageFormat.format(text, (Object[]) args);
	}
}
