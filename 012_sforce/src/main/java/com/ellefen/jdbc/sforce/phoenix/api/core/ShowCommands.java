/*
 * Runs SQL text over a JDBC connection, prints the results to a stream in one of several formats,
 * then prints timing and counts. It also dumps table metadata, REST event rows and stored
 * configuration, deletes per-user files, and pretty-prints JSON. executeAndShow and runScripts
 * prepare statements and pass them to executePreparedAndShow. That method sends the text SHOW
 * METADATA to showMetadataResult and otherwise chooses between executeQuery and executeUpdate.
 * deleteUserFiles drives deleteFilesFor and deleteFile over several directories, and printJson
 * walks a Jackson tree recursively through writeJson.
 */
package com.ellefen.jdbc.sforce.phoenix.api.core;

import com.ellefen.jdbc.sforce.externals.com.fasterxml.jackson.databind.JsonNode;
import com.ellefen.jdbc.sforce.phoenix.jdbc.ConnectionContext;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlSession;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ShowCommands extends com.ellefen.jdbc.sforce.portal.impl.show.ShowBase {

  /**
   * Selects the printer for a result set; executePreparedAndShow and showMetadataResult treat a
   * null style as LABELS, while showResultSet switches on it directly and so needs a non-null
   * value.
   */
  static public enum ResultFormat
  {
    LABELS,  // default format
    TABS,    // tab-delimited
    COMMAS,  // comma-delimited
    BARS,    // bar-delimited
    GRID,    // tabular grid
    NONE,    // do not print results
  }
  
  /**
   * Runs each script on its own prepared statement after a separator and progress line; the loop
   * stops at the first empty string, so scripts after it never run.
   */
  static public void runScripts (Connection connection, String ... scripts)
  {
    for (int i = 0; i < scripts.length && !scripts[i].isEmpty(); i++)
    {
      System.out.println(StringUtils.repeat(100, '_'));
      StringBuilder msg = new StringBuilder();
      // The percentage is rounded, then integer-divided by 10, giving a whole number: with 3
      // scripts the first gives round(333.3)=333, and 333/10=33, so "1 of 3 (33%)".
      msg.append(i+1).append(" of ").append(scripts.length).append(" (")
         .append(Math.round(1000.0*(i+1)/scripts.length)/10).append("%) ")
         .append(scripts[i]);
      System.out.println(msg.toString());
      // A null style makes executePreparedAndShow print labels without a heading; a SQLException
      // is printed and the loop goes on to the next script.
      try (PreparedStatement prepared = connection.prepareStatement(scripts[i])) {
              executePreparedAndShow(System.out, prepared, scripts[i], null);
            } 
      catch (SQLException e)
      {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Prepare and execute a SQL statement and show the result.
   * 
   * @param out
   * @param connection
   * @param cmd the SQL statement
   * @param style the print style
   * @return the number of rows returned for a SELECT, or the update count for other statements
   * @throws SQLException
   */
  static public int executeAndShow (PrintStream out, Connection connection, String cmd, ResultFormat style) throws SQLException
  {
    // don't call prepareStatement(cmd) for SHOW METADATA
    if (cmd.equalsIgnoreCase("SHOW METADATA"))
    {
      // Only the exact text SHOW METADATA, in any case but with no surrounding whitespace, takes
      // this path; the result is what the chosen printer returns, or 0 after a SQLException.
      return showMetadataResult(out, connection, style);
    }

    // Closing the statement on return also closes any result set still open on it.
    try (PreparedStatement prepared = connection.prepareStatement(cmd)) {
            return executePreparedAndShow(out, prepared, cmd, style);
          }
  }


  /**
   * Execute a prepared SQL statement and show the result.
   * 
   * @param out
   * @param prepared a prepared statement
   * @param cmd
   * @param style the print style
   * @return the number of rows returned for a SELECT, or the update count for other statements
   * 
   * @throws SQLException
   */
  static public int executePreparedAndShow (PrintStream out, PreparedStatement prepared, String cmd, ResultFormat style) throws SQLException
  {
	  // Repeated here so a statement prepared elsewhere, as in runScripts, still reaches the
	  // metadata query; that query runs on the statement's connection, not on the statement.
	  if (cmd.equalsIgnoreCase("SHOW METADATA"))
	  {
		  return showMetadataResult(out, prepared.getConnection(), style);
	  }

	  // A null style means LABELS with no heading; any explicit style, LABELS included, prints the
	  // command as a heading first.
	  if (style == null)
		  style = ResultFormat.LABELS;
	  else
	  {
		  com.ellefen.jdbc.sforce.portal.impl.show.ShowMessages.showHeading(out, cmd, null);
	  }
    
	  int nRows;
	  long millis;
	  // Only text whose first word, after any leading whitespace, is SELECT is run as a query;
	  // anything else goes to executeUpdate.
	  String stmt = cmd.trim().split("\\s+", 2)[0];
	  // Example: "  select id from t" trims and splits to "select", which matches; "WITH x AS
	  // (...) SELECT ..." starts with WITH and so goes to executeUpdate.
	  if ("SELECT".equals(stmt.toUpperCase()))
	  {
		  // SELECT timing covers running the query and printing every row, while the update branch
		  // times execution alone.
		  millis = System.currentTimeMillis();
		  ResultSet results = prepared.executeQuery();
		  switch (style)
		  {
		  case GRID:
			  nRows = com.ellefen.jdbc.sforce.portal.impl.show.GridPrinter.showGrid(out, results, true);
			  break;
		  case TABS:
			  nRows = com.ellefen.jdbc.sforce.portal.impl.show.DelimitedPrinter.showDelimited(out, results, true, '\t');
			  break;
		  case COMMAS:
			  nRows = com.ellefen.jdbc.sforce.portal.impl.show.DelimitedPrinter.showDelimited(out, results, true, ',');
			  break;
		  case BARS:
			  nRows = com.ellefen.jdbc.sforce.portal.impl.show.DelimitedPrinter.showDelimited(out, results, true, '|');
			  break;
		  // NONE still hands the rows to showLabeled, with a null stream, so nRows comes from the
		  // printer as for the other formats.
		  case NONE:
			  nRows = com.ellefen.jdbc.sforce.portal.impl.show.LabeledPrinter.showLabeled(null, results, true);
			  break;
		  case LABELS:
		  default:
			  nRows = com.ellefen.jdbc.sforce.portal.impl.show.LabeledPrinter.showLabeled(out, results, true);
			  break;
		  }
		  millis = System.currentTimeMillis() - millis;
		  // Only the result set is closed here; the statement stays open for the caller to close.
		  StringUtils.closeQuietly(results);
	  }
	  else
	  {
		  millis = System.currentTimeMillis();
		  if (prepared instanceof PreparedStatement)
			  nRows = prepared.executeUpdate();
		  else
			  nRows = prepared.executeUpdate(cmd);
		  millis = System.currentTimeMillis() - millis;
	  }
	  // Stats print for both branches; for updates nRows is the update count, not a row count.
	  com.ellefen.jdbc.sforce.portal.impl.show.StatsPrinter.printStats(out, millis, nRows);

	  return nRows;
  }


  /**
   * Print a result set.
   * 
   * @param out
   * @param results
   * @param style the print style
   * @return the number of rows in the result set
   * 
   * @throws SQLException
   */
  static public int showResultSet (PrintStream out, ResultSet results, ResultFormat style) throws SQLException
  {
    // Switching on a null style throws NullPointerException, so callers must pass a format; the
    // elapsed time covers printing only, since the query already ran.
    int numRows = 0;
    long startTime = System.currentTimeMillis();
    switch (style)
    {
    case GRID:
      numRows = com.ellefen.jdbc.sforce.portal.impl.show.GridPrinter.showGrid(out, results, true);
      break;
    case TABS:
      numRows = com.ellefen.jdbc.sforce.portal.impl.show.DelimitedPrinter.showDelimited(out, results, true, '\t');
      break;
    case COMMAS:
      numRows = com.ellefen.jdbc.sforce.portal.impl.show.DelimitedPrinter.showDelimited(out, results, true, ',');
      break;
    case BARS:
      numRows = com.ellefen.jdbc.sforce.portal.impl.show.DelimitedPrinter.showDelimited(out, results, true, '|');
      break;
    case NONE:
      numRows = com.ellefen.jdbc.sforce.portal.impl.show.LabeledPrinter.showLabeled(null, results, true);
     break;
    case LABELS:
    default:
      numRows = com.ellefen.jdbc.sforce.portal.impl.show.LabeledPrinter.showLabeled(out, results, true);
      break;
    }
    long elapsed = System.currentTimeMillis() - startTime;
    // The result set is closed here, so the caller must not read from it after this call.
    StringUtils.closeQuietly(results);
    com.ellefen.jdbc.sforce.portal.impl.show.StatsPrinter.printStats(out, elapsed, numRows);
    return numRows;
  }


  /**
   * Prints rows of INFORMATION_SCHEMA.SYSTEM_REST_EVENTS to standard output and returns the
   * SEQUENCE of the last row printed, or 0 if none were printed or the query failed.
   */
  static public int showRestEvents (Connection connection, int lastSequence)
  {
    if (connection == null || isConnectionClosed(connection))
    {
      System.out.print("Cannot display INFORMATION_SCHEMA.SYSTEM_REST_EVENTS: Connection is ");
      System.out.println(connection == null ? "null" : "closed");
      return 0;
    }
       
    // A lastSequence of -1 suppresses the heading and the per-row counters, leaving bare ">> "
    // lines.
    if (lastSequence != -1)
      com.ellefen.jdbc.sforce.portal.impl.show.ShowMessages.showHeading(System.out, "SYSTEM REST EVENTS", null);

    
    PreparedStatement statement = null;
    ResultSet results = null;
    int sequence = 0;
    try {
      if (lastSequence < 0) {
          // a negative value asks for the most recent events, newest first
          statement = connection.prepareStatement(
              "SELECT TOP ? * FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS ORDER BY SEQUENCE DESC");
      } else
        statement = connection.prepareStatement(
          "SELECT * FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS WHERE SEQUENCE >= ?");
      // Math.abs turns the negative form into a row limit: -5 fetches the 5 newest events, while 5
      // fetches every event with SEQUENCE 5 or higher.
      statement.setInt(1, Math.abs(lastSequence));
      
      int i = 1;
      results = statement.executeQuery();
      while (results.next())
      {
        if (lastSequence != -1)
          System.out.print(i);
        System.out.print(">> ");
        com.ellefen.jdbc.sforce.portal.impl.show.ShowMessages.showRow(System.out, results, false);
        // With the DESC query the last row read is the oldest shown, so the lowest sequence is
        // returned; with the >= query it is whichever row the database returned last.
        sequence = results.getInt("SEQUENCE");
        i++;
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
    finally
    {
      StringUtils.closeQuietly(results);
      StringUtils.closeQuietly(statement);
    }

    return sequence;
  }

  /**
   * A failing isClosed check counts as open, so showRestEvents goes on to try the query.
   */
  static private boolean isConnectionClosed (Connection connection)
  {
    try {
      return connection != null && connection.isClosed();
    } catch (SQLException e) {
      return false;
    }
  }

  static public void showMetadata (Connection connection)
  {
    // Always uses grid format on standard output and discards the returned count.
    showMetadataResult(System.out, connection, ResultFormat.GRID);
  }

  /**
   * The METADATA heading prints for every style, NONE included; a SQLException is printed and 0
   * returned.
   */
  static public int showMetadataResult (PrintStream out, Connection connection, ResultFormat style)
  {
	  ResultSet results = null;
	  if (style == null)
		  style = ResultFormat.LABELS;
	  try (PreparedStatement statement = connection
			  .prepareStatement(METADATA_QUERY)) {
		  com.ellefen.jdbc.sforce.portal.impl.show.ShowMessages.showHeading(out, "METADATA", null);
		  results = statement.executeQuery();
		  switch (style)
		  {
		  case GRID:
			  return com.ellefen.jdbc.sforce.portal.impl.show.GridPrinter.showGrid(out, results, false);
		  case TABS:
			  return com.ellefen.jdbc.sforce.portal.impl.show.DelimitedPrinter.showDelimited(out, results, false, '\t');
		  case COMMAS:
			  return com.ellefen.jdbc.sforce.portal.impl.show.DelimitedPrinter.showDelimited(out, results, false, ',');
		  case BARS:
			  return com.ellefen.jdbc.sforce.portal.impl.show.DelimitedPrinter.showDelimited(out, results, false, '|');
		  case NONE:
			  return com.ellefen.jdbc.sforce.portal.impl.show.LabeledPrinter.showLabeled(null, results, false);
		  case LABELS:
		  default:
			  return com.ellefen.jdbc.sforce.portal.impl.show.LabeledPrinter.showLabeled(out, results, false);
		  }
	  } catch (SQLException e) {
		  e.printStackTrace();
	  }
	  finally
	  {
		  // Runs after try-with-resources has closed the statement, on both the return and error
		  // paths.
		  StringUtils.closeQuietly(results);
	  }
	  return 0;
  }
 
  /**
   * One row per column of each table with type, size, position, the table's normalization type
   * and, through the left join, the primary key sequence, null for non-key columns;
   * INFORMATION_SCHEMA and SYSTEM_LOBS are excluded.
   */
  static public final String METADATA_QUERY =
"SELECT t.TABLE_SCHEM,t.TABLE_NAME,c.COLUMN_NAME,c.TYPE_NAME,c.COLUMN_SIZE,c.DECIMAL_DIGITS,c.ORDINAL_POSITION,t.NORMALIZATION_TYPE,k.KEY_SEQ"
 +" FROM INFORMATION_SCHEMA.SYSTEM_COLUMNS c"
 +" FULL OUTER JOIN INFORMATION_SCHEMA.SYSTEM_TABLES t ON t.TABLE_SCHEM = c.TABLE_SCHEM AND t.TABLE_NAME = c.TABLE_NAME"
 +" LEFT OUTER JOIN INFORMATION_SCHEMA.SYSTEM_PRIMARYKEYS k ON c.TABLE_SCHEM = k.TABLE_SCHEM AND c.TABLE_NAME = k.TABLE_NAME AND c.COLUMN_NAME = k.COLUMN_NAME"
 +" WHERE t.TABLE_SCHEM NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS') ORDER BY t.TABLE_SCHEM,t.TABLE_NAME,c.ORDINAL_POSITION";
  
  static public void showConfiguration(Connection connection)
  {
    // Prints only the first CONTENT value; an empty table prints nothing, and any SQLException is
    // swallowed.
    try (Statement statement = connection.createStatement()) {
            try (ResultSet results = statement.executeQuery("SELECT TOP 1 " + "CONTENT" + " FROM _CONFIGURATION")) {
              if (results.next())
                System.out.println(results.getString(1));
            } 
          } 
    catch (SQLException e)
    {
      // ignored
    }
  }

  
  
  /**
   * A null or empty base name first cleans up for USER by recursion, then goes on with an empty
   * base, which targets files named by suffix alone, such as .log.
   */
  static public void deleteUserFiles (String baseName, String typeName) 
  {
    if ((baseName == null) || baseName.length() == 0)
    {
      deleteUserFiles("USER", typeName);
      baseName = "";
    }
    
    // Both the given and upper-cased names are cleaned; when they are equal the second pass finds
    // nothing left.
    String upperName = ConnectionContext.upperCaseName(baseName);
    File dir = new File(ConnectionContext.dataDirectory(typeName));
    
    // Deletions are logged at CONFIG only when that level is enabled; otherwise log stays null and
    // deleteFile logs nothing.
    SqlSession.initLogging("ddlogging.properties", "");
    Logger cloudLogger = Logger.getLogger("datadirect.cloud.adapter");
    LogBuilder log = null;
    if (cloudLogger.isLoggable(Level.CONFIG))
      log = new LogBuilder(cloudLogger);
    
    try {
      // File.delete removes a directory only when it is empty, so this localhost directory, and
      // the data directory below, remain if anything is left in them.
      File subDir = new File(dir.getCanonicalFile() + "/localhost");
      if (subDir.isDirectory())
        deleteFile(subDir, log);
    } catch (IOException e) {
      e.printStackTrace();
    }
    
    if (dir.isDirectory())
    {
      deleteFilesFor(dir, baseName, typeName, log);
      deleteFilesFor(dir, upperName, typeName, log);
      // The data directory is tried last, after its files are gone, so it can be empty by then.
      deleteFile(dir, log);
    }
    
    File debugDir = new File("debug");
    if (debugDir.isDirectory())
    {
      deleteFilesFor(debugDir, baseName, typeName, log);
      deleteFilesFor(debugDir, upperName, typeName, log);
    }

  
    // The current directory is searched for the same files but is never itself removed.
    File curDir = new File(".");
    if (curDir.isDirectory())
    {
      deleteFilesFor(curDir, baseName, typeName, log);
      deleteFilesFor(curDir, upperName, typeName, log);
    }

    
  }

  
  
  
  static private void deleteFile (File file, LogBuilder log)
  {
    // Read before deleting, since after a successful delete isDirectory reports false and the log
    // would always say del.
    boolean isDir = file.isDirectory();
    if (file.exists())
      if (file.delete())
      {
        // Only successful deletions are logged; a missing file or failed delete passes silently.
        if (log != null)
        {
          log.startLogMessage();
          log.addLogPair(isDir ? "rmdir " : "del ", file.getAbsolutePath());
          log.log(Level.CONFIG, "show.rm");
        }
      }
  }

  static private void deleteFilesFor (File dir, String baseName, String typeName, LogBuilder log)
  {
    // Example: base db and type sforce remove db.app.log, db.config, db.log, db.properties,
    // db.script, db.SFORCE.map, db.SFORCE.native, db.rest and db.rest.bak.
    deleteFile(new File(dir, baseName + ".app.log"), log);    
    deleteFile(new File(dir, baseName + ".config"), log);    
    deleteFile(new File(dir, baseName + ".log"), log);    
    deleteFile(new File(dir, baseName + ".properties"), log);    
    deleteFile(new File(dir, baseName + ".script"), log);    
    deleteFile(new File(dir, baseName + "." + typeName.toUpperCase() + ".map"), log);    
    deleteFile(new File(dir, baseName + "." + typeName.toUpperCase() + ".native"), log);    
    deleteFile(new File(dir, baseName + ".rest"), log);    
    deleteFile(new File(dir, baseName + ".rest.bak"), log);    
    
    File subDir = new File(dir, baseName);
    if (subDir.isDirectory())
    {
      for (File f : subDir.listFiles())
      {
        // Only subdirectories ending in .tmp are cleaned, for the base name and for the type name
        // plus _Schema, then removed if empty; other entries stay, which keeps the base-name
        // directory from being removed.
        if (f.isDirectory() && f.getName().endsWith(".tmp"))
        {
          deleteFilesFor(f, baseName, typeName, log);
          deleteFilesFor(f, typeName + "_Schema", typeName, log);
          deleteFile(f, log);
        }
      }
      
      // an empty base name makes subDir the directory itself; keep it
      if (baseName.length() > 0)
        deleteFile(subDir, log);
    }    
  }
  
  static public void printJson (OutputStream out, JsonNode node, int indent)
  {
    // A PrintStream is written directly and gets a final newline when indenting; any other stream
    // is wrapped, flushed but not closed, and gets no trailing newline.
    if (out instanceof PrintStream)
    {
      writeJson((PrintStream) out, node, null, indent, 0);
      if (indent != 0)
        ((PrintStream) out).println();
    }
    else
    {
      PrintStream ps = new PrintStream(out);
      writeJson(ps, node, null,  indent, 0);
      ps.flush();
    }
  }

  /**
   * @param out the output stream
   * @param json a JSON string
   * @param indent the number of characters per indent level (negative for tabs, 0 for compact output)
   * @throws IOException
   */
  static public void printJson (OutputStream out, String json, int indent) throws IOException
  {
    // Malformed JSON makes readTree throw, surfacing as the declared IOException before anything
    // is printed.
    JsonNode node = StringUtils.MAPPER.readTree(json);
    printJson(out, node, indent);
  }

  static private void writeJson (PrintStream out, JsonNode node, String key, int indent, int depth)
  {
    // With indenting on, each nested value starts on a new line; with indent 0 nothing breaks, so
    // [1,2] stays on one line.
    if (depth > 0 && indent != 0)
      out.println();
    // Width is depth times the absolute indent: indent 4 at depth 2 gives 8 spaces, indent -1 at
    // depth 2 gives 2 tabs, and indent 0 gives none.
    char[] indentation = new char[depth * Math.abs(indent)];
    Arrays.fill(indentation, indent > 0 ? ' ' : '\t');
    out.print(indentation);
    
    if (key != null)
    {
      // Object members print their key quoted before the value, so a nested container's bracket
      // follows its key on the same line.
      printQuoted(out, key);
      out.print(':');
    }
    
    if (node.isArray())
    {
      out.print('[');
      boolean first = true;
      for (final JsonNode n : node)
      {
        if (first)
          first = false;
        else
          out.print(',');
                   
        writeJson(out, n, null, indent, depth + 1);
      }

      if (indent != 0)
        out.println();
      // The closing bracket reuses this container's indentation, lining up with the line that
      // opened it.
      out.print(indentation);
      out.print(']');
    }
    else if (node.isObject())
    {
      out.print('{');
      boolean first = true;
      Iterator<Map.Entry<String, JsonNode>> iter = node.fields();
      while (iter.hasNext())
      {
        Map.Entry<String, JsonNode> entry = iter.next();
        if (first)
          first = false;
        else
          out.print(',');
          
        writeJson(out, entry.getValue(), entry.getKey(), indent, depth +1);
      }

      if (indent != 0)
        out.println();
      out.print(indentation);
      out.print('}');
    }
    else if (node.isNull())
    {
      out.print("null");
    }
    else if (node.isTextual())
    {
      printQuoted(out, node.asText());
    }
    else
    {
      // Numbers, booleans and other scalars print their text unquoted; only textual nodes are
      // quoted.
      out.print(node.asText());
    }
  }
}
