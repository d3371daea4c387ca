/*
 * Root of the schemaless value tree. Each value has a name, a ValueType2 type, a text form built
 * by appendTo and a binary form written by writeTo. Subclasses call appendName to prefix their
 * output with a quoted, escaped name, and appendQuoted does the escaping. Unless a subclass
 * overrides them, size throws and the row-batch hooks assert and return false.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

import com.ellefen.jdbc.sforce.phoenix.api.core.BinaryWriter;
import com.ellefen.jdbc.sforce.phoenix.api.io.RowBatch;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaPath;
import com.ellefen.jdbc.sforce.phoenix.api.type.Codec;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType2;

import java.io.InputStream;

/**
 * Schemaless data object
 *
 */
public abstract class Value {
    
    public static final String EMPTY = "";

    /**
     * hasName compares references, so only the EMPTY constant itself counts as having no name.
     */
    protected String _name = EMPTY;

    Value(String name) {
        this._name = name;
    }

    public abstract ValueType2 getValueType();
    public boolean hasName() { return _name != Value.EMPTY; }
    public String getName() { return _name; }

    public abstract StringBuilder appendTo(StringBuilder builder, boolean includeName);

    StringBuilder appendName(StringBuilder builder) {
        // Produces the quoted name followed by a colon, for example "Amount":, escaped like any
        // string.
        return appendQuoted(builder, _name).append(':');
    }

    public abstract void writeTo(BinaryWriter os);
    /**
     * Does nothing by default.
     */
    public void readFrom(InputStream is) { }

    /**
     * Outputs a quoted control/unicode-escaped string
     */
    StringBuilder appendQuoted(StringBuilder builder, CharSequence s) {
        builder.append('\"');
        for(int i = 0, l = s.length(); i < l; /* postfix */) {
            char c = s.charAt(i++);
            switch(c) {
                // Backslash, double quote and five control characters get the short two-character
                // escapes used by JSON.
                case '\\': builder.append("\\\\"); break;
                case '\"': builder.append("\\\""); break;
                case '\b': builder.append("\\b"); break;
                case '\f': builder.append("\\f"); break;
                case '\n': builder.append("\\n"); break;
                case '\r': builder.append("\\r"); break;
                case '\t': builder.append("\\t"); break;
                default:
                    // Printable ASCII and most chars above 160 are copied unchanged. Chars below
                    // space without a short escape, the range 127 to 160, 65279 and anything from
                    // 65519 up go to the escape branch.
                    if((c >= ' ' && c < 127) || (c > 160 && c < 65519 && c != 65279)) builder.append(c);
                    else {
                        // control characters etc.: escape as unicode code point
                        if(c >= '\ud800' && c <= '\udfff') {
                            // surrogate: escape this half, then the following one
                            builder.append("\\u")
                                   .append(Codec.HEX_DIGITS[(c >> 3*4) & 15])
                                   .append(Codec.HEX_DIGITS[(c >> 2*4) & 15])
                                   .append(Codec.HEX_DIGITS[(c >> 1*4) & 15])
                                   .append(Codec.HEX_DIGITS[(c >> 0*4) & 15]);
                            c = i < l ? s.charAt(i++) : 0;
                        }
                        builder.append("\\u")
                               .append(Codec.HEX_DIGITS[(c >> 3*4) & 15])
                               .append(Codec.HEX_DIGITS[(c >> 2*4) & 15])
                               .append(Codec.HEX_DIGITS[(c >> 1*4) & 15])
                               .append(Codec.HEX_DIGITS[(c >> 0*4) & 15]);
                    }
            }
        }
        builder.append('\"');
        return builder;
    }

    /**
     * Scalar values have no size. CollectionValue and MapValue override this to return their entry
     * count.
     */
    public int size() { throw new java.lang.UnsupportedOperationException(); }

    // Unsupported by default: asserts and returns false
    public boolean readFields(MetaPath.ColumnDefinition[] fields, int fieldIndex, RowBatch rowBatch, int rowIndex) {
        // With assertions disabled this just returns false, so callers must check the result.
        assert(false);
        return false;
    }

    public boolean writeRange(MetaPath.ColumnDefinition[] fields, int fieldIndex, RowBatch rowBatch, int rowIndex, int endIndex) {
        assert(false);
        return false;
    }

    public boolean readRange(MetaPath.ColumnDefinition[] fields, int fieldIndex, RowBatch rowBatch, int rowIndex, int rowEnd) {
        assert(false);
        return false;
    }
}
