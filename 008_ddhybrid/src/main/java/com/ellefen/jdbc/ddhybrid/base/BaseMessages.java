package com.ellefen.jdbc.ddhybrid.base;

/**
 * Message texts by number, over the localized table.
 */
public class BaseMessages
{
	private final BaseLocalMessages localMessages;

	public BaseMessages(BaseLocalMessages localMessages)
	{
		this.localMessages = localMessages;
	}

	public BaseLocalMessages iH()
	{
		return localMessages;
	}

	/**
	 * Gives the filled text of the message number; with withNumber it is prefixed by "[number] ".
	 * A number the table lacks gives the number alone.
	 */
	public String a(int id, String[] args, boolean withNumber)
	{
		String text = localMessages.d(id, args);
		if (null == text)
			return Integer.toString(id);
		return withNumber ? "[" + id + "] " + text : text;
	}
}
