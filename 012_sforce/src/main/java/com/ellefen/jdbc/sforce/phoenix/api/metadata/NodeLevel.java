package com.ellefen.jdbc.sforce.phoenix.api.metadata;

/**
 * Enumeration of value resolution types.
 * @exclude
 */
enum NodeLevel {
    /**
     * Structural levels carry no mapping mode, so getTransform returns null for these and for
     * POSITION, HIERARCHY, KEY, VALUE and INDEX.
     */
    PACKAGE(null),
    TABLE(null),
    FIELD(null),
    /** This value was diverted to JSON-string storage */
    JSONIFIED(MappingMode.JSONIFY),
    /** The value is raw data */
    RAWDATA(MappingMode.RAWDATA),
    /** The value is internal to a normalized structure */
    NORMALIZED(MappingMode.NORMALIZE),
    /** The value is internal to an unwound structure */
    UNWOUND(MappingMode.UNWIND),
    /** The value is internal to a flattened structure */
    FLATTENED(MappingMode.FLATTEN),
    /** The value's keyword is derived from a position */
    POSITION(null),
    /** The value could represent a subtree and should be explored hierarchically */
    HIERARCHY(null),
    /** The value is a map key */
    KEY(null),
    /** The value is a map value */
    VALUE(null),
    /** The value is a list element */
    INDEX(null);

    NodeLevel(MappingMode transform)
    {
        this.transform = transform;
    }

    public MappingMode getTransform()
    {
        return transform;
    }
    
    private MappingMode transform;
}
