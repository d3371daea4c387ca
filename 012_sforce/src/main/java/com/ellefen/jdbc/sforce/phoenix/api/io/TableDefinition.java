/*
 * Defines a table as an ordered list of named ColumnDefinitions whose insertion order gives the
 * zero-based ordinals. Columns can be found by ordinal, by exact name, or, in findColumn, by an
 * optional case-insensitive scan. The class also holds a Collation value, and native parsing is
 * unsupported unless a subclass overrides it.
 */
package com.ellefen.jdbc.sforce.phoenix.api.io;

import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaTableBase;
import com.ellefen.jdbc.sforce.phoenix.api.parser.ParseMarker;
import com.ellefen.jdbc.sforce.phoenix.sql.ColumnBinding;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlException;
import com.ellefen.jdbc.sforce.phoenix.sql.lib.NamedList;

public abstract class TableDefinition extends MetaTableBase
{
   static String footprint = "$Revision$";
  public static final int KIND_PRIMARY = 1;
  public static final int KIND_SECONDARY = 2;
  public static final int KIND_TERTIARY = 3;
  public void setHsqlName(ColumnBinding.Collation theNewValue)
  {
    this.hsqlName = theNewValue;
  }
  public ColumnBinding.Collation getHsqlName()
  {
    return this.hsqlName;
  }
  private ColumnBinding.Collation hsqlName;
  /**
   * Insertion order fixes each column's ordinal, and add keys each entry by the column's own name.
   */
  private final NamedList columns = new NamedList();
  public int getColumnCount()
  {
    return this.columns.size();
  }

  public ColumnDefinition getColumn(int columnOrdinal)
  {
    return (ColumnDefinition)this.columns.get(columnOrdinal);
  }

  public ColumnDefinition getColumn(String columnName)
  {
    return (ColumnDefinition)this.columns.get(columnName);
  }

  public void add(ColumnDefinition newColumn)
  {
    this.columns.add(newColumn.getName(), newColumn);
  }

  @Override
  public int getColumnNumber(String columnName)
    throws SqlException
  {
    // The ordinal is zero-based; an unknown name raises error 421 carrying that name.
    int columnOrdinal = this.columns.indexOf(columnName);
    if (columnOrdinal == -1)
      throw ErrorFactory.error(421, columnName);
    return columnOrdinal;
  }

  public ColumnDefinition findColumn(String searchString, boolean allowCaseInsensitiveSearch)
  {
    int ind = this.columns.indexOf(searchString);
    // The linear case-insensitive scan runs only after the exact match fails, and it returns the
    // first column whose name matches ignoring case.
    if ((ind == -1) && (allowCaseInsensitiveSearch))
    {
      for (int i = 0; i < this.columns.size(); ++i)
      {
        ColumnDefinition column = (ColumnDefinition)this.columns.get(i);
        if (searchString.equalsIgnoreCase(column.getName()))
        {
          return column;
        }
      }
      return null;
    }
    return (ColumnDefinition)this.columns.get(ind);
  }

  public void parseNative(AbstractRestSession session,ParseMarker marker) throws SqlException
  {
    // Always raises error 9073 unless a subclass overrides it.
    throw ErrorFactory.error(9073);
  }
}
