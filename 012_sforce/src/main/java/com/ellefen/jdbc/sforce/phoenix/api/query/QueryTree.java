/*
 * Builds a tree of table cursors for one query, where each child tree is a related source reached
 * through a link, and loads their rows through the session's data adapter. A root tree is built
 * from a cursor, buildChildren adds one child per matching relation link, and prepareColumns then
 * picks the columns and sets the left-side filter for every tree. Column indexes are flat across
 * the tree: this tree's own columns come first, then each child's whole subtree in order, and
 * findColumnIndex and getColumnExpression both rely on that layout. Rows are read all at once with
 * readRows, or one at a time with readNext and fetchNext; each child is filled by readAll. One map
 * from meta path to field is shared by the root and all of its descendants.
 */
package com.ellefen.jdbc.sforce.phoenix.api.query;

import com.ellefen.jdbc.sforce.phoenix.api.RewindableReader;
import com.ellefen.jdbc.sforce.phoenix.api.io.AbstractDataAdapter;
import com.ellefen.jdbc.sforce.phoenix.api.io.RecordReader;
import com.ellefen.jdbc.sforce.phoenix.api.io.RecordReference;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ComplexField;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnDef;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnMetadata;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaField;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaPath;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnSet;
import com.ellefen.jdbc.sforce.phoenix.sql.ResultColumn;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlException;
import com.ellefen.jdbc.sforce.phoenix.sql.RelationLink;
import com.ellefen.jdbc.sforce.phoenix.sql.SelectTableCursor;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlSession;
import com.ellefen.jdbc.sforce.phoenix.sql.types.ColumnType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryTree extends QueryBlock {
	static String footprint = "$Revision$";

	// Child nodes in a tree
	private final ArrayList<QueryTree> children = new ArrayList<QueryTree>();
	/**
	 * The relation that links this tree to its parent, or null for the root. isLinked reports it,
	 * and readRows, readNext and readAll dereference it whenever a key is passed.
	 */
	private final ColumnSet linkSource;

	public ArrayList<ColumnMetadata> indexColumns = null;

	public Expression[] filters;
	public String[] aliases;
	public ColumnType[] columnTypes;
	public Expression[] projections;
	public Expression contextFilter;
	private List<ColumnSpec> listeners = new ArrayList<ColumnSpec>();
	public boolean hasCursor;
	public boolean hasCount;
	public boolean hasOrdering;
	public boolean isDistinct;
	public boolean isGrouped;
	/**
	 * Reader kept between calls so that fetchNext and resetState can reach its references and
	 * child readers. reading is set when a reader is opened and cleared once it is exhausted and
	 * closed.
	 */
	private RecordReader reader;
	boolean reading;
	/**
	 * Maps meta paths to their fields; shared with the child trees.
	 */
	private final Map<MetaPath, MetaField> fieldByPath;


	/**
	 * Root constructor: creates a new path map and indexes this tree's columns into it.
	 */
	public QueryTree(SelectTableCursor source) {
		super(source);
		linkSource = null;
		this.fieldByPath = new HashMap<MetaPath, MetaField>();
		indexFields();
	}

	/**
	 * Child constructor: shares the parent's path map, so a field indexed by any tree can be
	 * looked up from every tree.
	 */
	public QueryTree(QueryTree parent, SelectTableCursor source, ColumnSet link) {
		super(source);
		this.linkSource = link;
		this.fieldByPath = parent.fieldByPath;
		indexFields();
	}

	/**
	 * Deep-copies the children, the left side and the listeners, but shares the link source and
	 * the path map with the tree being copied. The reader and the reading flag are not carried
	 * over.
	 */
	private QueryTree(QueryTree other) {
		super(other);
		this.linkSource = other.linkSource;
		this.fieldByPath = other.fieldByPath;
		indexFields();
		for (int i=0; i<other.children.size(); i++) {
			addChild(other.children.get(i).copy());

		}
		if (other.leftSide != null) {
			leftSide = other.leftSide.copy();
		}
		for(ColumnSpec cs : other.listeners) {
			addListener(cs.copy());
		}
	}

	public QueryTree copy() {
		return new QueryTree(this);
	}

	public void buildChildren(List<RelationLink> links) {
		// Loops until removeMatch returns null and adds one child per returned link, using the
		// link's right node as the child's source and its relation as the child's link. It does
		// not recurse, so grandchildren need their own buildChildren call.
		for (RelationLink link = RelationLink.removeMatch(links, source, true);
			link != null;
			link = RelationLink.removeMatch(links, source, true)) {

			addChild(new QueryTree(this, link.rightNode, link.relation));
		}
	}

	public void addChild(QueryTree child) {
		children.add(child);
	}

	public QueryTree getChildTree(int index) {
		return children.get(index);
	}

	public int getChildCount() {
		return children.size();
	}

	private void indexFields() {
		// For each column, walks from its definition up through its parent fields and registers
		// each path: the first step uses the column's own meta path, later steps the field's path.
		// Reaching a path already in the map stops the walk, so the first field stored for a path
		// is kept. Because columns are visited last to first, the highest-indexed column that
		// shares a path owns it.
		for (int i = getColumnCount() - 1; i >= 0; i--) {
			ColumnMetadata column = getColumn(i);
			MetaField field = column.getColumnDefinition();
			MetaPath path = null;
			while (field != null) {
				path = (path == null)
					? column.getMetaPath()
					: field.getMetaPath();
				if (fieldByPath.containsKey(path)) {
					break;
				}
				fieldByPath.put(path, field);
				field = field.getParentField();
			}
		}
	}

	public ColumnDef getLeafField(MetaPath path) {
		MetaField field = fieldByPath.get(path);
		// Returns null both when the path is absent and when it maps to a field that is not a
		// ColumnDef.
		return field instanceof ColumnDef ?
				(ColumnDef) field :
				null;
	}

	public ComplexField getGroupField(MetaPath path) {
		MetaField field = fieldByPath.get(path);
		// An absent path also gives null here, because instanceof is false for null and casting
		// null succeeds. A path that maps to a ColumnDef gives null as well.
		return field instanceof ColumnDef ?
				null :
				(ComplexField) field;
	}

	public void prepareColumns() throws SqlException {
		int columnCount = table.getColumnCount();
		ColumnMetadata linkField = linkSource == null ? null : linkSource.getLinkField();
		boolean[] required = source.getRequiredColumns();
		// Primary-key columns are always added, even when one of them is the link field. The link
		// field is otherwise skipped, and any other column is added only if the source marks it
		// required. The required array is indexed by table column position.
		for (int i=0; i<columnCount; i++) {
			ColumnMetadata column = table.getColumnAt(i);
			if (column.getPrimaryKeyOrdinal() >= 0) {
				addColumn(column);
			}
			else if (linkField == column) {
				// Skip the link field
				continue;
			}
			else if (required[i]) {
				addColumn(column);
			}
		}

		Expression leftFilter;
		// When the table's native metadata asks for it, each reference's plan is ANDed into the
		// source's filter. Otherwise the references are only bound to this tree, and the filter is
		// the source's own descriptor.
		boolean applyContextFilter = table.getMetaNative()
				.combineReferenceFiltersWithContextFilter();
		if (applyContextFilter) {
			leftFilter = source.getQueryDescriptor();

			// Combine the reference filters with the context filter
			for (int i=0; i<getReferenceCount(); i++) {
				TableRowContext context = getChild(i);
				// conjoin can add terms in place to an existing AND node, so the source's own
				// descriptor object may grow with the reference plans.
				leftFilter = Expression.conjoin(leftFilter, context.buildPlan(this));
			}
		}
		else {
			leftFilter = source.getQueryDescriptor();
			for (int i=0; i<getReferenceCount(); i++) {
				TableRowContext context = getChild(i);
				context.bindTo(this);
			}
		}
		setLeftSide(leftFilter);

		// Children are prepared after this tree, so the recursion covers the whole subtree.
		for (int i=0; i<getChildCount(); i++) {
			getChildTree(i).prepareColumns();
		}
	}

	@Deprecated
	public void registerListener(ColumnSpec column) {
		listeners.add(column);
	}

	@Deprecated
	public ColumnSpec getFirstListener() {
		return listeners.size() > 0 ? listeners.get(0) : null;
	}

	public void addListener(ColumnSpec column) {
		listeners.add(column);
	}

	public List<ColumnSpec> getListeners() {
		return listeners;
	}
	public void clearListeners() {
		listeners.clear();
	}

	/** Returns true if this tree relates to the parent with a linked field. */
	public boolean isLinked() {
		return linkSource != null;
	}

	public ColumnSet getLinkSource() {
		return linkSource;
	}

	public int countColumns() {
		// Counts this tree's columns plus those of every descendant, which is the width the flat
		// index layout gives this subtree.
		int count = countAllColumns();
		for (int i=0; i<children.size(); i++) {
			count += children.get(i).countColumns();
		}
		return count;
	}

	/**
	 * Returns the index of the named column in the given table, searching the
	 * child trees recursively. Returns -1 if not found.
	 */
	@Override
	public int findColumnIndex(
			String schemaName,
			String tableName,
			String columnName) {
		// Searches this tree's own columns first, then each child, adding an offset that grows by
		// each earlier child's whole subtree width. Example: with 5 own columns and a first child
		// whose subtree has 3, a match at 1 in the second child returns 5+3+1 = 9.
		int index = super.findColumnIndex(schemaName, tableName, columnName);
		if (index != -1) {
			return index;
		}
		int offset = countAllColumns();
		for (int i=0; i<this.children.size(); i++) {
			QueryTree block = this.children.get(i);
			index = block.findColumnIndex(
					schemaName, tableName, columnName);
			if (index != -1) {
				return offset+index;
			}

			// Check for embedded link field
			if (block.getSource().lookup(schemaName, tableName) != null) {
				ColumnSet linkSource = block.getLinkSource();
				ColumnMetadata linkField = linkSource.getLinkField();
				if (columnName.equals(linkField.getName())) {
					columnName = linkSource.getTargetField().getName();
					index = super.findColumnIndex(null, null, columnName);
					return index;
				}
			}

			offset += block.countColumns();
		}
		return -1;
	}

	/**
	 * Returns the source for the given schema and table, searching the child
	 * trees recursively. Returns null if not found.
	 */
	@Override
	public SelectTableCursor findSource(
			String schemaName,
			String tableName) {
		SelectTableCursor rel = super.findSource(schemaName, tableName);
		if (rel != null) {
			return rel;
		}
		for (int i=0; i<children.size(); i++) {
			rel = children.get(i).findSource(schemaName, tableName);
			if (rel != null) {
				return rel;
			}
		}
		return null;
	}

	@Override
	public ResultColumn getColumnExpression(int index) {
		// Example: with 4 own columns and a first child subtree of 3, index 5 gives offset 1 and
		// the first child receives 1. Index 9 gives offset 5, then 2 for the second child. Past
		// the last subtree the result is null.
		int count = countAllColumns();
		if (index < count) {
			return super.getColumnExpression(index);
		}
		int offset = index - count;
		for (int i=0; i<children.size(); i++) {
			QueryTree block = children.get(i);
			count = block.countColumns();
			if (offset < count) {
				return block.getColumnExpression(offset);
			}
			offset -= count;
		}
		return null;
	}

	@Override
	public void collectSources(ArrayList<SelectTableCursor> list) {
		super.collectSources(list);
		for (int i=0; i<children.size(); i++) {
			children.get(i).collectSources(list);
		}
	}

	public int getWidth() {
		// The width is the value count of the left-side filter, or zero when no filter is set.
		return leftSide == null ? 0 : leftSide.getValueCount();
	}

	@Override
	public boolean isColumnFilterable(int i) {
		// A table column is filterable when it supports comparison. Indexes past the table's
		// columns fall back to the superclass.
		if (i < table.getColumnCount()) {
			return table.getColumnAt(i).canFilterOperator(Expression.COMPARISON);
		}
		return super.isColumnFilterable(i);
	}


	/** Return the node of the Expression tree that outputs values for the given value set. */
	public ValueSourceNode resolveExpression(ValueSet valueSet) throws SqlException {
		// An index below the table's column count maps directly to that column. A higher index is
		// walked across the references, subtracting each reference's column count until one holds
		// it. Example: with 6 table columns and references of 2 and 3 columns, index 9 becomes 3,
		// then 1 in the second reference. Past every reference, null is returned.
		int i = valueSet.columnIndex;
		ValueSourceNode node = null;
		if (i >= table.getColumnCount()) {
			i -= table.getColumnCount();
			// This is a reference to an associated source
			for (int j=0; j<getReferenceCount(); j++) {
				TableRowContext context = getChild(j);
				int count = context.countAllColumns();
				if (i < count) {
					node = context.findValueNode(valueSet, i);
					break;
				}
				i -= count;
			}
		}
		else {
			ColumnMetadata column = table.getColumnAt(i);
			ColumnExpression expression = new ColumnExpression(column);
			node = new ValueSourceNode(expression, valueSet);
		}
		return node;
	}


	//	*************************************************************************
	// *
	//	*                       Visitation and state access
	// *
	//	*************************************************************************

	@Override
	public void acceptVisitor(SqlSession visitor) {
		// Visits this tree before its children, depth first.
		super.acceptVisitor(visitor);
		for (int i=0; i<children.size(); i++) {
			children.get(i).acceptVisitor(visitor);
		}
	}
	@Override
	public void acceptVisitorFinal(SqlSession visitor) {
		super.acceptVisitorFinal(visitor);
		for (int i=0; i<children.size(); i++) {
			children.get(i).acceptVisitorFinal(visitor);
		}
	}


	//	*************************************************************************
	// *
	//	*                               Loading
	// *
	//	*************************************************************************


	/**
	 * Loads all rows of the reader, together with their references and
	 * children. If no reader is given, one is opened.
	 */
	public void readRows(SqlSession session, RecordReader reader, Object key) {
		// Load self
		final AbstractDataAdapter client = session.getDataAdapter(table);
		// When no reader is given, one is opened here. Either way it is closed after the last row,
		// so a reader supplied by the caller is used up.
		if (reader == null) {
			reader = client.executeReader(this, 0, false);
		}
		while (reader.read()) {
			Object[] values = new Object[table.getColumnCount()];
			fillRow(values, reader);
			// Assign linked key
			if (key != null) {
				ColumnMetadata column = this.linkSource.getLinkField();
				values[table.getColumnNumber(column.getName())] = key;
			}
			this.source.storeRow(session, values, false);

			// Acquire keys from associated source
			for (int i=0; i<getReferenceCount(); i++) {
				RecordReference reference = reader.getReference(i);
				if (reference != null) {
					TableRowContext context = getChild(i);
					// A reference's key values are taken from the current row at the reference's
					// key indexes, each mapped by column name from a tree column position to a
					// table column position.
					int[] indexes = context.getKeyIndexes();
					Object[] data = new Object[indexes.length];
					for (int j=0; j<data.length; j++) {
						ColumnMetadata column = this.getColumn(indexes[j]);
						data[j] = values[table.getColumnNumber(column.getName())];
					}

					context.setValues(session, reference, data);
				}
			}

			// Load children recursively
			for (int i=0; i<this.children.size(); i++) {
				RecordReader childReader = reader.getReader(i);
				if (childReader != null) {
					// Recursive call for matching branch
					QueryTree cursor = this.children.get(i);
					ColumnMetadata[] parentFields = this.table.getKeyColumns();
					// A child receives this table's first key column from the current row as its
					// key, and is always read with readAll. Its empty flag is whether this source
					// is flattened, so a flattened source stores a key-only row when a child has
					// no rows.
					Object groupKey = values[table.getColumnNumber(parentFields[0].getName())];
					boolean isFlat = this.source.isFlattened();
					cursor.readAll(session, childReader, groupKey, isFlat);
					childReader.close();
				}
			}
		}
		reader.close();
	}

	/**
	 * Reads the next row of the reader, together with its references and
	 * children. If no reader is given, one is opened and kept.
	 */
	public void readNext(SqlSession session, RecordReader reader, Object key) {
		AbstractDataAdapter client = session.getDataAdapter(table);
		if (reader == null) {
			reader = client.executeReader(this, 0, false);
			// The reader opened here is stored and reading is set so that fetchNext can continue
			// it. A reader supplied by the caller is not stored.
			this.reader = reader;
			reading = true;
		}
		if (reader.read()) {
			Object[] values = new Object[table.getColumnCount()];
			fillRow(values, reader);

			// Assign linked key
			if (key != null) {
				ColumnMetadata column = this.linkSource.getLinkField();
				values[table.getColumnNumber(column.getName())] = key;
			}

			this.source.storeRow(session, values, false);

			// Acquire keys from associated source
			for (int i=0; i<getReferenceCount(); i++) {
				RecordReference reference = reader.getReference(i);
				if (reference != null) {
					TableRowContext context = getChild(i);
					int[] indexes = context.getKeyIndexes();
					Object[] data = new Object[indexes.length];
					for (int j=0; j<data.length; j++) {
						ColumnMetadata column = this.getColumn(indexes[j]);
						data[j] = values[table.getColumnNumber(column.getName())];
					}

					context.setValues(session, reference, data);
				}
			}

			// Load children recursively
			for (int i=0; i<this.children.size(); i++) {
				RecordReader childReader = reader.getReader(i);
				if (childReader != null) {
					// Recursive call for matching branch
					QueryTree cursor = this.children.get(i);
					ColumnMetadata[] parentFields = this.table.getKeyColumns();
					Object groupKey = values[table.getColumnNumber(parentFields[0].getName())];
					boolean isFlat = this.source.isFlattened();
					cursor.readAll(session, childReader, groupKey, isFlat);
					childReader.close();
				}
			}
		}
		else {
			// At the end of the rows the reader is closed and reading is cleared, which is what
			// fetchNext returns.
			reader.close();
			reading = false;
		}
	}

	/**
	 * Consumes all rows of the given record reader and stores them in the
	 * source. Any key passed in is assigned to the link column of each row.
	 * If emptyFlag is set and the reader has no rows, a row holding only the
	 * key is stored.
	 */
	public void readAll(
			SqlSession session,
			RecordReader reader,
			Object key,
			boolean emptyFlag) {
		AbstractDataAdapter client = session.getDataAdapter(table);
		boolean hasRows = false;
		if (reader == null) {
			reader = client.executeReader(this, 0, false);
			reading = true;
		}
		else if (reader.isClosed() && reader instanceof RewindableReader) {
			((RewindableReader) reader).rewind();
			reading = true;
		}
		this.reader = reader;

		int columnCount = table.getColumnCount();
		// keyColumn stays -1 without a key, and it is used only when a key is given.
		int keyColumn = -1;
		if (key != null) {
			ColumnMetadata column = this.linkSource.getLinkField();
			keyColumn = table.getColumnNumber(column.getName());
		}
		boolean more;
		do {
			// Each pass starts with a fresh row that already holds the key. When the reader is
			// empty and emptyFlag is set, the row stored therefore holds only the key and nulls.
			Object[] tempRow = new Object[columnCount];

			// Assign linked key
			if (key != null) {
				tempRow[keyColumn] = key;
			}

			more = reader.read();
			if (more) {
				hasRows = true;
				fillRow(tempRow, reader);
				this.source.storeRow(session, tempRow, false);
			}
			else if (!hasRows && emptyFlag) {
				this.source.storeRow(session, tempRow, false);
			}
		} while (more);

		reader.close();
		reading = false;
	}

	public boolean fetchNext(SqlSession session) {
		// Needs a reader that readNext opened and stored earlier, because it reads that reader's
		// references and child readers. Each of these is reset before the next row is read.
		source.closeCursor();

		// Acquire keys from associated source
		for (int i=0; i<getReferenceCount(); i++) {
			RecordReference reference = reader.getReference(i);

			if (reference != null) {
				TableRowContext context = getChild(i);
				context.reset(reference);
			}
		}

		// Reset children that have readers
		for (int i=0; i<this.children.size(); i++) {
			RecordReader childReader = reader.getReader(i);
			if (childReader != null) {
				QueryTree cursor = this.children.get(i);
				cursor.resetState();
			}
		}

		// Continues the stored reader with no link key. The flag returned tells whether a row was
		// read.
		readNext(session, reader, null);

		return reading;
	}

	public void resetState() {
		// Closes this source's cursor, resets the reference contexts, then recurses into each
		// child that has a reader. Like fetchNext, it needs a stored reader, here and in each
		// child it reaches.
		source.closeCursor();

		// reset keys from associated source
		for (int i=0; i<getReferenceCount(); i++) {
			RecordReference reference = reader.getReference(i);

			if (reference != null) {
				TableRowContext context = getChild(i);
				context.reset(reference);
			}
		}

		// Reset children recursively
		for (int i=0; i<this.children.size(); i++) {
			RecordReader childReader = reader.getReader(i);
			if (childReader != null) {
				QueryTree cursor = this.children.get(i);
				cursor.resetState();
			}
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

}
