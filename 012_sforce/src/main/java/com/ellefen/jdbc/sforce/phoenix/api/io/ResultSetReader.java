/*
 * Declares a row reader over tabular results, with each column's SQL and native type, precision,
 * scale, size and name looked up by index, plus read, getData, close and a row count.
 */
package com.ellefen.jdbc.sforce.phoenix.api.io;

import com.ellefen.jdbc.sforce.phoenix.sql.SqlException;

public interface ResultSetReader
{
    String footprint = "$Revision$";
    
    public int getFieldCount();

    public int getSqlType(int index);

    public int getNativeType(int index);

    public int getPrecision(int index);

    public int getScale(int index);

    public int getSize(int index);
    public String getName(int index);

    public boolean read() throws SqlException;

    public Object getData(int index) throws SqlException;

    public void close() throws SqlException;

    public int getRowCount();
}
