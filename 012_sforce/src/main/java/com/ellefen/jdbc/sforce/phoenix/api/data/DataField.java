/*
 * Describes one schema field by its name, primary-key ordinal and metadata path.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaPath;

public interface DataField
{
    int getPrimaryKeyOrdinal();

    String getName();

    MetaPath getMetaPath();
}
