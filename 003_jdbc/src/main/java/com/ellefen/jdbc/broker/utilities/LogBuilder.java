/*
 * Accumulates one log message in a reusable StringBuilder and sends it through the wrapped
 * java.util.logging Logger. Callers reset the buffer with clear, set or result, then append
 * bracketed key=value fields, brace groups through open and close, and raw text. A level method
 * such as fine then passes a header and the built text to ak.a. Logging does not clear the buffer,
 * so the next message must start with clear, set or result or it carries the old text. The
 * isXxxLoggable checks let callers skip building text that the logger would discard.
 */
package com.ellefen.jdbc.broker.utilities;

import com.ellefen.jdbc.sforce.util.ak;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper to build log statements.
 * Allows nested statements and Key=Value pairs.
 */
public class LogBuilder
{
	/**
	 * Message under construction, shared by every call on this instance; starts with room for 256
	 * chars and grows as needed.
	 */
	private StringBuilder builder = new StringBuilder(256);
	public final Logger logger;

	public LogBuilder(Logger logger)
	{
		this.logger = logger;
	}

	public LogBuilder clear()
	{
		builder.setLength(0);
		return this;
	}

	public LogBuilder set(String string)
	{
		builder.setLength(0);
		builder.append(string);
		return this;
	}

	/**
	 * Discards earlier text and writes two fields, with ms being the wall-clock time since start;
	 * start 1000 and a current time of 1250 with true gives [success=true][ms=250].
	 */
	public LogBuilder result(boolean result, long start)
	{
		builder.setLength(0);

		long t = System.currentTimeMillis() - start;

		field("success", result);
		field("ms", t);

		return this;
	}

	/**
	 * A null value prints as null, following StringBuilder.append rules.
	 */
	public LogBuilder field(String key, String value)
	{
		builder.append("[");
		builder.append(key);
		builder.append("=");
		builder.append(value);
		builder.append("]");
		return this;
	}

	public LogBuilder field(String key, int value)
	{
		builder.append("[");
		builder.append(key);
		builder.append("=");
		builder.append(value);
		builder.append("]");
		return this;
	}

	public LogBuilder field(String key, long value)
	{
		builder.append("[");
		builder.append(key);
		builder.append("=");
		builder.append(value);
		builder.append("]");
		return this;
	}

	public LogBuilder field(String key, boolean value)
	{
		builder.append("[");
		builder.append(key);
		builder.append("=");
		builder.append(value);
		builder.append("]");
		return this;
	}

	/**
	 * Joins elements with commas and no spaces: key cols with {"a","b"} gives [cols=a,b], a null
	 * array gives [cols=null] and an empty array gives [cols=].
	 */
	public LogBuilder field(String key, String[] list)
	{
		builder.append("[");
		builder.append(key);
		builder.append("=");
		if (list == null) {
			builder.append("null");
		} else {
			for (int i = 0; i < list.length; i++) {
				if (i != 0) {
					builder.append(",");
				}
				builder.append(list[i]);
			}
		}
		builder.append("]");

		return this;
	}

	/**
	 * Same format as the array overload; elements are read by index, so the cost of get depends on
	 * the List implementation.
	 */
	public LogBuilder field(String key, List<String> list)
	{
		builder.append("[");
		builder.append(key);
		builder.append("=");
		if (list == null) {
			builder.append("null");
		} else {
			for (int i = 0; i < list.size(); i++) {
				if (i != 0) {
					builder.append(",");
				}
				builder.append(list.get(i));
			}
		}
		builder.append("]");
		return this;
	}

	/**
	 * Nothing pairs open with close, so each open needs its own close for the braces to balance;
	 * open("req"), field("id",5), close() yields req{[id=5]}.
	 */
	public LogBuilder open(String prefix)
	{
		builder.append(prefix);
		builder.append("{");
		return this;
	}

	public LogBuilder close()
	{
		builder.append("}");
		return this;
	}

	public LogBuilder append(String string)
	{
		builder.append(string);
		return this;
	}

	@Override
	public String toString()
	{
		return builder.toString();
	}

	public boolean isLoggable(Level level)
	{
		return logger.isLoggable(level);
	}

	public boolean isSevereLoggable()
	{
		return logger.isLoggable(Level.SEVERE);
	}

	public boolean isWarningLoggable()
	{
		return logger.isLoggable(Level.WARNING);
	}

	public boolean isInfoLoggable()
	{
		return logger.isLoggable(Level.INFO);
	}

	public boolean isConfigLoggable()
	{
		return logger.isLoggable(Level.CONFIG);
	}

	public boolean isFineLoggable()
	{
		return logger.isLoggable(Level.FINE);
	}

	public boolean isFinerLoggable()
	{
		return logger.isLoggable(Level.FINER);
	}

	public boolean isFinestLoggable()
	{
		return logger.isLoggable(Level.FINEST);
	}

	/**
	 * The newline is appended to the buffer itself, so it stays there for any later log call made
	 * without a reset.
	 */
	public void log(Level level, String header)
	{
		builder.append('\n');
		ak.a(level, logger, header, builder
					.toString());
	}

	/**
	 * Unlike the two-argument form, this adds no trailing newline.
	 */
	public void log(Level level, String header, Throwable throwable)
	{
		ak.a(level, logger, header, builder
					.toString(), throwable);
	}	

	/**
	 * The level shortcuts differ only in the Level they forward; the Throwable variants take the
	 * throwable first and forward to the three-argument log.
	 */
	public void config(String header)
	{
		log(Level.CONFIG, header);
	}

	public void config(Throwable throwable, String header)
	{
		log(Level.CONFIG, header, throwable);
	}

	public void fine(String header)
	{
		log(Level.FINE, header);
	}

	public void fine(Throwable throwable, String header)
	{
		log(Level.FINE, header, throwable);
	}

	public void finer(String header)
	{
		log(Level.FINER, header);
	}

	public void finer(Throwable throwable, String header)
	{
		log(Level.FINER, header, throwable);
	}

	public void finest(String header)
	{
		log(Level.FINEST, header);
	}

	public void finest(Throwable throwable, String header)
	{
		log(Level.FINEST, header, throwable);
	}

	/**
	 * Format a time stamp to display in log file. The DATE is shown in MEDIUM and the TIME in LONG format.
	 * @param millis time in milliseconds since the epoch
	 * @return millis as a String in MEDIUM/LONG dateTime format.
	 */
	public static String formatTime(long millis)
	{
		// Creates a new DateFormat on each call, using the default locale and time zone.
		Date date = new Date(millis);
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG).format(date);
	}

}
