/*
 * Abstract column definition that holds only a name and leaves to subclasses the primary key,
 * unique and referencing constraints, parsing of a definition text against a table, and a
 * finishing step given the REST session.
 */
package com.ellefen.jdbc.sforce.phoenix.api.io;

import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaTableBase;
import com.ellefen.jdbc.sforce.phoenix.api.parser.ParserState;

public abstract class ColumnDefinition {

    /**
     * Plain field with no checks; null or repeated names are accepted here.
     */
    private String name;
    static String footprint = "$Revision$";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public abstract void setPrimaryKeyConstraint() throws ApiException;

    public abstract boolean isPrimaryKey();

    public abstract void setUniqueConstraint() throws ApiException;

    public abstract void setReferencingConstraint(MetaTableBase referenced) throws ApiException;

    public abstract MetaTableBase getReferencing();

    public abstract void finishParse(AbstractRestSession session) throws ApiException;

    public abstract void parseAnsi(AbstractRestSession session, MetaTableBase table, String definition, ParserState state) throws ApiException;
}
