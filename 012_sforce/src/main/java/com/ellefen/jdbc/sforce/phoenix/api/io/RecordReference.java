/*
 * A record source reached through a relationship, exposing that parent relationship's metadata.
 */
package com.ellefen.jdbc.sforce.phoenix.api.io;

import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaRelationship;

public interface RecordReference extends RecordSource {
    String footprint = "$Revision$";

    public MetaRelationship getMetaNativeParentRelationship();
}
