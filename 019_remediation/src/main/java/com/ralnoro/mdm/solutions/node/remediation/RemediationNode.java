/*
 * Acts as a pipeline step that passes input rows through unchanged, except rows whose configured
 * issue field is non-empty: those are held back, written as tab-separated lines to a uniquely
 * named text file, and collected as items and issues. Configuration arrives through the indexed
 * parameter methods, and prep maps each input column index to its field name. For each row, next
 * reads parent rows, sends issue rows to doWork for the file and in-memory collections, and copies
 * only clean rows to the output. After the run, postExec closes the file, renders the collections
 * as JSON through a Velocity template and POSTs the result with Basic authentication. Every
 * interface method records its call count and elapsed time in two shared maps, which are logged at
 * the end.
 */
package com.ralnoro.mdm.solutions.node.remediation;

import com.qualabex.architect.BASE64;
import com.qualabex.architect.IStep;
import com.qualabex.architect.PlugStep;
import com.qualabex.architect.PrepState;
import com.qualabex.architect.StepException;
import com.qualabex.architect.StepOutputItem;
import com.qualabex.architect.StepOutputItems;
import com.qualabex.architect.StepReadState;
import com.qualabex.architect.StepStatus;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * The class used in Architect for the remediation node.
 */
public class RemediationNode
	implements IStep
{
	protected PlugStep step;
	protected StepStatus status = new StepStatus();
	protected long rowsRead;
	/**
	 * Column index to field name, filled by prep; next relies on it to name each value, so prep
	 * must run before rows are read.
	 */
	protected Map<Integer,String> fieldMap = new HashMap<Integer,String>();
	/**
	 * Total milliseconds per operation name, summed by logExecutionDetails and printed by
	 * writeExecutionLogs.
	 */
	private Map<String,Long> executionTimes = new HashMap<String,Long>();
	/**
	 * Number of calls per operation name, kept alongside executionTimes under the same keys.
	 */
	private Map<String,Long> executionCounts = new HashMap<String,Long>();
	// Parameters set by Architect
	private String application;
	private String name;
	private String subjectArea;
	private String description;
	private String importance;
	private String owner;
	private String issueDescription;
	private String issueField;
	private String fileDir;
	private String labelAttribute;
	private String remediationUrl;
	private String udField1;
	private String udField2;
	private String udField3;
	private String rmUser;
	/**
	 * Holds the password sealed with this instance's cipher. Only the key generated in the
	 * constructor can unseal it, so postExec must run on the same object that received the
	 * parameter.
	 */
	private SealedObject rmPassword;
	private String workflowNameField;
	
	// internal parameams used to generate remediation json
	private Writer osw;
	/**
	 * Stays 0 until the file is opened, is set to 1 then, and is raised once per written row, so
	 * after the first issue row it is 2, which matches that row's line in the file after the
	 * header. postExec reads a value of 1 or less as "no rows written".
	 */
	private int lineCounter;
	private String fileName;
	/**
	 * One entry per held-back row, passed to the template as "items".
	 */
	private Collection<RemediationItem> items = new ArrayList<RemediationItem>();
	/**
	 * One entry per comma-separated field of each held-back row, so a row can add several issues.
	 */
	private Collection<RemediationIssue> issues = new ArrayList<RemediationIssue>();
	private List<String> issueList = new ArrayList<String>();
	/**
	 * Holds the current row's values, sorted by field name, so the header and every data line list
	 * columns in the same key order.
	 */
	private TreeMap<String,String> values = new TreeMap<String,String>();
	private FileOutputStream remediationFile = null;
	/**
	 * Makes the remediation file open lazily, on the first issue row, so runs with no issue rows
	 * create no file.
	 */
	private boolean fileCreated = false;
	/**
	 * Formats Date values as text in next, for example 2020-01-02 03:04:05.
	 */
	public final static SimpleDateFormat ISO_9601_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SecretKey key;
	private Cipher cipher;

	/**
	 * Builds a fresh random 128-bit AES key and an encrypting cipher for each node instance; any
	 * failure becomes a StepException carrying only the message.
	 */
	public RemediationNode()
		throws StepException
	{
		try {
			cipher = Cipher.getInstance("AES");
			final KeyGenerator keyGenerator = KeyGenerator.getInstance( "AES" );
			keyGenerator.init( 128 );
			key = keyGenerator.generateKey();
			cipher.init( Cipher.ENCRYPT_MODE, key );
		} catch ( final Exception ex ) {
			throw new StepException( ex.getMessage() );
		}
	}

	/**
	 * Stores the framework step handle that every later method uses to reach the parent rows and
	 * the outputs.
	 */
	@Override
	public void initialize( final PlugStep step )
		throws StepException
	{
		Logger.getLogger( this.getClass() ).log( Level.DEBUG, "RemediationNode.initialize()" );
		final long startTime = System.currentTimeMillis();
		this.step = step;
		logExecutionDetails( "initialize", System.currentTimeMillis() - startTime );
	}

	/**
	 * Copies the name, lengths and type of each parent column to an output column of the same
	 * index, records names in fieldMap and registers input names. Mode 2 asks the parent for its
	 * output items with true; mode 1 stops after the names with INPUTNAMES; any throwable gives
	 * FAILED.
	 */
	@Override
	public PrepState prep( int iMode )
	{
		Logger.getLogger( this.getClass() ).log( Level.DEBUG, "RemediationNode.prep()" );
		final long startTime = System.currentTimeMillis();
		try {
			final StepOutputItems inputs = this.step.parentOutputItems( 2 == iMode );
			this.step.clearInputNames();
			// A null parent output set counts as zero columns, so buildOutputItems gets 0 and the
			// loop is skipped.
			final int inCount = ( null == inputs ) ? 0 : inputs.getCount();
			final StepOutputItems outputs = this.step.buildOutputItems( inCount );
			if ( null != inputs ) {
				for ( int i = 0; i < inCount; i++ ) {
					final StepOutputItem in = inputs.getItem( i );
					final StepOutputItem out = outputs.getItem( i );
					fieldMap.put( new Integer( i ), in.getName() );
					this.step.addInputName( in.getName() );
					out.setName( in.getName() );
					out.setMaxCharLength( in.getMaxCharLength() );
					out.setMaxByteLength( in.getMaxByteLength() );
					out.setType( in.getType() );
				}
			}
			if ( iMode == 1 ) {
				logExecutionDetails( "prep", System.currentTimeMillis() - startTime );
				return PrepState.INPUTNAMES;
			}
		} catch ( Throwable t ) {
			Logger.getLogger( this.getClass() ).error( "Could not prep", t );
			return PrepState.FAILED;
		}
		logExecutionDetails( "prep", System.currentTimeMillis() - startTime );
		return PrepState.ALL_SUCCESS;
	}

	/**
	 * Resets the row count, picks a new file path and turns unset user-defined labels and
	 * importance into empty strings, so later comparisons and template values see "" instead of
	 * null.
	 */
	@Override
	public boolean preExec()
	{
		Logger.getLogger( this.getClass() ).log( Level.DEBUG, "RemediationNode.preExec()" );
		final long startTime = System.currentTimeMillis();
		rowsRead = 0L;
		try {
			// The directory is joined without a separator, so fileDir must end with one for the
			// file to land inside it.
			fileName = fileDir + getFileName();
			if ( null == udField1 ) udField1 = "";
			if ( null == udField2 ) udField2 = "";
			if ( null == udField3 ) udField3 = "";
			if ( null == importance ) importance = "";
		} catch ( Throwable t ) {
			this.step.setError( "PreExec failed; Error: " + t.getLocalizedMessage() );
			Logger.getLogger( this.getClass() ).error( "PreExec failed", t );
			logExecutionDetails( "preExec", System.currentTimeMillis() - startTime );
			return false;
		}
		logExecutionDetails( "preExec", System.currentTimeMillis() - startTime );
		return true;
	}
	
	/**
	 * Gives a fresh UUID each call, so each run writes a separate file.
	 */
	private String getFileName() {
		return "SASMDM-" + UUID.randomUUID().toString() + ".txt";
	}

	@Override
	public long getNumRows()
	{
		Logger.getLogger( this.getClass() ).log( Level.DEBUG, "RemediationNode.getNumRows()" );
		final long startTime = System.currentTimeMillis();
		logExecutionDetails( "getNumRows", System.currentTimeMillis() - startTime );
		return -1L ;
	}

	
	/**
	 * Must stay equal to the number of cases in getParameterName and setParameterValue, which
	 * cover indexes 0 through 16.
	 */
	@Override
	public int getParameterCount()
	{
		Logger.getLogger( this.getClass() ).log( Level.DEBUG, "RemediationNode.getParameterCount()" );
		final long startTime = System.currentTimeMillis();
		logExecutionDetails( "getParameterCount", System.currentTimeMillis() - startTime );
		return 17;
	}

	@Override
	public String getParameterName( int num )
		throws IndexOutOfBoundsException
	{
		Logger.getLogger( this.getClass() ).log( Level.DEBUG, "RemediationNode.getParameterName()" );
		final long startTime = System.currentTimeMillis();
		String name = null;
		switch ( num ) {
			case 0:
				name = "Application";
				break;
			case 1:
				name = "Name";
				break;
			case 2:
				name = "Subject Area";
				break;
			case 3:
				name = "Description";
				break;
			case 4:
				name = "Importance";
				break;
			case 5:
				name = "Owner";
				break;
			case 6:
				name = "Issue Description";
				break;
			case 7:
				name = "Issue Field";
				break;
			case 8:
				name = "Remediation File Directory";
				break;
			case 9:
				name = "Label Attribute";
				break;
			case 10:
				name = "Remediation URL";
				break;
			case 11:
				name = "User Defined Field 1";
				break;
			case 12:
				name = "User Defined Field 2";
				break;
			case 13:
				name = "User Defined Field 3";
				break;
			case 14:
				name = "Remediation User";
				break;
			case 15:
				name = "Remediation Password";
				break;
			case 16:
				name = "Workflow Name Field";
				break;
			default: {
				throw new IndexOutOfBoundsException( "For idx " + num );
				}
		}
		logExecutionDetails( "getParameterName", System.currentTimeMillis() - startTime );
		return name;
	}

	/**
	 * Stores the value for the index used by getParameterName. Any throwable, including the
	 * out-of-range exception from the default case, is caught and logged here, so the caller never
	 * receives it.
	 */
	@Override
	public void setParameterValue( int num,
	                               String value )
		throws IndexOutOfBoundsException
	{
		Logger.getLogger( this.getClass() ).log( Level.DEBUG, "RemediationNode.setParameterValue()" );
		final long startTime = System.currentTimeMillis();
		try {
			// The password parameter is never written to the log
			Logger.getLogger( this.getClass() ).log( Level.TRACE, "\t" + num + "=" + ( 15 == num ? "********" : ( null == value ? "<null>" : value ) ) );
			switch ( num ) {
				case 0:
					application = value;
					break;
				case 1:
					name = value;
					break;
				case 2:
					subjectArea = value;
					break;
				case 3:
					description = value;
					break;
				case 4:
					importance = value;
					break;
				case 5:
					owner = value;
					break;
				case 6:
					issueDescription = value;
					break;
				case 7:
					issueField = value;
					break;
				case 8:
					fileDir = value;
					break;
				case 9:
					labelAttribute = value;
					break;
				case 10:
					remediationUrl = value;
					break;
				case 11:
					udField1 = value;
					break;
				case 12:
					udField2 = value;
					break;
				case 13:
					udField3 = value;
					break;
				case 14:
					rmUser = value;
					break;
				case 15:
					// Sealing serializes the string under the constructor's cipher; postExec
					// reverses it with the same key.
					rmPassword = new SealedObject( value, cipher );
					break;
				case 16:
					workflowNameField = value;
					break;
				default: {
					throw new IndexOutOfBoundsException( "For idx " + num + ", value " + value );
				}
			}
		} catch ( Throwable t ) {
			Logger.getLogger( this.getClass() ).log( Level.ERROR, "Unable to set parameter value", t );
		}
		logExecutionDetails( "setParameterValue", System.currentTimeMillis() - startTime );
	}

	@Override
	public StepStatus getStatus()
	{
		Logger.getLogger( this.getClass() ).log( Level.DEBUG, "RemediationNode.getStatus()" );
		final long startTime = System.currentTimeMillis();
		// Always reports 0 percent, whatever the number of rows read.
		status.setPercent( 0 );
		status.setStatus( "Processing rows" );
		logExecutionDetails( "getStatus", System.currentTimeMillis() - startTime );
		return status;
	}

	/**
	 * Returns the next row that has an empty issue field, storing the held-back issue rows along
	 * the way, or passes the parent's end or error state straight through.
	 */
	@Override
	public StepReadState next()
	{
		Logger.getLogger( this.getClass() ).log( Level.DEBUG, "RemediationNode.next()" );
		final long startTime = System.currentTimeMillis();
		StepReadState state = StepReadState.SUCCESS;
		boolean inputInvolved = false;
		boolean shouldIncludeInputRow = true;
		try {
			// An issue row is held back, so the parent's next row is read in its place.
			do {
			// Both flags are reset for each parent row, so a clean row that follows an issue row
			// ends the loop.
			inputInvolved = false;
			shouldIncludeInputRow = true;
			final StepReadState inputState = this.step.parentNext();
			if ( StepReadState.SUCCESS == inputState ) {
				rowsRead++;
				final StepOutputItems inputs = this.step.parentOutputItems( true );
				try {
					values.clear();
					for ( int i = 0; i < inputs.getCount(); i++ ) {
						final Object value = inputs.getItem( i ).getValue();
						final String fieldName = fieldMap.get( i );
						final String valueString =
						                         ( ( null == value )
						                                            ? ""
						                                            : ( value instanceof Date )
						                                                                       ? ISO_9601_DATETIME_FORMAT
							                                                                         .format( value )
						                                                                       : value
							                                                                 .toString() );
						// Null inputs are stored as null rather than "", so doWork can tell a
						// missing label from an empty one; the "" form is still used for the
						// issue-field test.
						values.put( fieldName, ( null != value ) ? valueString : null );
						// The issue field is matched by name ignoring case, and it only marks a
						// row when its text is non-empty. A null or "" value lets the row through.
						if ( fieldName.equalsIgnoreCase( this.issueField ) && valueString.length() > 0 ) {
							inputInvolved = true;
							shouldIncludeInputRow = false;
						}
					}
					if ( inputInvolved ) {
						// Opening happens here rather than in preExec, and lineCounter = 1 tells
						// doWork to write the header first.
						if ( !fileCreated ) {
							remediationFile = new FileOutputStream( fileName );
							osw = new BufferedWriter( new OutputStreamWriter( remediationFile, "UTF-8" ) );
							lineCounter = 1;
							fileCreated = true;
						}
						state = doWork( values );
					}
				} catch ( Throwable t ) {
					// On any failure the writer is closed before the step reports the error and
					// returns ERROR, ending the read.
					try {
						if ( osw != null ) osw.close();
					} catch ( IOException ex ) {
						Logger.getLogger( this.getClass() ).error( "Unable to close file", ex );
					}
					this.step.setError( "Error: " + t.getLocalizedMessage() );
					Logger.getLogger( this.getClass() ).error( "Could not process next row", t );
					logExecutionDetails( "next", System.currentTimeMillis() - startTime );
					return StepReadState.ERROR;
				}
				// Only clean rows reach the outputs. Issue rows leave the outputs untouched, and
				// the loop reads another parent row.
				if ( shouldIncludeInputRow ) {
					final StepOutputItems outs = this.step.getExistingOutputItems();
					for ( int i = 0; i < inputs.getCount(); i++ ) {
						outs.getItem( i ).setValue( inputs.getItem( i ).getValue() );
					}
				}
			} else {
				logExecutionDetails( "next", System.currentTimeMillis() - startTime );
				return inputState;
			}
			} while ( !shouldIncludeInputRow );
		} catch ( Throwable t ) {
			Logger.getLogger( this.getClass() ).error( "Could not process next row", t );
			return StepReadState.ERROR;
		}
		final long elapsed = System.currentTimeMillis() - startTime;
		logExecutionDetails( "next", elapsed );
		Logger.getLogger( this.getClass() ).log( Level.DEBUG, "RemediationNode.next() elapsed time (ms): " + elapsed );
		return state;
	}

	/**
	 * Writes one tab-separated line for the row and adds one item plus one issue per listed field.
	 * It returns SUCCESS, and any failure is logged and rethrown to next.
	 */
	protected StepReadState doWork( final Map<String,String> values )
		throws Throwable
	{
		Logger.getLogger( this.getClass() ).log( Level.DEBUG, "RemediationNode.doWork()" );
		final long startTime = System.currentTimeMillis();
		String rowName = null;
		String rowDescription = null;
		String newField = null;
		String remUD1 = "";
		String remUD2 = "";
		String remUD3 = "";
		String remWFName = null;
		StepReadState state = StepReadState.SUCCESS;
		try {
			// The header is written only once, before the first data line. It skips the issue
			// description, issue field and workflow name columns, the same columns left out of the
			// data lines, so the tab positions match.
			if ( lineCounter == 1 ) {
				for ( String key : values.keySet() ) {
					if ( key.equalsIgnoreCase( issueDescription ) || key.equalsIgnoreCase( issueField ) || key.equalsIgnoreCase( workflowNameField ) )
						; // skip
					else {
						osw.write( key );
						osw.write( "\t" );
					}
				}
				osw.write( "\r\n" );
			}
			lineCounter++;
			for ( String key : values.keySet() ) {
				// The label column is written to the file and also names the item; a null label
				// becomes "NO NAME". If no field matches labelAttribute, rowName stays null.
				if ( key.equalsIgnoreCase( labelAttribute ) ) {
					rowName = ( null == values.get( key ) ) ? "NO NAME" : values.get( key );
					osw.write( ( null == values.get( key ) ) ? "" : values.get( key ) );
					osw.write( "\t" );
				} else if ( key.equalsIgnoreCase( issueDescription ) ) {
					rowDescription = ( null == values.get( key ) ) ? "" : values.get( key );
				} else if ( key.equalsIgnoreCase( issueField ) ) {
					newField = ( null == values.get( key ) ) ? "" : values.get( key );
					// The issue value is split on commas. For example "city,zip" gives two
					// entries, so the loop below adds two issues for one row.
					issueList = new ArrayList<String>( Arrays.asList( newField.split( "," ) ) );
				} else if ( key.equalsIgnoreCase( issueDescription ) || key.equalsIgnoreCase( issueField ) || key.equalsIgnoreCase( workflowNameField ) )
					; // skip
				else {
					osw.write( ( null == values.get( key ) ) ? "" : values.get( key ) );
					osw.write( "\t" );
				}
				// These checks run for every key apart from the write chain, so the workflow name
				// and up to three user-defined values are picked up by column name, whether or not
				// they were written.
				if ( key.equalsIgnoreCase( workflowNameField ) )
					remWFName = ( null == values.get( key ) ) ? "" : values.get( key );
				else if ( key.equalsIgnoreCase( udField1 ) ) remUD1 = ( null == values.get( key ) ) ? "" : values.get( key );
				else if ( key.equalsIgnoreCase( udField2 ) ) remUD2 = ( null == values.get( key ) ) ? "" : values.get( key );
				else if ( key.equalsIgnoreCase( udField3 ) ) remUD3 = ( null == values.get( key ) ) ? "" : values.get( key );
			}
			osw.write( "\r\n" );
			final String line = Integer.toString( lineCounter );
			final String namelocation_temp = "file:///" + fileName + ";" + line;
			final String namelocation = namelocation_temp.replace( "\\", "\\\\" );
			this.items.add( new RemediationItem( esc( rowName ), esc( remUD1 ), esc( remUD2 ), esc( remUD3 ), namelocation ) );
			for ( String field : issueList ) {
				this.issues.add( new RemediationIssue( namelocation, esc( rowDescription ), esc( importance ), esc( field ), esc( remWFName ) ) );
			}
		} catch ( Throwable t ) {
			Logger.getLogger( this.getClass() ).error( "Could not process next row", t );
			throw t;
		}
		logExecutionDetails( "doWork", System.currentTimeMillis() - startTime );
		return state;
	}

	/**
	 * Escapes backslashes first, then double quotes, so the template can place values inside JSON
	 * strings. For example a"b\c becomes a\"b\\c. Null is returned unchanged.
	 */
	private String esc( final String value ) {
		if ( null == value )
			return value;
		return value.replace( "\\", "\\\\" ).replace( "\"", "\\\"" );
	}

	/**
	 * Renders RemediationString.vm from the classpath into a string, using the configured labels
	 * and the collected items and issues. Render failures are logged and rethrown to postExec.
	 */
	private String emit()
		throws Throwable
	{
		Logger.getLogger( this.getClass() ).log( Level.DEBUG, "RemediationNode.emit()" );
		final long startTime = System.currentTimeMillis();
		final StringWriter w = new StringWriter();
		VelocityContext context = new VelocityContext();
		Logger.getLogger( this.getClass() ).log( Level.INFO,
		                                         "RemediationNode.emit(): Processing " + items.size() + " items with " + issues.size() + " issues." );
		try {
			VelocityEngine engine = new VelocityEngine();
			engine.setProperty( "resource.loader", "class" );
			engine.setProperty( "class.resource.loader.class",
			                    "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader" );
			try {
				engine.init();
				// Exposes the node itself to the template under "emitter", next to the plain
				// values.
				context.put( "emitter", this );
				context.put( "app", this.application );
				context.put( "name", this.name );
				context.put( "subject", this.subjectArea );
				context.put( "desc", this.description );
				context.put( "owner", this.owner );
				context.put( "ud1Label", this.udField1 );
				context.put( "ud2Label", this.udField2 );
				context.put( "ud3Label", this.udField3 );
				context.put( "items", items );
				context.put( "issues", issues );
				engine.mergeTemplate( "RemediationString.vm", "UTF-8", context, w );
			} finally {
				engine = null;
				context = null;
			}
		} catch ( final Throwable t ) {
			Logger.getLogger( this.getClass() ).error( "Could not generate remediation json", t );
			throw t;
		}
		logExecutionDetails( "emit", System.currentTimeMillis() - startTime );
		return w.toString();
	}

	/**
	 * Sends the collected issues once per run. If no row was written it returns at once, skipping
	 * the POST and the timing summary. Any failure, or any response other than 200, is logged with
	 * its cause chain and rethrown as a RuntimeException. The connection is always disconnected.
	 */
	@Override
	public void postExec()
	{
		Logger.getLogger( this.getClass() ).log( Level.DEBUG, "RemediationNode.postExec()" );
		final long startTime = System.currentTimeMillis();
		String rmResMsg = null;
		step.appendStats( rowsRead + " row(s) processed.", false );
		int rmResCode = 0;
		HttpURLConnection conn = null;
		try {
			// Write closing of File
			if ( lineCounter <= 1 ) return; // No issue rows written. Skip processing.

			// The file is closed before sending, so every buffered line is on disk by the time the
			// locations in the JSON are used.
			osw.close();
			final String remediationString = emit();
			
			Logger.getLogger( this.getClass() ).log( Level.DEBUG, "RemediationNode connecting to " + this.remediationUrl );
			Logger.getLogger( this.getClass() ).log( Level.TRACE, remediationString );
			URL url = new URL( this.remediationUrl );
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput( true );
			// Redirects are not followed, so a 3xx reply counts as a failure under the 200-only
			// check below.
			conn.setInstanceFollowRedirects( false );
			conn.setRequestMethod( "POST" );
			conn.setRequestProperty( "Content-Type", "application/json; charset=UTF-8" );
			final ByteArrayOutputStream ostr = new ByteArrayOutputStream();
			ostr.write( rmUser.getBytes( "UTF-8" ) );
			ostr.write( ":".getBytes( "UTF-8" ) );
			// The unsealed password is Base64-decoded to bytes and placed after "user:". The whole
			// user:password byte sequence is then Base64-encoded for the Basic Authorization
			// header.
			ostr.write( BASE64.decode( (String) ( this.rmPassword.getObject( key ) ) ) );
			conn.setRequestProperty( "Authorization", "Basic " + BASE64.encode( ostr.toByteArray() ) );
			final OutputStream os = conn.getOutputStream();
			Logger.getLogger( this.getClass() ).log( Level.DEBUG, "RemediationNode writing " + remediationString.length() + " characters" );
			os.write( remediationString.getBytes( "UTF-8" ) );
			os.flush();
			// Reading the response code sends the request and waits for the reply.
			rmResCode = conn.getResponseCode();
			rmResMsg = conn.getResponseMessage();
			if ( rmResCode != HttpURLConnection.HTTP_OK )
				throw new Throwable( rmResMsg );
			Logger.getLogger( this.getClass() ).log( Level.DEBUG, "RemediationNode response code from " + url.toString() + "=" + rmResCode );
		} catch ( Throwable t ) {
			Logger.getLogger( this.getClass() ).error( "Could not submit remediation issues", t );
			Throwable cause = t.getCause();
			while ( null != cause ) {
				Logger.getLogger( this.getClass() ).error( "Caused by:", cause );
				cause = cause.getCause();
			}
			throw new RuntimeException( t );
		} finally {
			if ( null != conn ) {
				conn.disconnect();
			}
		}
		logExecutionDetails( "postExec", System.currentTimeMillis() - startTime );
		writeExecutionLogs();
	}

	/**
	 * Drops the step handle, so no method that uses step may be called after this.
	 */
	@Override
	public void release()
	{
		Logger.getLogger( this.getClass() ).log( Level.DEBUG, "RemediationNode.release()" );
		final long startTime = System.currentTimeMillis();
		this.step = null;
		logExecutionDetails( "release", System.currentTimeMillis() - startTime );
	}

	/**
	 * Logs the per-operation totals from both maps, counts first and then times, in each map's
	 * iteration order.
	 */
	private void writeExecutionLogs()
	{
		Logger.getLogger( this.getClass() ).log( Level.INFO, "== Number of invocations ==" );
		for ( String op : this.executionCounts.keySet() ) {
			Logger.getLogger( this.getClass() ).log( Level.INFO, op + "=" + this.executionCounts.get( op ) );
		}
		Logger.getLogger( this.getClass() ).log( Level.INFO, "== Elapsed Time ==" );
		for ( String op : this.executionTimes.keySet() ) {
			Logger.getLogger( this.getClass() ).log( Level.INFO, op + "=" + this.executionTimes.get( op ) );
		}
	}

	/**
	 * Accumulates by operation name. For example, two "next" calls of 3 ms and 5 ms leave a count
	 * of 2 and a time of 8.
	 */
	private void logExecutionDetails( final String operation, final Long elapsed )
	{
		final Long execCount = this.executionCounts.get( operation );
		this.executionCounts.put( operation, ( null == execCount ) ? 1L : execCount + 1L );
		final Long execTime = this.executionTimes.get( operation );
		this.executionTimes.put( operation, ( null == execTime ) ? elapsed.longValue() : execTime + elapsed.longValue() );
	}

}
