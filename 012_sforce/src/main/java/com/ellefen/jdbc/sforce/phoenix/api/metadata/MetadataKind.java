package com.ellefen.jdbc.sforce.phoenix.api.metadata;

import java.util.Arrays;

import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType2;

/**
 * Enumeration of metadata types.
 * @exclude
 */
public enum MetadataKind
{
    /** A table with map semantics */
    MAP(ValueType2.Map),
    /** A table with list semantics */
    LIST(ValueType2.List),
    /** A table with tuple semantics */
    TUPLE(ValueType2.Tuple),
    /** A table with UDT semantics */
    UDT(ValueType2.UDT),
    /** A table with set semantics */
    SET(ValueType2.Set),
    /** A table with variant semantics */
    VARIANT(ValueType2.Variant);
    
    /**
     * Fetches the {@link ValueType2} equivalent to this logical type
     * @return The value type for this metadata kind.
     * @see #getTypeOrdinal()
     */
    public ValueType2 getType()
    {
        return type;
    }
    
    /**
     * Fetches the {@link ValueType2#ordinal() ordinal} of the concrete {@link ValueType2} which implements this meta type.
     * @return The Value Type ordinal for this type.
     * @see #getType()
     */
    public int getTypeOrdinal()
    {
        return type.ordinal();
    }
    
    /**
     * Fetches the {@link MetadataKind} for the specified {@link #getTypeOrdinal()}
     * @param ordinal The value type ordinal.
     * @return A MetadataKind equivalent to the value type indicated by the
     * given {@code ordinal}, or null if the ordinal does not represent a
     * concrete metadata type.
     */
    public static MetadataKind fromTypeOrdinal(int ordinal)
    {
        // The lookup table is built on the first call and reused by every later call.
        if (typeLookup == null) {
            synchronized(MetadataKind.class) {
                if (typeLookup == null) {
                    // The table is sized by ValueType2.typeCount, so any value type ordinal below that
                    // count indexes it directly. Slots with no metadata kind stay null.
                    MetadataKind[] lookup = new MetadataKind[ValueType2.typeCount];
                    Arrays.fill(lookup, null);
                    for (MetadataKind mk : values()) {
                        lookup[mk.type.ordinal()] = mk;
                    }
                    typeLookup = lookup;
                }
            }
        }
        // Ordinals at or above the table length return null rather than failing on the array
        // index.
        return (ordinal < typeLookup.length) ? typeLookup[ordinal] : null;
    }
    
    private MetadataKind(ValueType2 type)
    {
        this.type = type;
    }
    
    private final ValueType2 type;
    // ---
    private static volatile MetadataKind[] typeLookup = null;
}
