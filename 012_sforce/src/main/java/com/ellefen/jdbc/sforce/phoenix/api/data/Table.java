/*
 * Describes a table by name and metadata path, exposing its row schema, column descriptors, a
 * queryable flag and a metadata element of properties.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaPath;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetadataElement2;

public interface Table
{
    RowSchema getSchema();

    ColumnDescriptor[] getColumns();

    String getName();

    MetaPath getMetaPath();

    boolean isQueryable();

    MetadataElement2 getProperties();
}
