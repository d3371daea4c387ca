/*
 * Reads table rows out of JSON responses from a REST service, one page at a time, and hands each
 * row to a RowBuilder. The constructor settles the paging settings and base path, opens the first
 * page and builds one nested reader per sub-query. readNativeRow drives the loop: advanceToRow
 * either reads the next row from the open input or calls openFile, which uses the StreamParser to
 * find the data root and applies any pending limit, offset or page number. When a page runs dry,
 * the next page is fetched, or the query moves to its next variable set. initializePathCache maps
 * positional column paths onto paths found in the current row.
 */
package com.ellefen.jdbc.autorest.pxrest.adapter;

import com.ellefen.jdbc.autorest.externals.org.apache.http.Header;
import com.ellefen.jdbc.autorest.phoenix.api.AbstractJsonReader;
import com.ellefen.jdbc.autorest.phoenix.api.Exceptions;
import com.ellefen.jdbc.autorest.phoenix.api.ResultPage;
import com.ellefen.jdbc.autorest.phoenix.api.core.ApiUtil;
import com.ellefen.jdbc.autorest.phoenix.api.core.PagingSettings;
import com.ellefen.jdbc.autorest.phoenix.api.core.PagingType;
import com.ellefen.jdbc.autorest.phoenix.api.core.ResultStream;
import com.ellefen.jdbc.autorest.phoenix.api.core.Row;
import com.ellefen.jdbc.autorest.phoenix.api.core.RowBuilder;
import com.ellefen.jdbc.autorest.phoenix.api.data.DataArray;
import com.ellefen.jdbc.autorest.phoenix.api.data.DataObject;
import com.ellefen.jdbc.autorest.phoenix.api.data.DataPage;
import com.ellefen.jdbc.autorest.phoenix.api.data.DataValue;
import com.ellefen.jdbc.autorest.phoenix.api.data.RowObject;
import com.ellefen.jdbc.autorest.phoenix.api.data.SimpleValue;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.Column2;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.MetadataNode;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.MetadataPath;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.NodeKind;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.TableNode;
import com.ellefen.jdbc.autorest.phoenix.api.query.QueryDefinition;
import com.ellefen.jdbc.autorest.phoenix.api.type.SqlDataType;
import com.ellefen.jdbc.autorest.phoenix.api.type.TypeConverter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class iterates over rows in results returned by a RESTful service, 
 * returning the cells of the selected row. The input stream received as a result
 * of a RESTful service call is parsed, and the individual data items extracted
 * are placed into cells.
 */
public class PxRestReader extends AbstractJsonReader
{
	protected boolean atRowStart = true; // input position is at the start of a JSON object for a row. We start here.
	private boolean noMoreRows = false; // no further row start will be found; the input is done
    protected final RowBuilder rowBuilder; // creates Row objects of correct type
	private StringBuilder textBuffer = new StringBuilder(); // a buffer for use by helper routines to extract names and keys
	private boolean queryCompleted; // no further pages are to be fetched
	protected ResultPage currentPage; // page being read
	protected String[] fieldNames;
	protected PagingInfo pagingInfo; // paging settings for the table, if any
	/**
	 * Normalised in the constructor to null, "." or a path with one leading slash and no trailing
	 * slash; seekPathRoot and advanceToValue use it to tell whether rows sit below a nested path.
	 */
	private String basePath;
	private StreamParser streamParser;
	/**
	 * When true, a '{' after a row starts another row even if the root is not an array.
	 */
	private boolean rootOnly;
	/**
	 * Set in openFile from the root character found by the StreamParser; it decides whether commas
	 * and ']' separate rows or end the input.
	 */
	protected boolean isArrayRoot;
	private MetadataNode singleColumn; // if single-column root, this is the column.

	/**
	 * @param source - original source
	 * @param session - session to get from
	 * @param query - query to read from
	 */
	public PxRestReader(final QueryDefinition source, final AbstractPxRestSession session,
			final Query query)
	{
		super(source, session, query);
		
		streamParser = new StreamParser();
		
		// Only a table with exactly one field can be read as a bare single-column value.
		if(1 == source.getTableRef().getTableNode().getFieldCount())
		{
			MetadataNode firstColumn = source.getTableRef().getTableNode().getField(0);
			// A list of simple values, or a list of lists, has no enclosing '{' per row;
			// readObject reads it as one value named after the column.
			if(firstColumn.isComposite() && isSingleListColumn((TableNode)firstColumn)) 
				singleColumn = firstColumn;
		}
		
		// Paging declared on the table takes precedence; the catalog's settings are only the
		// fallback.
		pagingInfo = (PagingInfo)query.getTable().getPaging();
		if(pagingInfo == null) // inherent paging settings come from catalog
		{
			RestCatalogBase catalog = (RestCatalogBase)session.getMetaMap().getCatalog();
			pagingInfo = catalog.getPagingInfo();
		}
		
		// Base path cleanup
		String path = query.getPath();
		// For example "data/items/" becomes "/data/items", while an empty string or "/" gives
		// null.
		if(path == null || path.isEmpty() || "/".equals(path))
			basePath = null;
		else if(".".equals(path))
			basePath = ".";
		else
			basePath = '/' + ApiUtil.trimChar(path, '/');
		
		this.supportsServerSidePaging = true;
		
		// Initialize quoted paging field labels
		if(pagingInfo != null)
		{
			// The labels are quoted to match JSON keys, so a row limit field limit becomes
			// "limit"; the row limit label is only set when some paging type is in force.
			if((pagingInfo.getRowLimitField() != null) && (pagingInfo.getPagingType() != PagingType.NONE))
				this.rowLimitLabel = '"' + pagingInfo.getRowLimitField() + '"';

			if(pagingInfo.getOffsetField() != null)
				this.offsetLabel = '"' + pagingInfo.getOffsetField() + '"';
				
			if(pagingInfo.getPageField() != null)
				this.pageLabel = '"' + pagingInfo.getPageField() + '"';
		}

		// The row builder is created before the first page is opened.
		this.rowBuilder = new RowBuilder(session, this, source, query);	// row builder
		session.getClient();
		this.currentPage = (ResultPage)this.openNextPage(); // open the first page
		
		fieldNames = null;
		
		// With no first page the reader starts closed and completed, so readNativeRow will not try
		// to fetch more.
		if(this.currentPage == null)
		{
			queryCompleted = true;
			_closed = true;
		}
		else
		{
			// A page without a stream means nothing is left to fetch.
			queryCompleted = this.currentPage.getStream() == null;
			_closed = false;
		}
		this.rootOnly = ((RestTable)this.getTable()).isRootOnly();

		// one sub-reader per sub-query
		this.subReaders = new PxRestReader[this.getQueryDefinition().getSubQueryCount()];
		// Each nested reader uses the private constructor, which builds its own sub-readers
		// recursively.
		for(int i = 0; i < subReaders.length; ++i)
			subReaders[i] = new PxRestReader(this.getQueryDefinition().getSubQuery(i), (AbstractPxRestSession)this.session, this);
		
		// A single DataPage is shared by the session; only the first reader that finds none
		// creates it, and readRow adds rows to it.
		if(session.getUseDataPage() && session.getDataPage() == null)
		{
			DataPage page = new DataPage();
			page.init(source.getTableRef());
			session.setDataPage(page);
		}
	}
	
	/**
	 * True for a LIST node whose first child is simple or is itself a LIST; a non-simple child is
	 * cast to TableNode.
	 */
	protected boolean isSingleListColumn(TableNode tn)
	{
		return ((tn.getKind() == NodeKind.LIST) && (tn.getChild(0).isSimple() || ((TableNode)tn.getChild(0)).getKind() == NodeKind.LIST));
	}

	/**
	 * Constructor for building sub-readers that share the source query of their parent reader.
	 * @param source - original source
	 * @param session - session to get from
	 * @param currentRowReader - PxRestReader that has reached the field in question
	 */
	private PxRestReader(final QueryDefinition source, final AbstractPxRestSession session,
			final PxRestReader currentRowReader)
	{
		// A nested reader shares its parent's source query, opens no page and never does
		// server-side paging; every level of sub-reader receives the same parent reader.
		super(source, session, currentRowReader.sourceQuery);
		this.subReaders = new PxRestReader[this.getQueryDefinition().getSubQueryCount()];
		this.nestedReader = true;
		this.supportsServerSidePaging = false;

		rowBuilder = new RowBuilder(session, this, source, sourceQuery);
		for(int i = 0; i < this.subReaders.length; ++i)
			subReaders[i] = new PxRestReader(this.getQueryDefinition().getSubQuery(i), session, currentRowReader);
	}

	@Override
	protected boolean hasMorePages()
	{
		// Nested readers never page; token paging is excluded; a row-limited query or any other
		// paging type reports more pages.
		if(!this.supportsServerSidePaging) return false;
		
		PagingType pagingType = pagingInfo == null ? PagingType.NONE : pagingInfo.getPagingType();
		if(pagingType == PagingType.TOKEN)
			return false; // paging by tokens not supported here
		
		if(sourceQuery.isRowLimited())
			return true;
		
		if(pagingType != PagingType.NONE)
			return true;
		
		return false;
	}
	
	@Override
	protected Row getRowValue()
	{
		// Null means no decision has been made, so rows are built; only an explicit false
		// suppresses them.
		if(rowsEnabled !=null && !rowsEnabled.booleanValue())
			return null;
		return rowBuilder.build(this.getRowKey());
	}
	
	@Override
	public Header getHeader(String name)
	{
		return currentPage == null ? null : currentPage.getHeader(name);
	}

	@Override
	protected boolean isNotOffsetPaging()
	{
		return !this.isOffsetPaging();
	}
	
	protected boolean isOffsetPaging()
	{
		// Reads the paging settings of the table node itself, so paging inherited from the catalog
		// does not count as offset paging here.
		PagingSettings pagingInfo = ((RestTable)this.getQueryDefinition().getTableRef().getTableNode()).getPaging();
		return (pagingInfo != null && pagingInfo.getPagingType() == PagingType.OFFSET); 
	}

	@Override
	protected boolean supportsPositioning()
	{
		return true;
	}
	
	PagingInfo getPagingInfo()
	{
		return pagingInfo;
	}
	
	String getBasePath()
	{
		return basePath;
	}
	
	boolean isIdentity()
	{
		return this.sourceQuery.isIdentity();
	}

	@Override
	protected boolean readNativeRow()
	{
		
		if(logger.isFinerLoggable())
		{
			logger.startLogMessage();
			logger.addLogPair("queryCompleted", queryCompleted);
			logger.addLogPair("totalRows", totalRows);
			logger.addLogPair("rowsWanted", rowsWanted);
			logger.addLogPair("rowInPage", rowInPage);
			logger.addLogPair("line", lineNumber);
			logger.addLogPair("column", columnNumber);
			logger.log(Level.FINER, "readNativeRow");
		}

		// Stops once more rows have been counted than were wanted, and marks the query completed.
		if(totalRows > rowsWanted)
		{
			queryCompleted = true;
			return false;
		}

		while(true)
		{
			if(advanceToRow())
			{
				rowInPage++;
				// The page's row index is kept one ahead of rowInPage.
				currentPage.setRowIndex(rowInPage+1);
				return true;
			}
	
			// no row left in this input: the query is complete when the page was not full
			// and there is no link to a further page.
			queryCompleted = ((rowInPage+1 < pageSize) && (sourceQuery.getNextLink() == null));
			// Reaching the session's web service call limit ends the read regardless of paging.
			if(this.session.checkWebServiceCallLimit())
			{
				this.queryCompleted = true;
				return false;
			}
			if(!this.queryCompleted)
			{
				this.noMoreRows = false;
				// An identity query has no further pages to open.
				if(!this.sourceQuery.isIdentity())
				{
					this.currentPage = (ResultPage)this.openNextPage();
					if(this.currentPage != null)
						if(advanceToRow())
						{
							rowInPage++;
							this.currentPage.setRowIndex(rowInPage+1);
							return true;
						}
				}
			}
			
			// Closes the exhausted input before the query moves on.
			if(this.input != null)
				this.finishReading();
			
			if(!this.isTwoPass()) // not a two-pass query
			{
				// A single-pass query moves to its next set of values; when none is left, reading
				// ends.
				if(!((Query)this.sourceQuery).next())
					return false;
				
				this.rowBuilder.reset();
				
				// Dividing by the row multiplier keeps the limit times the multiplier within int
				// range.
				int limit = Integer.MAX_VALUE / getRowMultiplier();
				this.setRowLimit(limit);
				this.currentPage = null;
			}

			// A fresh fetch starts from zero; otherwise the fetch continues from the current
			// page's row index. Both ask only for the rows still wanted.
			if(this.currentPage == null)
				this.rowBuilder.startFetch(0, rowsWanted-totalRows);
			else
				this.rowBuilder.continueFetch(0, rowsWanted-totalRows, this.currentPage.getRowIndex());
			// The loop then retries advanceToRow on the newly opened page.
			this.currentPage = (ResultPage)this.openNextPage(); // fetch and open the next page
			this.noMoreRows = false; // rows pending again
		}
	}

	/**
	 * Returns true only after a row has been read. It first moves past the separator in an open
	 * input; if there is none, it opens the current page's stream; a row is read only when the
	 * position is at a row start.
	 */
	protected boolean advanceToRow()
	{
		if(logger.isFinerLoggable())
		{
			logger.startLogMessage();
			logger.addLogPair("positionedOnStartOfRow", atRowStart);
			logger.addLogPair("noMoreRows", noMoreRows);
			logger.addLogPair("identity", sourceQuery.isIdentity());
			logger.addLogPair("line", lineNumber);
			logger.addLogPair("column", columnNumber);
			logger.log(Level.FINER, "readNativeRowImpl");
		}
		
		if (noMoreRows)
			return false; // input finished
		
		if(input != null && !advanceToValue())
			return false; // no current row
		
		if(input == null && !openFile())
			return false; // no more files
		
		if(atRowStart)
		{
			readRow(); // fetch the columns
			return true;
		}
		else
			return false; // no row to read
	}
	
	protected boolean openFile()
	{
		
		if(logger.isFinerLoggable())
		{
			logger.startLogMessage();
			logger.log(Level.FINER, "openFile");
		}
		
		this.textBuffer.setLength(0); // clean buffer for new file
		
		if(currentPage == null)
			return false;
		
		final ResultStream is = this.currentPage.getStream();
		if (null == is)
			return false;
		
		if(logger.isFinerLoggable())
		{
			logger.startLogMessage();
			logger.addText(ApiUtil.removeChars(is.toString(), "\t\n\r"));
			logger.log(Level.FINER, "openFile");
		}
		
		int[] v;
		try
		{
			// The returned array holds line, column, character offset and root character, with -1
			// when no root was found.
			v = this.streamParser.locateRoot(this, is, this.textBuffer, this.currentPage.first());
		}
		catch (IOException ioe)
		{
			throw Exceptions.wrap(ioe);
		}
		
		// Without a root, rows are disabled; with a real nested base path there is nothing to
		// read.
		if(v[3] == -1)
		{
			this.setRowsEnabled(false);
			if(basePath != null && !".".equals(basePath) && !"/".equals(basePath))
				return false;
		}
		// If a single list column meets a '[' root, isArrayRoot keeps its earlier value, initially
		// false, so the array is read as that column's value and not as a list of rows.
		if(singleColumn == null || v[3] != '[')
			isArrayRoot = (v[3] == '[');
		
		boolean updated = false;
		
		// Pending values are applied only when the page is the first. Example: pageSize 100 and a
		// pending limit of 25 adjust the builder's limit by -75 and set pageSize to 25.
		if(rowLimitLabel != null && currentPage.first())
		{
			int rowLimit = pendingRowLimit;
			if(rowLimit > 0 && rowLimit != pageSize)
			{
				this.rowBuilder.adjustRowLimit(-pageSize+rowLimit);
				pageSize = rowLimit;
				updated = true;
			}
		}
		
		if(offsetLabel != null && currentPage.first() && pendingOffset >= 0)
		{
			updated = true;
			this.rowBuilder.setOffset(pendingOffset);
		}
		
		// A page number becomes an offset: page 3 with pageSize 25 gives offset 75. pendingPage is
		// reset to -1 so it is applied once.
		if(pageLabel != null && currentPage.first() && pendingPage >= 0)
		{
			updated = true;
			pendingOffset = pendingPage*pageSize;
			pendingPage = -1;
			this.rowBuilder.setOffset(pendingOffset);
		}
		
		// The builder's paging state is applied once, whichever of the three settings changed.
		if(updated)
			applyPaging(rowBuilder.getPagingState(), pendingOffset);

		// store file, or object opening, and set the positional row in the file (0)
		this.input = new BufferedReader(new InputStreamReader(is, ApiUtil.CHARSET));
		this.lineNumber = v[0];
		this.columnNumber = v[1];
		this._offset = v[2];
		this.bufferPos = 0;
		this.bufferLen = 0;
		this.pushedBack = false;
		atRowStart = true;
		
		// For an array root, the '[' is consumed and whitespace skipped until the first element,
		// which is pushed back for readObject.
		if(isArrayRoot)
		{
			this.expect('[');
			while(true)
			{
				final int ch = this.readChar();
				
				switch (ch)
				{
				case -1: 
					this.finishReading();
					return false;
				case ' ':
				case '\t':
				case '\r':
				case '\n': 
					break;
					
				case '{':
				case '[':
					this.unreadChar();
					return true;
					
				// An empty array at this path leads to the next matching path root; a further
				// empty array there is skipped by going round the loop again.
				case ']':
					// test for sub-object path
					int root = this.seekPathRoot();
					if(root != -1)
					{
						if(root == '[')
						{
							int peek = this.nextChar(false);
							this.unreadChar();
							if(peek == ']')
								break;
						}
						return true;
					}
					this.finishReading();
					return false;
					
				default:
					this.error(9949, "{", Character.toString((char)ch));
				}
			}
		}
		return true;
	}
	
	/**
	 * Follows the base path after the end of an array to locate the next object or array.
	 * @return the character found at that location, or -1 if there is none
	 */
	private int seekPathRoot()
	{
		// Only a base path with two or more slashes is searched: for "/a/b" the prefix "/a/" is
		// passed to locatePath, while "/a" returns -1 at once.
		final int firstSlash = basePath == null ? -1 : basePath.indexOf('/');
		final int lastSlash = firstSlash == -1 ? -1 : basePath.lastIndexOf('/');

		if(firstSlash != -1 && firstSlash != lastSlash)
		{
			try
			{
				int[] v = this.streamParser.locatePath(basePath.substring(0, lastSlash+1), textBuffer, basePath, lineNumber, columnNumber, _offset, this.input);
				if(v[3] != -1)
				{
					// The reader's position is updated only when a further root was found.
					lineNumber = v[0];
					columnNumber = v[1];
					_offset = v[2];
					return v[3];
				}
			}
			catch (IOException e)
			{
				throw Exceptions.wrap(e);
			}
		}
		
		return -1;
	}

	protected void finishReading()
	{
		// Marks the input as finished; readNativeRow clears noMoreRows again after opening another
		// page.
		this.noMoreRows = true;
		this.atRowStart = false;
		
		ApiUtil.closeQuietly(input);
		this.input = null;
	}
	
	private void readRow()
	{
		if(logger.isFinerLoggable())
		{
			logger.startLogMessage();
			logger.addLogPair("positionedOnStartOfRow", atRowStart);
			logger.addLogPair("noMoreRows", noMoreRows);
			logger.addLogPair("line", lineNumber);
			logger.addLogPair("column", columnNumber);
			logger.log(Level.FINER, "readRow");
		}
		
		// Reads the row's fields; readObject expects the input to be at the row's first character.
		RowObject row = this.readObject();

		DataPage dataPage = session.getDataPage();
		if(dataPage != null)
		{
			if(sourceQuery != null)
			{
				// Query variables for this row are copied in only when the row has no field of the
				// same name, so values from the response win.
				Map variables = sourceQuery.getVariables(getPageRowIndex());
				if(variables != null && !variables.isEmpty())
				{
					// add the variables that the row does not contain
					for(Column2 column : (Set<Column2>) variables.keySet())
					{
						if(row.getField(column.getName()) == null)
						{
							row.add(this.createValue(column, variables));
						}
					}
				}
			}
			dataPage.addRow(session, queryDefinition.getTableRef(), row);
		}

		// Clearing atRowStart makes the next advanceToValue scan past the separator before the
		// next row.
		atRowStart = false;
		
		return;
	}

	protected RowObject readObject()
	{
		// A single-column row has no braces: exactly one value is read and named after the column.
		if(singleColumn == null)
			this.expect('{');
		
		RowObject row = this.newRow();
		
		// An empty object "{}" yields a row with no fields.
		if(this.skipIf('}'))
		{
			return row;
		}
		
		while (true)
		{
			DataValue child = singleColumn == null ? this.readField() : readValue(singleColumn.getName());
			row.add(child);
			
			// Fields are read while commas follow; the closing brace is then required.
			if (singleColumn != null || !this.skipIf(','))
			{
				if(singleColumn == null)
					this.expect('}');
				
				return row;
			}
		}
	}
	
	private boolean advanceToValue()
	{
		// If the current row has not been consumed yet, the position is already valid.
		if(atRowStart)
			return true;
		
		atRowStart = true;
		
		while (true)
		{
			final int ch = this.nextChar(false);
			
			switch (ch)
			{
			case -1:
				// End of input inside an array root that is not root-only is reported as error
				// 9952; otherwise the input simply ends.
				if(!rootOnly && isArrayRoot)
				{
					this.error(9952);
					break;
				}
				this.finishReading();
				return false;
				
			case '\t':
			case '\n':
			case '\r':
			case ' ':
				continue;
				
			case ',':
				// In an array root a comma separates rows. Under a nested base path it closes the
				// value at that path, so reading ends.
				if(isArrayRoot && !this.rootOnly)
					continue;
				
				// test for sub-object path
				if(basePath != null && !basePath.equals(".") && !basePath.equals("/"))
				{
					this.finishReading(); // no more lines to read
					return false;
				}
				break;
				
			case ']':
				// test for sub-object path
				if(isArrayRoot)
				{
					int root = seekPathRoot();
					if(root != -1)
					{
						if(root == '[')
						{
							int peek = nextChar(false);
							unreadChar();
							if(peek == ']')
								continue;
						}
						return true;
					}
					this.finishReading(); // no more lines to read
					return false;
				}
				break;
				
			case '{':
				// A '{' starts a row only in an array root or when the table is root-only; it is
				// pushed back for readObject.
				if(!rootOnly && !isArrayRoot)
					break;
				unreadChar(); // put back the '{'
				return true;

			case '}':
				// With an object root, '}' closes the enclosing object and ends the input.
				if(!isArrayRoot)
				{
					this.finishReading(); // no more lines to read
					return false;
				}
				break;
				
			default:
				break;
			}
			// Reached by any character that does not fit the cases above.
			this.error(9953, Character.toString((char)ch));
		}
	}
	
	@Override
	public int getCurrentRowNumber() {
		return currentRowNumber;
	}
	
	@Override
	public void setCurrentRowNumber(int rowNumber) {
		this.currentRowNumber = rowNumber;
	}

	/**
	 * Null means not set. Zero for the limit and -1 for the offset and page mean nothing pending;
	 * openFile applies pending values on the first page.
	 */
	private Boolean rowsEnabled = null;
	private int pendingRowLimit = 0;
	private int pendingOffset = -1;
	private int pendingPage = -1;

	/**
	 * Sets the data path of the source query.
	 * @param dataURL - location of the data of the source table
	 */
	void setSourcePath(String dataURL)
	{
		sourceQuery.setDataPath(dataURL);
	}

	/**
	 * Disables or enables retrieval of rows through this reader.
	 */
	void setRowsEnabled(boolean enabled)
	{
		rowsEnabled = enabled;
	}

	/**
	 * Taken by openFile only when positive and different from the current pageSize.
	 */
	void setPendingRowLimit(int rowLimit)
	{
		this.pendingRowLimit = rowLimit;
	}

	protected void setPendingOffset(int offset)
	{
		this.pendingOffset = offset;
	}

	/**
	 * Turned into an offset with pageSize in openFile, then cleared.
	 */
	void setPendingPage(int page)
	{
		this.pendingPage = page;
	}

	/**
	 * When the cache is enabled and built, getFieldMetadata uses it in place of each column's own
	 * path.
	 */
	private boolean pathCacheEnabled = true;
	private Map<Column2, MetadataPath> pathCache = null;
	@Override protected MetadataPath getFieldMetadata(Column2 column)
	{
		return (pathCacheEnabled && pathCache != null) ? pathCache.get(column) : column.getPath();
	}
	
	private final static Pattern positionalSuffixPattern = Pattern
			.compile("^.*#([0-9]+)/\\*$");

	/**
	 * Builds the cache once. Since the field is still null, getFieldMetadata returns each column's
	 * own path here. Columns whose path ends in a positional suffix are mapped onto paths found in
	 * the current page's root row; others keep their own path.
	 */
	@Override protected void initializePathCache()
	{
		if(pathCacheEnabled && pathCache == null)
		{
			final int instances = getFieldCount();
			final Map<Column2, MetadataPath> pathCache = new HashMap<Column2, MetadataPath>(instances);
			Set<MetadataPath> plainPaths = new HashSet<MetadataPath>();
			Map<Column2, Integer> positionalColumns = new HashMap<Column2, Integer>();
			
			Column2 column = null;
			MetadataPath mdPath;
			for(int i = 0; i < instances; ++i)
			{
				column = queryDefinition.getColumn(i);
				mdPath = getFieldMetadata(column);
				Matcher matcher = positionalSuffixPattern.matcher(mdPath.getPathString());
				if(matcher.matches())
				{
					// Use the path's array index.
					positionalColumns.put(column, Math.max(0, TypeConverter.toInt(matcher.group(1)) - 1));
				}
				else
				{
					plainPaths.add(mdPath);
					pathCache.put(column, mdPath);
				}
			}
			// Without positional columns the cache is disabled and never built.
			if(positionalColumns.isEmpty())
			{
				this.pathCacheEnabled = false;
				return;
			}
			
			// Paths already used by plain columns are excluded, so positions count only the
			// remaining values.
			MetadataPath[] cachedPositionalPaths = buildPaths(
					rootPath, getPageRowIndexRoot(), plainPaths);
			// The cache stays disabled unless at least one positional column maps onto a found
			// path.
			this.pathCacheEnabled = false;
			for(Map.Entry<Column2, Integer> entry : positionalColumns.entrySet())
			{
				// Positions beyond the discovered paths keep their own path.
				final Column2 c = entry.getKey();
				String reason = null;
				// Example: with 4 paths found, "#6" gives index 5, which is out of range, so the
				// column keeps its own path.
				if(entry.getValue() < cachedPositionalPaths.length)
				{
					mdPath = cachedPositionalPaths[entry.getValue()];
					this.pathCacheEnabled = true;
					reason = "target";
				}
				else
				{
					mdPath = getFieldMetadata(c);
					reason = "unmappable";
				}
				
				pathCache.put(c, mdPath);
				if(logger.isInfoLoggable())
					logger.startLogMessage("Positional")
							.addLogPair("column",c.getName())
							.addLogPair("source", c.getPath().getPathString())
							.addLogPair(reason, mdPath.getPathString())
							.log(Level.INFO,"PxRESTReader.initializePathCache");
			}
			
			// If no path is usable cache no paths
			if(this.pathCacheEnabled)
				this.pathCache = pathCache;
		}
	}
	
	/**
	 * The basis is treated as an object; each member's path is built with simple values tagged
	 * Simple, and the LinkedHashSet keeps paths in document order without duplicates, so
	 * positional indices follow the order of appearance.
	 */
	private MetadataPath[] buildPaths(MetadataPath basePath, DataValue basis, Set<MetadataPath> denyList)
	{
		Set<MetadataPath> plainPaths = new LinkedHashSet<MetadataPath>();
		
		// one path per member of the object, collected in order of appearance
		final DataObject data = (DataObject) basis;
		for(Map.Entry entry : data)
		{
			DataValue value = (DataValue) entry.getValue();
					
			int dataType = value instanceof SimpleValue ? 
					SqlDataType.Simple.ordinal() : value.getDataType().ordinal();
					
			MetadataPath path = basePath == null ? 
					new MetadataPath(value.getName(), dataType) :
					new MetadataPath(basePath, value.getName(), dataType);
				
			collectPaths(path, value, plainPaths, denyList);
		}
		
		MetadataPath[] paths = new MetadataPath[plainPaths.size()];
		return plainPaths.toArray(paths);
	}
	
	/**
	 * Collects the paths of the simple values below basePath, skipping paths in the deny list.
	 */
	private void collectPaths(MetadataPath basePath, DataValue basis, Set<MetadataPath> paths, Set<MetadataPath> denyList)
	{
		// A denied path excludes its whole subtree.
		if(denyList.contains(basePath))
		{
			logPathEvent(null, basePath, false);
			return;
		}
			
		final int simpleType = SqlDataType.Simple.ordinal();
		if(basis instanceof SimpleValue)
		{
			paths.add(basePath);
			logPathEvent("simple", basePath, true);
			return;
		}
		// Simple members are added directly; nested values are searched recursively unless denied.
		if(basis instanceof DataObject)
		{
			final DataObject data = (DataObject) basis;
			for(Map.Entry entry : data)
			{
				DataValue value = (DataValue) entry.getValue();
				if(value instanceof SimpleValue)
				{
					MetadataPath subPath = new MetadataPath(basePath, value.getName(), simpleType);
					if(denyList.contains(subPath))
					{
						logPathEvent("simple", subPath, false);
						continue;
					}
					paths.add(subPath);
				}
				else
				{
					MetadataPath subPath = new MetadataPath(basePath, value.getName(), value.getDataType().ordinal());
					if(denyList.contains(subPath))
					{
						logPathEvent("object", subPath, false);
						continue;
					}
					collectPaths(subPath, value, paths, denyList);
				}
			}
			return;
		}
		// Any value that is neither simple nor an object is treated as an array, whose elements
		// are addressed by index.
		final DataArray data = (DataArray) basis;
		for (int index = 0, size = data.size(); index < size; index++)
		{
			final DataValue value = data.get(index);
			if(value instanceof SimpleValue)
			{
				MetadataPath subPath = new MetadataPath(basePath, index, simpleType);
				if(!denyList.contains(subPath))
					paths.add(subPath);
				else
					logPathEvent("simple", subPath, false);
			}
			else
			{
				MetadataPath subPath = new MetadataPath(basePath, index, value.getDataType().ordinal());
				if(denyList.contains(subPath))
					logPathEvent("array", subPath, false);
				else
					collectPaths(subPath, value, paths, denyList);
			}
		}
	}
	
	/**
	 * Logs only when fine logging is enabled; a null type marks a denied base path.
	 */
	private void logPathEvent(String type, MetadataPath subPath, boolean added)
	{
		if(!logger.isFineLoggable())
			return;

		logger.startLogMessage("Positional");
		if(type == null)
			logger.addLogPair("matched", subPath.getPathString());
		else
			logger.addLogPair("type", type).addLogPair(added ? "discovered" : "skipped", subPath.getPathString());
		logger.log(Level.INFO,"PxRESTReader.pathify");
	}

	@Override public boolean hasPendingRows()
	{
		return pendingRowCount > 0;
	}

	@Override public boolean isRowLimited()
	{
		return sourceQuery.isRowLimited();
	}

	@Override protected int getPageRowIndex()
	{
		// Returns -1 when no page is open.
		return currentPage == null ? -1 : currentPage.getRowIndex();
	}
}
