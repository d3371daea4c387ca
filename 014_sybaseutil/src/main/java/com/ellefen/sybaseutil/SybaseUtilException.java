/*
 * Builds exceptions whose text comes from a localized bundle keyed by a numeric error code. A
 * static block loads that bundle into a shared message source once, before any constructor runs.
 * Every constructor passes its arguments through formatMessage, which fills the looked-up template
 * with MessageFormat. toIOException rewraps the error and uses the text for code 1046 when the
 * generic flag is set.
 */
package com.ellefen.sybaseutil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import com.ellefen.jdbc.sforce.util.UtilLocalMessages;

public class SybaseUtilException extends Exception {

	private static String footprint = "$Revision: #1 $";

	private static UtilLocalMessages localMessages;

	private int errorCode;

	private boolean genericMessage;

	static {
		ResourceBundle rb = ResourceBundle
				.getBundle("com.ellefen.sybaseutil.UtilLocal");
		localMessages = new UtilLocalMessages();
		localMessages.setResourceBundle(rb);
	}

	public SybaseUtilException(int errorCode, String[] message) {
		super(formatMessage(errorCode, message));
		this.errorCode = errorCode;
	}

	public SybaseUtilException(int errorCode, String message) {
		super(formatSingleMessage(errorCode, message));
		this.errorCode = errorCode;
	}

	public SybaseUtilException(int errorCode) {
		super(formatMessage(errorCode, (String[]) null));
		this.errorCode = errorCode;
	}

	/**
	 * The boolean's value is ignored; choosing this constructor at all marks the exception as
	 * generic.
	 */
	public SybaseUtilException(int errorCode, boolean b) {
		super(formatMessage(errorCode, (String[]) null));
		this.errorCode = errorCode;
		genericMessage = true;
	}

	public static String formatMessage(int error, String[] message) {
		String messageTemplate = null;
		String[] localMessage = message;
		try {
			messageTemplate = localMessages.getMessage(error, message);
		} catch (Exception ex) {
			// Fall back to a fixed text that reports the missing key
			messageTemplate = "Utility Internal Error - Could not load localized message for key: {0}";
			// When lookup throws, the error code becomes argument {0}: a null or empty array is
			// replaced by a one-element array, otherwise its first element is overwritten, so code
			// 1009 gives "...for key: 1009".
			if (localMessage == null || localMessage.length == 0) {
				localMessage = new String[1];
			}
			localMessage[0] = Integer.toString(error);
		}
		// With no arguments, the template is returned unformatted and any {n} placeholders stay
		// literal.
		if (localMessage != null) {
			messageTemplate = MessageFormat.format(messageTemplate, localMessage);
		}
		return messageTemplate;
	}

	public static String formatSingleMessage(int error, String message) {
		String[] newMessage = { message };
		return formatMessage(error, newMessage);
	}

	static SybaseUtilException unknownFailure(String message)
			throws SybaseUtilException {
		if (message == null) {
			message = "unknown";
		}
		return new SybaseUtilException(1009, message);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public boolean isGenericMessage() {
		return genericMessage;
	}

	public IOException toIOException() {
		if (genericMessage) {
			return new IOException(localMessages.getMessage(1046, null));
		} else {
			return new IOException(this.getMessage());
		}
	}
}
