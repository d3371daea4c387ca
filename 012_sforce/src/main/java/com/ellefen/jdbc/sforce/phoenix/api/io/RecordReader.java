package com.ellefen.jdbc.sforce.phoenix.api.io;

import com.ellefen.jdbc.sforce.phoenix.api.ApiException;

/**
 * A source for a series of records read one at a time.
 */
public interface RecordReader extends RecordSource
{
    /**
     * Field access comes from RecordSource. read() advances to each record in turn and returns
     * false once none remains.
     */
    String footprint = "$Revision$";

    /**
     * Move to the next record in the data source.
     *
     * @return true if another record exists.
     *
     * @throws ApiException
     *            If an error occurred reading the next entry.
     *
     */
    public boolean read() throws ApiException;

    /**
     * Close the reader.
     *
     * @throws ApiException
     *            If an error occurred closing the reader.
     */
    public void close() throws ApiException;

    /**
     * Returns true if the reader is closed.
     */
    public boolean isClosed();
    
    /**
     * True if the row has been deleted.
     */
    public boolean isRowDeleted() throws ApiException;
    
    /**
     * The time of the last modification to the record.
     */
    public long getLastModifiedTime() throws ApiException;
}
