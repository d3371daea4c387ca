/*
 * The contract for values that report their value type, expose their data and serialize themselves
 * to a `BinaryWriter`. The byte constants are the shared tags that writers put before an encoded
 * value; `RawValue`, for example, begins with `TAG_X`.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

import com.ellefen.jdbc.sforce.phoenix.api.core.BinaryWriter;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType2;

public interface TypedValue<T> {

    /**
     * Implementations and key encoders use these tags. Each constant is the byte of the character
     * it is set to.
     */
    public static final byte TAG_ONE = '1';
    public static final byte TAG_ZERO = '0';
    public static final byte TAG_QUESTION = '?';
    public static final byte TAG_D = 'd';
    public static final byte TAG_F = 'f';
    public static final byte TAG_G = 'g';
    public static final byte TAG_I = 'i';
    public static final byte TAG_L = 'l';
    public static final byte TAG_M = 'm';
    public static final byte TAG_N = 'n';
    public static final byte TAG_S = 's';
    public static final byte TAG_T = 't';
    public static final byte TAG_X = 'x';
    public static final byte TAG_UPPER_L = 'L';
    public static final byte TAG_UPPER_M = 'M';
    public static final byte TAG_UPPER_R = 'R';
    public static final byte TAG_UPPER_S = 'S';
    public static final byte TAG_UPPER_T = 'T';
    public static final byte TAG_UPPER_U = 'U';

    ValueType2 getValueType();
    T getData();

    void writeTo(BinaryWriter writer);
}
