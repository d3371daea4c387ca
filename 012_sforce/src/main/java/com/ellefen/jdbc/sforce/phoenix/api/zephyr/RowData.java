/*
 * Holds one row's values together with its table metadata, column metadata and row index; the
 * constructor stores each argument as given in a public, mutable field.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr;

import com.ellefen.jdbc.sforce.phoenix.api.Tagged;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnMetadata;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaObject;

public class RowData implements Tagged
{

    public MetaObject metadata;
    public ColumnMetadata[] columns;
    public int rowIndex;
    public Object[] values;

    public RowData(TableMetaObject metadata, ColumnMetadata[] columns, int rowIndex, Object[] values)
    {
        this.metadata = metadata;
        this.columns = columns;
        this.rowIndex = rowIndex;
        this.values = values;
    }

}
