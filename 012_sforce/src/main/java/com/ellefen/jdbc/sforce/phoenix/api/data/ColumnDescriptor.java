/*
 * Interface describing a column: its name, primary key ordinal, storage flags, SQL type, options
 * and bounds, and reading its value through a session.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.type.PxSqlType;

public interface ColumnDescriptor
{
    int getPrimaryKeyOrdinal();
    
    String getName();
    
    boolean isIndexed();
    
    boolean isJsonified();
    
    boolean isRawData();
    
    DataField getOptions();
    
    Object readValue(AbstractRestSession s, Value value);
    
    PxSqlType getPxSqlType();
    
    Table getBounds();
}
