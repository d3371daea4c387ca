/*
 * Gives indexed access to a record's fields, its nested readers and its references, along with the
 * metadata of each field and of the whole object.
 */
package com.ellefen.jdbc.sforce.phoenix.api.io;

import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaField;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaObject;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType;

public interface RecordSource
{
    String footprint = "$Revision$";

    public int getFieldCount() ;
    public int getReaderCount();
    public int getReferenceCount();

    /**
     * Because RecordReader and RecordReference both extend this interface, the objects returned
     * here can be walked the same way, giving nested records.
     */
    public RecordReader getReader(int index) throws ApiException;
    public RecordReference getReference(int index) throws ApiException;

    public MetaField getMetaField(int index);
    
    public MetaObject getMetaObject();
    public Object getData(int index) throws ApiException;

    public Object getDataForAggregatedColumn( int index, ValueType valueType ) throws ApiException;
}
