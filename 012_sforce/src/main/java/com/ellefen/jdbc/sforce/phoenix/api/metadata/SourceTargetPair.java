package com.ellefen.jdbc.sforce.phoenix.api.metadata;

/**
 * @exclude
 *
 * Pairs a set of source column(s) with the target column they map to.
 */
public class SourceTargetPair {

    /**
     * Constructor.
     *
     *
     * @param source   Source column set
     * @param target   Target column for the source
     */
    public SourceTargetPair(ColumnSet source, ColumnMetadata target) {
        // Both references are stored as given, without checks, and the getters return those same
        // references.
        this.source = source;
        this.target = target;
    }

    /**
     * Returns the target of this pair.
     */
    public ColumnMetadata getTarget() {
        return target;
    }

    /**
     * Returns the source column set of this pair.
     */
    public ColumnSet getSource() {
        return source;
    }

    private final ColumnSet source;
    private final ColumnMetadata target;
    // ---
    static String footprint = "$Revision$";
}
