// Stand-in for the data-flow engine (com.qualabex.architect), which can't be had here: a runner
// that does the engine's part for one step and no more.
package com.qualabex.architect;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Runs one step on rows from a CSV file, which stands as the step's parent, and prints each output
 * row. The CSV header names the fields, each optionally typed as name:TYPE (a DataType; STRING when
 * left out). DATE values are yyyy-MM-dd or yyyy-MM-dd HH:mm:ss. An empty cell is null; "" is the
 * empty string.
 *
 * Usage: StepRunner &lt;step class&gt; [-csv &lt;file&gt;] ["&lt;parameter name&gt;=&lt;value&gt;" ...]
 */
public class StepRunner {

	/** The output field names and rows of one run, and the statistics the step appended. */
	public static class Output {
		public final List<String> names = new ArrayList<String>();
		public final List<Object[]> rows = new ArrayList<Object[]>();
		public String stats = "";
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: StepRunner <step class> [-csv <file>] [\"<parameter name>=<value>\" ...]");
			System.exit(2);
		}
		Logger root = Logger.getRootLogger();
		if (!root.getAllAppenders().hasMoreElements()) {
			root.addAppender(new ConsoleAppender(new PatternLayout("%-5p %c{1} - %m%n"), ConsoleAppender.SYSTEM_ERR));
			root.setLevel(Level.toLevel(System.getProperty("log.level"), Level.INFO));
		}
		PlugStep plug = new PlugStep(null, null);
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			if ("-csv".equals(args[i]) && i + 1 < args.length) {
				try (Reader r = new InputStreamReader(new FileInputStream(args[++i]), StandardCharsets.UTF_8)) {
					plug = parent(r);
				}
			} else {
				int eq = args[i].indexOf('=');
				if (eq < 0) {
					System.err.println("not name=value: " + args[i]);
					System.exit(2);
				}
				params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
			}
		}
		Output out;
		try {
			Object step = Class.forName(args[0]).getDeclaredConstructor().newInstance();
			out = run(step, plug, params);
		} catch (StepException e) {
			System.err.println("error: " + e.getMessage());
			System.exit(1);
			return;
		}
		print(out, System.out);
	}

	/** Prints the field names, then one line per row, fields separated by " | ". */
	public static void print(Output out, PrintStream ps) {
		ps.println(String.join(" | ", out.names));
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (Object[] row : out.rows) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < row.length; i++) {
				sb.append(i == 0 ? "" : " | ").append(row[i] instanceof Date ? df.format((Date) row[i]) : String.valueOf(row[i]));
			}
			ps.println(sb);
		}
		ps.println("(" + out.rows.size() + " row(s))");
		if (out.stats.length() > 0) {
			ps.print("stats: " + out.stats);
		}
	}

	/**
	 * Runs an IStep or ISimpleStep in the engine's order, ending with release.
	 */
	public static Output run(Object step, PlugStep plug, Map<String, String> params) throws StepException {
		if (step instanceof ISimpleStep) {
			return runSimple((ISimpleStep) step, plug, params);
		}
		IStep s = (IStep) step;
		s.initialize(plug);
		for (int i = 0; i < s.getParameterCount(); i++) {
			String name = s.getParameterName(i);
			if (params.containsKey(name)) {
				s.setParameterValue(i, params.get(name));
			}
		}
		Output out = execute(s, plug);
		s.release();
		return out;
	}

	/**
	 * One execution of an initialized IStep: prep(1), prep(2), preExec, next until EOF or ERROR,
	 * postExec. The engine may execute a step again (preview, then run) before it releases it.
	 */
	public static Output execute(IStep s, PlugStep plug) throws StepException {
		plug.rewind();
		if (PrepState.FAILED == s.prep(1)) {
			throw failure("prep(1)", plug);
		}
		if (PrepState.FAILED == s.prep(2)) {
			throw failure("prep(2)", plug);
		}
		if (!s.preExec()) {
			throw failure("preExec", plug);
		}
		Output out = new Output();
		StepOutputItems items = plug.getExistingOutputItems();
		int count = null == items ? 0 : items.getCount();
		for (int i = 0; i < count; i++) {
			out.names.add(items.getItem(i).getName());
		}
		StepReadState state;
		while (StepReadState.SUCCESS == (state = s.next())) {
			Object[] row = new Object[count];
			for (int i = 0; i < count; i++) {
				row[i] = items.getItem(i).getValue();
			}
			out.rows.add(row);
		}
		if (StepReadState.ERROR == state) {
			throw failure("next", plug);
		}
		s.postExec();
		out.stats = plug.getStats();
		return out;
	}

	/**
	 * Runs an ISimpleStep: parameters, input field information, validateInputs, output field
	 * information, preExec, per row the input values, processRow and the output values, postExec,
	 * release.
	 */
	public static Output runSimple(ISimpleStep s, PlugStep plug, Map<String, String> params) throws StepException {
		for (int i = 0; i < s.getParameterCount(); i++) {
			String name = s.getParameterName(i);
			if (params.containsKey(name)) {
				s.setParameterValue(i, params.get(name));
			}
		}
		StepOutputItems in = plug.parentOutputItems(true);
		if (null == in) {
			throw new StepException("a simple step needs a parent (-csv)");
		}
		plug.rewind();
		s.setInputFieldCount(in.getCount());
		for (int i = 0; i < in.getCount(); i++) {
			StepOutputItem item = in.getItem(i);
			s.setInputFieldInformation(i, item.getName(), item.getType(), item.getMaxCharLength());
		}
		s.validateInputs();
		Output out = new Output();
		int count = s.getOutputFieldCount();
		for (int i = 0; i < count; i++) {
			out.names.add(s.getOutputFieldInformation(i).getName());
		}
		s.preExec(false);
		while (StepReadState.SUCCESS == plug.parentNext()) {
			for (int i = 0; i < in.getCount(); i++) {
				s.setInputFieldValue(i, in.getItem(i).getValue());
			}
			s.processRow();
			Object[] row = new Object[count];
			for (int i = 0; i < count; i++) {
				row[i] = s.getOutputFieldValue(i);
			}
			out.rows.add(row);
		}
		s.postExec();
		s.release();
		return out;
	}

	private static StepException failure(String call, PlugStep plug) {
		return new StepException(call + " failed" + (null == plug.getError() ? "" : ": " + plug.getError()));
	}

	/**
	 * Reads CSV text into a parent: the header gives the fields (name or name:TYPE), each further
	 * line a row. Lengths are the longest value's characters and UTF-8 bytes.
	 */
	public static PlugStep parent(Reader csv) throws IOException {
		List<List<String>> lines = parseCsv(csv);
		if (lines.isEmpty()) {
			throw new IOException("CSV without a header line");
		}
		List<String> header = lines.get(0);
		StepOutputItems items = new StepOutputItems(header.size());
		for (int i = 0; i < header.size(); i++) {
			String h = header.get(i);
			int colon = h.lastIndexOf(':');
			StepOutputItem item = items.getItem(i);
			item.setName(colon < 0 ? h : h.substring(0, colon));
			item.setType(colon < 0 ? DataType.STRING : DataType.valueOf(h.substring(colon + 1).trim()));
		}
		List<Object[]> rows = new ArrayList<Object[]>();
		for (List<String> line : lines.subList(1, lines.size())) {
			Object[] row = new Object[header.size()];
			for (int i = 0; i < row.length && i < line.size(); i++) {
				String text = line.get(i);
				StepOutputItem item = items.getItem(i);
				row[i] = convert(text, item.getType());
				if (null != text) {
					item.setMaxCharLength(Math.max(item.getMaxCharLength(), text.length()));
					item.setMaxByteLength(Math.max(item.getMaxByteLength(), text.getBytes(StandardCharsets.UTF_8).length));
				}
			}
			rows.add(row);
		}
		return new PlugStep(items, rows);
	}

	private static Object convert(String text, DataType type) throws IOException {
		if (null == text) {
			return null;
		}
		try {
			switch (type) {
				case INTEGER:
					return Integer.valueOf(text.trim());
				case DECIMAL:
					return new BigDecimal(text.trim());
				case BOOL:
					return Boolean.valueOf(text.trim());
				case DATE:
					return new SimpleDateFormat(text.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text.trim());
				default:
					return text;
			}
		} catch (NumberFormatException | ParseException e) {
			throw new IOException("not a " + type + " value: " + text, e);
		}
	}

	/** Splits CSV text into lines of cells; an empty unquoted cell is null. */
	private static List<List<String>> parseCsv(Reader csv) throws IOException {
		BufferedReader in = new BufferedReader(csv);
		List<List<String>> lines = new ArrayList<List<String>>();
		List<String> line = new ArrayList<String>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false, wasQuoted = false, any = false;
		int c;
		while ((c = in.read()) != -1) {
			if (quoted) {
				if ('"' == c) {
					in.mark(1);
					if ('"' == in.read()) {
						cell.append('"');
					} else {
						quoted = false;
						in.reset();
					}
				} else {
					cell.append((char) c);
				}
			} else if ('"' == c) {
				quoted = wasQuoted = any = true;
			} else if (',' == c) {
				line.add(wasQuoted || cell.length() > 0 ? cell.toString() : null);
				cell.setLength(0);
				wasQuoted = false;
				any = true;
			} else if ('\n' == c) {
				if (any || cell.length() > 0) {
					line.add(wasQuoted || cell.length() > 0 ? cell.toString() : null);
					lines.add(line);
				}
				line = new ArrayList<String>();
				cell.setLength(0);
				wasQuoted = any = false;
			} else if ('\r' != c) {
				cell.append((char) c);
				any = true;
			}
		}
		if (any || cell.length() > 0) {
			line.add(wasQuoted || cell.length() > 0 ? cell.toString() : null);
			lines.add(line);
		}
		return lines;
	}
}
