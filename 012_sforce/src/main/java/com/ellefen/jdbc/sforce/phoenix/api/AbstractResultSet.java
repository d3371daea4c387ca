/*
 * Base state for a result set built over a QueryTree. The constructor sizes columnMap and
 * columnFields to the query's column count, or 0 with no query, and takes the factory from the
 * session. It then calls the abstract initialize only when a session is given. initialize runs
 * before any subclass constructor body and subclass field initializers, but after this class's own
 * initializers, so the index fields below already hold UNSET. next returns false here, and
 * rowIndex counts against the rows list for hasMoreRows.
 */
package com.ellefen.jdbc.sforce.phoenix.api;

import com.ellefen.jdbc.sforce.phoenix.api.core.ResultMetadata;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnMetadata;
import com.ellefen.jdbc.sforce.phoenix.api.query.QueryTree;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class AbstractResultSet
{
   protected final QueryTree query;
   protected final DriverFactoryBase factory;

   protected int rowIndex;
   protected List<UriQuery> rows;
   protected ZephyrOptionResolver context = null;
   protected boolean ready;
   protected String cursorName;
   protected String namespace;
   protected ResultMetadata metadata;

   protected final int[] columnMap;
   protected final ColumnMetadata[] columnFields;

   protected int readCount;
   protected Map<ColumnMetadata, Object> _values;
   /**
    * Marks a role index that initialize did not assign.
    */
   public static final int UNSET = -1;

   protected AbstractResultSet(QueryTree query, AbstractRestSession session)
   {
      rows = new LinkedList<>();
      this.query = query;
      factory = session == null ? null : session.getFactory();

      cursorName = null;

      int columnCount = query == null? 0 : query.getColumnCount();
      columnMap = new int[columnCount];
      columnFields = new ColumnMetadata[columnCount];

      readCount = 0;
      if (session != null) {
         initialize(session);
      }
   }

   protected abstract void initialize(AbstractRestSession session);

   public QueryTree getQuery()
   {
      return query;
   }

   public NativeMetaObject getMetaObject()
   {
      if (query == null) return null;
      if (query.getSource() == null) return null;
      return (NativeMetaObject)query.getSource().getMetaObject();
   }

   public boolean isReady()
   {
      return this.ready;
   }

   public String getNamespace()
   {
      return this.namespace;
   }

   public int[] getColumnMap()
   {
      return this.columnMap;
   }

   /**
    * No bounds check is made, so an index outside the query's column count throws
    * ArrayIndexOutOfBoundsException.
    */
   public int getMappedColumn(int javaColumn)
   {
      return this.columnMap[javaColumn];
   }

   public ColumnMetadata[] getColumnFields()
   {
      return this.columnFields;
   }

   public int getReadCount()
   {
      return this.readCount;
   }

   protected int sourceIndex = UNSET;
   protected int keyIndex = UNSET;
   protected int valueIndex = UNSET;
   protected int labelIndex = UNSET;
   protected int typeIndex = UNSET;
   protected int flagIndex = UNSET;

   public int getSourceIndex() {
      return this.sourceIndex;
   }

   public int getKeyIndex()
   {
      return this.keyIndex;
   }

   public int getValueIndex()
   {
      return this.valueIndex;
   }

   public int getLabelIndex()
   {
      return this.labelIndex;
   }

   public int getTypeIndex()
   {
      return this.typeIndex;
   }

   public int getFlagIndex()
   {
      return this.flagIndex;
   }

   public Map<ColumnMetadata, Object> getValues()
   {
      return this._values;
   }

   /**
    * The hint is ignored, and every column sees the same value map.
    */
   public Map<ColumnMetadata, Object> getValuesForColumn(int hint)
   {
      return getValues();
   }

   public boolean next()
   {
      return false;
   }

   public void setCursorName(String name)
   {
      // An empty name is stored as null, so both empty and null clear the cursor name.
      this.cursorName = (name != null && !name.isEmpty() ? name : null);
   }

   public String getCursorName()
   {
      return this.cursorName;
   }

   /**
    * rowIndex starts at 0, so an empty rows list reports no rows.
    */
   public boolean hasMoreRows() {
      return this.rowIndex < this.rows.size();
   }

   public int getRowIndex() {
      return this.rowIndex;
   }
}
